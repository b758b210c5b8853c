/*
 * Runs handwriting recognition through two engines, one held as mobileHwr and one as serverHwr,
 * behind one HWR interface, and picks the order per call from enginePriority. Ink, setting and
 * result ids are issued by the mobile engine. The same id keys a local InkHandle, SettingHandle or
 * Result that copies what the caller sends, so the server can be given the same strokes and
 * settings. Recognition checks the server session first, then tries the engines in priority order
 * and, when the server answers, copies its line and block tree into a Result. Connect, disconnect
 * and coordinate calls run on a single worker thread in submission order; close shuts that thread
 * down and create starts a new one.
 */
package com.cylazo.service.hwr.serverbased;

import com.cylazo.service.hwr.common.HWR;
import com.cylazo.service.hwr.common.OnConnectionChangedListener;
import com.cylazo.service.hwr.common.utils.Converter;
import com.cylazo.service.hwr.common.utils.DebugLog;
import com.cylazo.service.hwr.mobile.MDHWR;
import com.cylazo.service.hwr.packet.DhwrPoint;
import com.cylazo.service.hwr.packet.DhwrRecognizeInformation;
import com.cylazo.service.hwr.packet.DhwrRecognizeResult;
import com.cylazo.service.hwr.packet.DhwrResponsePacket;
import com.cylazo.service.hwr.packet.DhwrServerData;
import com.cylazo.service.hwr.packet.DhwrSetting;
import com.cylazo.service.hwr.serverbased.client.HWRClient;
import com.cylazo.service.hwr.serverbased.client.IServerBasedHwr;
import com.cylazo.service.hwr.serverbased.client.ServerBasedHwr;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SDHWR extends HWR {
	/**
	 * the host to connect the recognition server
	 */
	private String host = "hwr.service.example";
	/**
	 * the port to connect the recognition server
	 */
	private int port = 6999;
	/**
	 * the priority of HWR engine: 0 server only, 1 server first, 2 mobile first, 3 mobile only. <br>
	 * default priority is server first.
	 */
	private int enginePriority = 1;
	/**
	 * the key of SDK. <br>
	 * this key is read from the key file and passed to the server-based HWR.
	 */
	private String key;
	/**
	 * the mobile-based SDK object
	 */
	private final MDHWR mobileHwr;
	/**
	 * the server-based SDK object
	 */
	private IServerBasedHwr serverHwr;
	/**
	 * the HashMap of the ink object handle.
	 */
	private HashMap<Long, InkHandle> inkObjects = new HashMap<Long, InkHandle>();
	/**
	 * the HashMap of the setting object handle.
	 */
	private HashMap<Long, SettingHandle> settingObjects = new HashMap<Long, SettingHandle>();
	/**
	 * the HashMap of the result object handle.
	 */
	private HashMap<Long, HWR.Result> resultObjects = new HashMap<Long, HWR.Result>();
	/**
	 * the HashMap of the line object handle.
	 */
	private HashMap<Long, HWR.Line> lineObjects = new HashMap<Long, HWR.Line>();
	/**
	 * the HashMap of the block object handle.
	 */
	private HashMap<Long, HWR.Block> blockObjects = new HashMap<Long, HWR.Block>();

	/**
	 * Single worker thread for connectServer, disConnectServer and setCoordinate, so those server
	 * calls run in the order they were queued and never block the caller.
	 */
	private ExecutorService executor;

	/**
	 * Raw first byte of the DHWR_LOG_LEVEL value last given to setParam, kept after it is mapped
	 * to a DebugLog level.
	 */
	private byte logLevel;
	
	/**
	 * Creates a new class to manage a ServerBasedHWR.
	 * 
	 * @param key this is a key of SDK. this key is used a ServerBasedHwr Class.
	 */
	public SDHWR(HWR mobile, String key) {
		// The cast needs the argument to be an MDHWR; any other HWR subclass throws
		// ClassCastException here.
		mobileHwr = (MDHWR)mobile;
		executor = Executors.newSingleThreadExecutor();
		// Field initializers have already run, so host and port hold their defaults here; create
		// later replaces the key with one read from a file through setKey.
		serverHwr = new ServerBasedHwr(host, port, key, new HWRClient());
	}

	/**
	 * Updates the local setting copy when this class knows the handle, then the mobile setting;
	 * only the mobile return code is reported, so an unknown handle still reaches the mobile
	 * engine.
	 */
	@Override
	public int addLanguage(long settingHandle, int lang, int subLang) {
		SettingHandle settingObject = settingObjects.get(settingHandle);
		if(settingObject != null) {
			settingObject.addLanguage(lang, subLang);
		}
		return mobileHwr.addLanguage(settingHandle, lang, subLang);
	}

	/**
	 * Points go into the InkHandle's open stroke, whose return value is ignored; the mobile result
	 * is returned.
	 */
	@Override
	public boolean addPoint(long inkHandle, int x, int y) {
		InkHandle inkObject = inkObjects.get(inkHandle);
		if( inkObject != null) {
			inkObject.addPoint(x, y);
		}
		return mobileHwr.addPoint(inkHandle, x, y);
	}

	/**
	 * Priorities 1 and 2 merge both engines' comma-separated lists, the preferred engine's codes
	 * first and then only codes the other adds. Example: priority 1, server "en,ko", mobile
	 * "ko,ja" gives "en,ko,ja".
	 */
	@Override
	public String availableLanguageList() {
		switch(enginePriority) {
		case 0:
			return serverHwr.availableLanguageList();
		case 2: {
			StringBuffer buff = new StringBuffer();
			List<String> langList = null;
			String result = mobileHwr.availableLanguageList();
			// Splitting an empty string yields one empty element, so an empty list is built
			// instead to keep "" out of the merge.
			if(result.length() > 0) {
				langList = new ArrayList<String>(Arrays.asList(result.split(",")));
			} else {
				langList = new ArrayList<String>();
			}

			result = serverHwr.availableLanguageList();
			String langs[];
			if(result.length() > 0) {
				langs = result.split(",");
			} else {
				langs = new String[0];
			}
			int size = langs.length;
			for( int i = 0; i < size; ++i) {
				String langCode = langs[i];
				if( langList.contains(langCode) == false) {
					langList.add(langCode);
				}
			}
			for(String item : langList) {
				buff.append(item);
				buff.append(",");
			}
			// Removes the trailing comma; if both lists are empty the buffer stays empty and "" is
			// returned.
			if(buff.length() > 0) {
				buff.setLength(buff.length()-1);
			}
			return buff.toString();
		}
		case 1: {
			StringBuffer buff = new StringBuffer();
			List<String> langList = null;
			String result = serverHwr.availableLanguageList();
			if(result.length() > 0) {
				langList = new ArrayList<String>(Arrays.asList(result.split(",")));
			} else {
				langList = new ArrayList<String>();
			}

			result = mobileHwr.availableLanguageList();
			String langs[];
			if(result.length() > 0) {
				langs = result.split(",");
			} else {
				langs = new String[0];
			}
			int size = langs.length;
			for( int i = 0; i < size; ++i) {
				String langCode = langs[i];
				if( langList.contains(langCode) == false) {
					langList.add(langCode);
				}
			}

			for(String item : langList) {
				buff.append(item);
				buff.append(",");
			}
			if(buff.length() > 0) {
				buff.setLength(buff.length()-1);
			}
			return buff.toString();
		}
		case 3:
			return mobileHwr.availableLanguageList();
		}
		// Reached only if enginePriority is outside 0 to 3, which the clamp in setEnginePriority
		// prevents.
		return null;
	}

	@Override
	public int clearLanguage(long settingHandle) {
		SettingHandle settingObject = settingObjects.get(settingHandle);
		if(settingObject != null) {
			settingObject.clearLanguage();
		}
		return mobileHwr.clearLanguage(settingHandle);
	}

	@Override
	public int close() {
		// The server is destroyed before mobile closes, and the worker thread ends; create makes a
		// new one. The mobile return code is the one reported.
		serverHwr.destroy();
		executor.shutdown();
		return mobileHwr.close();
	}

	/**
	 * Returns true as soon as the connect is queued, before it runs. A NullPointerException is
	 * rethrown on the worker thread, so it does not reach this caller.
	 */
	@Override
	public boolean connectServer() {
		executor.execute(new Runnable(){
			@Override
			public void run() {
				try {
					serverHwr.connect();
				} catch(NullPointerException e) {
					e.printStackTrace();
					throw new NullPointerException("mServerHwr is null. call create(String key)");
				}
			}
		});
		return true;
	}

	/**
	 * The key comes from the last line of the file at path, or is null if that file is missing;
	 * the same path is then passed to the mobile create, whose code is returned.
	 */
	@Override
	public int create(char[] path) {
		key = readKeyFromPath(String.copyValueOf(path));
		if(serverHwr == null) {
			serverHwr = new ServerBasedHwr(host, port, key, new HWRClient());
		} else {
			serverHwr.setKey(key);
		}
		executor = Executors.newSingleThreadExecutor();
		return mobileHwr.create(path);
	}

	/**
	 * The mobile engine picks the id, and the InkHandle stored under it lets later addPoint and
	 * endStroke calls update both copies.
	 */
	@Override
	public long createInkObject() {
		long id = mobileHwr.createInkObject();
		InkHandle handle = new InkHandle(id);
		inkObjects.put(id, handle);
		return id;
	}

	/**
	 * The Result copy keeps mId so copyServerResultWithContext can ask the mobile engine for line
	 * and block ids under it.
	 */
	@Override
	public long createResultObject() {
		long id = mobileHwr.createResultObject();
		HWR.Result resultObject = new HWR.Result();
		resultObject.mId = id;
		resultObjects.put(id, resultObject);
		return id;
	}

	@Override
	public long createSettingObject() {
		long id = mobileHwr.createSettingObject();
		SettingHandle handle = new SettingHandle(id);
		settingObjects.put(id, handle);
		return id;
	}

	@Override
	public void destroyInkObject(long id) {
		mobileHwr.destroyInkObject(id);
		inkObjects.remove(id);
	}

	/**
	 * Removes the line and block lookups reachable from this result before the result itself, so
	 * getLine, getBlock and getCandidate stop resolving their ids.
	 */
	@Override
	public void destroyResultObject(long id) {
		HWR.Result result = resultObjects.get(id);
		for (HWR.Line line : result) {
			for (HWR.Block block : line) {
				blockObjects.remove(block.mId);
			}
			lineObjects.remove(line.mId);
		}
		resultObjects.remove(id);
	}

	@Override
	public void destroySettingObject(long id) {
		mobileHwr.destroySettingObject(id);
		settingObjects.remove(id);
	}

	/**
	 * Queued behind any earlier connect or setCoordinate and returns true before it runs.
	 */
	@Override
	public boolean disConnectServer() {
		executor.execute(new Runnable(){
			@Override
			public void run() {
				try {
					serverHwr.disconnect();
				} catch(NullPointerException e) {
					e.printStackTrace();
					throw new NullPointerException("mServerHwr is null. call create(String key)");
				}
			}
		});
		return true;
	}

	/**
	 * The open local stroke is committed to the local ink before the mobile call; with no
	 * InkHandle for the id, only the mobile ink changes.
	 */
	@Override
	public boolean endStroke(long id) {
		InkHandle inkObject = inkObjects.get(id);
		if( inkObject != null) {
			inkObject.endStroke();
		}
		return mobileHwr.endStroke(id);
	}

	/**
	 * Returns 0 for an unknown line or an index at or past the end, the same not-found value
	 * getLine uses.
	 */
	@Override
	public long getBlock(long lineId, int index) {
		HWR.Line line = lineObjects.get(lineId);
		if( line != null && line.size() > index) {
			return line.get(index).mId;
		}
		return 0;
	}

	@Override
	public int getBlockSize(long lineId) {
		HWR.Line line = lineObjects.get(lineId);
		if( line != null) {
			return line.size();
		}
		return 0;
	}

	/**
	 * Returns null for an unknown block or an index at or past the candidate count.
	 */
	@Override
	public String getCandidate(long blockId, int index) {
		HWR.Block block = blockObjects.get(blockId);
		if( block != null && block.candidates.size() > index) {
			return block.candidates.get(index);
		}
		return null;
	}

	@Override
	public int getCandidateSize(long blockId) {
		HWR.Block block = blockObjects.get(blockId);
		if( block != null) {
			return block.candidates.size();
		}
		return 0;
	}

	@Override
	public int getHDBBaseVersion(char[] resourcePath) {
		return mobileHwr.getHDBBaseVersion(resourcePath);
	}

	/**
	 * Counts and points come from the mobile engine's ink, not from the local InkHandle.
	 */
	@Override
	public int getInkCount(long id) {
		return mobileHwr.getInkCount(id);
	}

	@Override
	public boolean getInkPoint(long id, int index, Point ptInk) {
		return mobileHwr.getInkPoint(id, index, ptInk);
	}

	@Override
	public int getLanguageSize(long settingHandle) {
		return mobileHwr.getLanguageSize(settingHandle);
	}

	@Override
	public long getLine(long id, int index) {
		HWR.Result result = resultObjects.get(id);
		if( result != null && result.size() > index) {
			return result.get(index).mId;
		}
		return 0;
	}

	@Override
	public int getLineSize(long resultId) {
		HWR.Result result = resultObjects.get(resultId);
		if( result != null) {
			return result.size();
		}
		return 0;
	}

	@Override
	public void getRevision(char[] version) {
		mobileHwr.getRevision(version);
	}

	/**
	 * Copies as many indices as the smallest of the stored length, the caller's array length and
	 * maxSize. Example: 5 stored, array of 8, maxSize 3 copies 3. Returns 0 once the block has
	 * info, even if nothing was copied.
	 */
	@Override
	public int getStrokeIndices(long blockId, int[] strokeIndices, int maxSize) {
		HWR.Block block = blockObjects.get(blockId);
		if(block != null) {
			HWR.BlockInfo info = block.info;
			if(info != null) {
				int indices[] = info.stroke_indices;
				// copy as many indices as the caller's array and maxSize allow
				if(indices != null && strokeIndices != null) {
					int count = Math.min(Math.min(indices.length, strokeIndices.length), maxSize);
					if(count > 0) {
						System.arraycopy(indices, 0, strokeIndices, 0, count);
					}
				}
				return 0;
			}
		}
		return ERR_INVALID_ARGUMENTS;
	}

	/**
	 * Gives 0 both for an unknown block and for a block with no info.
	 */
	@Override
	public int getStrokeSize(long blockId) {
		HWR.Block block = blockObjects.get(blockId);
		if(block != null) {
			HWR.BlockInfo info = block.info;
			if(info != null) {
				return info.stroke_count;
			}
		}
		return 0;
	}

	@Override
	public void inkClear(long id) {
		InkHandle inkObject = inkObjects.get(id);
		if(inkObject != null) {
			inkObject.clearInk();
		}
		mobileHwr.inkClear(id);
	}

	/**
	 * Takes a new id from mRequestId, so each call without an explicit id gets its own request
	 * number.
	 */
	@Override
	public int recognize(long id, Result result) {
		return recognize(mRequestId.incrementAndGetRequestId(), id, result);
	}
	
	/**
	 * Priority 0 uses the server only; 1 tries the server, then the mobile engine on any server or
	 * copy failure; 2 tries mobile first and the server only if mobile returns nonzero; 3 uses
	 * mobile only.
	 */
	@Override
	public int recognize(int requestId, long inkHandle, Result result) {
		boolean useServerResult;

		try {
			// hasSession is read once, so a session that opens or closes during this call does not
			// change the path taken.
			useServerResult = serverHwr.hasSession();
		} catch(NullPointerException e) {
			e.printStackTrace();
			throw new NullPointerException("mServerHwr is null. call create(String key)");
		}

		// An id with no InkHandle returns ERR_EMPTY_INK even if the mobile engine knows it, on
		// every priority, because the checks come before the switch.
		InkHandle inkObject = inkObjects.get(inkHandle);
		if(inkObject == null) {
			return ERR_EMPTY_INK;
		}

		DhwrRecognizeInformation.DhwrInk ink = inkObject.getInk();
		if(ink == null) {
			return ERR_EMPTY_INK;
		}

		// With a null result, a new local Result is filled that the caller cannot read; only the
		// return code reaches it.
		if(result == null) {
			result = new Result();
		}

		// Set to the request id first; copyServerResult overwrites it with the server response's
		// id.
		result.responseId = requestId;
		DhwrServerData.DhwrErrorCode error;
		int errorCode;

		switch(enginePriority) {
		case 0: {
			if(useServerResult) {
				error = serverHwr.recognize(requestId, ink);
				if(error == DhwrServerData.DhwrErrorCode.SUCCESS) {
					error = copyServerResult(result);
					if(error == DhwrServerData.DhwrErrorCode.SUCCESS) {
						return 0;
					} else {
						errorCode = Converter.convertErrorCode(error);
						return errorCode;
					}
				} else {
					errorCode = Converter.convertErrorCode(error);
					return errorCode;
				}
			} else {
				return ERR_INVALID_INSTANCE;
			}
		}
		case 2: {
			errorCode = mobileHwr.recognize(requestId, inkHandle, result);
			if(errorCode == 0) {
				return errorCode;
			}
			if(useServerResult) {
				error = serverHwr.recognize(requestId, ink);
				if( error == DhwrServerData.DhwrErrorCode.SUCCESS) {
					error = copyServerResult(result);
					if(error == DhwrServerData.DhwrErrorCode.SUCCESS) {
						return 0;
					}
				}
				// If the server call worked but the copy found no lines, error is NO_RESULT from
				// copyServerResult; otherwise it is the server's own error.
				return Converter.convertErrorCode(error);
			}
			// Mobile failed and there is no session, so a server failure code is returned instead
			// of the mobile code.
			return ERR_SERVER_FAIL;
		}
		case 1: {
			if(useServerResult) {
				error = serverHwr.recognize(requestId, ink);
				if(error == DhwrServerData.DhwrErrorCode.SUCCESS) {
					error = copyServerResult(result);
					if(error == DhwrServerData.DhwrErrorCode.SUCCESS) {
						return 0;
					} else {
						// The server error is dropped and the mobile code becomes the result.
						errorCode = mobileHwr.recognize(requestId, inkHandle, result);
						return errorCode;
					}
				} else {
					errorCode = mobileHwr.recognize(requestId, inkHandle, result);
					return errorCode;
				}
			} else {
				return mobileHwr.recognize(requestId, inkHandle, result);
			}
		}
		case 3: {
			return mobileHwr.recognize(requestId, inkHandle, result);
		}
		default: {
			return ERR_UNSUPPORTED_MODE;
		}
		}
	}

	/**
	 * An id already held here returns at once without a second mobile create; otherwise the
	 * caller's id is used on both sides.
	 */
	@Override
	public long createInkObject(long id) {
		if( inkObjects.containsKey(id)) {
			return id;
		}
		mobileHwr.createInkObject(id);
		InkHandle handle = new InkHandle(id);
		inkObjects.put(id, handle);
		return id;
	}

	/**
	 * contextHandle must be a Result made by createResultObject; the recognized lines are added to
	 * it and the outcome is only the return code.
	 */
	@Override
	public int recognizeWithContext(long inkHandle, long contextHandle) {
		boolean useServerResult;

		try {
			useServerResult = serverHwr.hasSession();
		} catch (NullPointerException e) {
			e.printStackTrace();
			throw new NullPointerException("mServerHwr is null. call create(String key)");
		}

		InkHandle inkObject = inkObjects.get(inkHandle);
		if(inkObject == null) {
			return ERR_EMPTY_INK;
		}

		HWR.Result result = resultObjects.get(contextHandle);
		if(result == null) {
			return ERR_INVALID_ARGUMENTS;
		}

		DhwrServerData.DhwrErrorCode error;
		if( serverHwr != null) {
			// Runs before the priority switch, so the server receives the ink even when priority 3
			// recognizes on mobile only.
			serverHwr.putInkData(inkObject.getInk());
		}

		int errorCode;
		switch(enginePriority) {
		case 0: {
			if(useServerResult) {
				// Each server attempt on this path takes a fresh request id from mRequestId.
				error = serverHwr.recognize(mRequestId.incrementAndGetRequestId(), inkObject.getInk());
				if(error == DhwrServerData.DhwrErrorCode.SUCCESS) {
					error = copyServerResultWithContext(inkHandle, result);
					if(error == DhwrServerData.DhwrErrorCode.SUCCESS) {
						return 0;
					} else {
						errorCode = Converter.convertErrorCode(error);
						return errorCode;
					}
				} else {
					errorCode = Converter.convertErrorCode(error);
					return errorCode;
				}
			} else {
				return ERR_INVALID_INSTANCE;
			}
		} 
		case 2: {
			// Uses the two-argument mobile overload, which takes no request id.
			errorCode = mobileHwr.recognize(inkHandle, result);
			if(errorCode == 0) {
				return errorCode;
			}
			if(useServerResult) {
				error = serverHwr.recognize(mRequestId.incrementAndGetRequestId(), inkObject.getInk());
				if(error == DhwrServerData.DhwrErrorCode.SUCCESS) {
					error = copyServerResultWithContext(inkHandle, result);
					if(error == DhwrServerData.DhwrErrorCode.SUCCESS) {
						return 0;
					}
				}
				// NO_RESULT if the server answered with no lines, otherwise the server's error.
				return Converter.convertErrorCode(error);
			}
			return ERR_SERVER_FAIL;
		}
		case 1: {
			if(useServerResult) {
				error = serverHwr.recognize(mRequestId.incrementAndGetRequestId(), inkObject.getInk());
				if(error == DhwrServerData.DhwrErrorCode.SUCCESS) {
					error = copyServerResultWithContext(inkHandle, result);
					if(error == DhwrServerData.DhwrErrorCode.SUCCESS) {
						return 0;
					} else {
						// On a failed copy the mobile engine fills the same context result
						// instead.
						errorCode = mobileHwr.recognize(inkHandle, result);
						return errorCode;
					}
				} else {
					errorCode = mobileHwr.recognize(inkHandle, result);
					return errorCode;
				}
			} else {
				return mobileHwr.recognize(inkHandle, result);
			}
		}
		case 3: {
			return mobileHwr.recognize(inkHandle, result);
		}
		default: {
			return ERR_UNSUPPORTED_MODE;
		}
		}
	}

	/**
	 * With both a local setting and a server object, the server gets the setting copy and 0 is
	 * returned whatever the mobile call gives; otherwise the mobile code is returned.
	 */
	@Override
	public int setAttribute(long settingHandle) {
		SettingHandle settingObject = settingObjects.get(settingHandle);
		if(settingObject != null && serverHwr != null) {
			serverHwr.setAttribute(settingObject.getSetting());
			mobileHwr.setAttribute(settingHandle);
			return 0;
		}
		return mobileHwr.setAttribute(settingHandle);
	}

	/**
	 * The limit is written into the local DhwrSetting, reaching the server only at the next
	 * setAttribute.
	 */
	@Override
	public int setCandidateSize(long settingHandle, int size) {
		SettingHandle settingObject = settingObjects.get(settingHandle);
		if(settingObject != null) {
			settingObject.setMaxCandidate(size);
		}
		return mobileHwr.setCandidateSize(settingHandle, size);
	}

	/**
	 * Returns 0 once queued, before the server receives the size.
	 */
	@Override
	public int setCoordinate(final int size) {
		executor.execute(new Runnable(){
			@Override
			public void run() {
				try {
					serverHwr.setCoordinate(size);
				} catch(NullPointerException e) {
					e.printStackTrace();
					throw new NullPointerException("mServerHwr is null. call create(String key)");
				}
			}
		});
		return 0;
	}

	/**
	 * Out-of-range values fall back to 1 instead of failing: -1 and 7 both become 1, and 0 is
	 * returned in each case.
	 */
	@Override
	public int setEnginePriority(int priority) {
		if(priority < 0 || priority >= 4) {
			priority = 1;
		}
		enginePriority = priority;
		return 0;
	}

	@Override
	public int setExtendExternalResourcePath(char[] path) {
		return mobileHwr.setExtendExternalResourcePath(path);
	}

	@Override
	public void setExternalLibraryPath(char[] path) {
		mobileHwr.setExternalLibraryPath(path);
	}

	@Override
	public void setExternalResourcePath(char[] path) {
		mobileHwr.setExternalResourcePath(path);
	}

	/**
	 * The server is switched first; the mobile code is returned.
	 */
	@Override
	public int setLogDisable() {
		try {
			serverHwr.setLogDisable();
		} catch(NullPointerException e) {
			e.printStackTrace();
			throw new NullPointerException("mServerHwr is null. call create(String key)");
		}
		return mobileHwr.setLogDisable();
	}

	@Override
	public int setLogEnable() {
		try {
			serverHwr.setLogEnable();
		} catch(NullPointerException e) {
			e.printStackTrace();
			throw new NullPointerException("mServerHwr is null. call create(String key)");
		}
		return mobileHwr.setLogEnable();
	}

	@Override
	public void setOnConnectionChangedListener(OnConnectionChangedListener conListener) {
		try {
			serverHwr.setOnConnectionChangedListener(conListener);
		} catch(NullPointerException e) {
			e.printStackTrace();
			throw new NullPointerException("mServerHwr is null. call create(String key)");
		}
	}

	/**
	 * For DHWR_LOG_LEVEL the first byte is mapped to a DebugLog level for the server, unknown
	 * bytes staying NONE; value needs at least one byte or ArrayIndexOutOfBoundsException is
	 * thrown. Every type then goes to the mobile engine, whose code is returned.
	 */
	@Override
	public int setParam( int type, byte[] value) {
		switch( type) {
		case DHWR_LOG_LEVEL:
			DebugLog.LogLevel conLv = DebugLog.LogLevel.NONE;
			logLevel = value[0];
			switch(logLevel) {
			case LEVEL_NONE:
				conLv = DebugLog.LogLevel.NONE;
				break;
			case LEVEL_ERROR:
				conLv = DebugLog.LogLevel.ERROR;
				break;
			case LEVEL_WARN:
				conLv = DebugLog.LogLevel.WARN;
				break;
			case LEVEL_INFO:
				conLv = DebugLog.LogLevel.INFO;
				break;
			case LEVEL_DEBUG:
				conLv = DebugLog.LogLevel.DEBUG;
				break;
			default:
				break;
			}
			try {
				serverHwr.setLogLevel(conLv);
			} catch(NullPointerException e) {
				e.printStackTrace();
				throw new NullPointerException("Engine is not created. call create(String key)");
			}
			break;
		default:
			break;
		}
		return mobileHwr.setParam(type, value);
	}

	/**
	 * The mobile code is returned; the local call's result is not used.
	 */
	@Override
	public int setRecognitionMode(long settingHandle, int mode) {
		SettingHandle settingObject = settingObjects.get(settingHandle);
		if(settingObject != null) {
			settingObject.setRecognitionMode(mode);
		}
		return mobileHwr.setRecognitionMode(settingHandle, mode);
	}

	@Override
	public int setRecognizeTimeout(int timeout) {
		// Only the concrete ServerBasedHwr accepts timeouts. Anything else, null included, returns
		// ERR_INVALID_INSTANCE.
		if(serverHwr instanceof ServerBasedHwr) {
			((ServerBasedHwr)serverHwr).setRecognizeTimeout(timeout);
			return 0;
		}
		return ERR_INVALID_INSTANCE;
	}
	
	/**
	 * Same instance check as setRecognizeTimeout, so a null or other server object gives
	 * ERR_INVALID_INSTANCE.
	 */
	@Override
	public int setRequestSessionTimeout(long timeout) {
		if(serverHwr instanceof ServerBasedHwr) {
			((ServerBasedHwr)serverHwr).setRequestSessionTimeout(timeout);
			return 0;
		}
		return ERR_INVALID_INSTANCE;
	}

	@Override
	public int setUseDownloadResourcePath(boolean isUse) {
		return mobileHwr.setUseDownloadResourcePath(isUse);
	}

	/**
	 * A null charset passes null to the local setting, clearing it there.
	 */
	@Override
	public int setUserCharSet(long settingHandle, char[] userCharSet) {
		SettingHandle settingObject = settingObjects.get(settingHandle);
		if(settingObject != null) {
			settingObject.setUserCharSet(userCharSet);
		}
		return mobileHwr.setUserCharSet(settingHandle, userCharSet);
	}

	/**
	 * Server-side copy of one ink: points gather in stroke until endStroke adds a copy of it to
	 * ink and clears it for the next stroke.
	 */
	private class InkHandle {
		private long id;
		private DhwrRecognizeInformation.DhwrInk ink;
		private DhwrRecognizeInformation.DhwrStroke stroke;

		public InkHandle(long id) {
			this.id = id;
			ink = new DhwrRecognizeInformation.DhwrInk();
			stroke = new DhwrRecognizeInformation.DhwrStroke();
		}

		public boolean addPoint(int x, int y) {
			return stroke.add(new DhwrPoint(x, y));
		}

		/**
		 * Empties committed strokes only; points added since the last endStroke stay in stroke.
		 */
		public void clearInk() {
			ink.clear();
		}

		public long getId() {
			return id;
		}

		public DhwrRecognizeInformation.DhwrInk getInk() {
			return ink;
		}

		/**
		 * inkObjects holds the handle until destroyInkObject removes it, so this runs only after
		 * that entry is gone, and a later handle may hold the same id. Only a handle still mapped
		 * under its id is destroyed here.
		 */
		@Override
		protected void finalize() throws Throwable {
			if (inkObjects.get(id) == this) {
				destroyInkObject(id);
			}
			super.finalize();
		}

		public boolean endStroke() {
			// The clone is stored because stroke is cleared and reused on the next line, so the
			// stored stroke is not that object.
			boolean ret = ink.add((DhwrRecognizeInformation.DhwrStroke)stroke.clone());
			stroke.clear();
			return ret;
		}
	}

	/**
	 * Holds the DhwrSetting that setAttribute sends to the server; languages, candidate limit and
	 * user charset are written into it as the matching SDHWR setters run.
	 */
	private class SettingHandle {
		private long id;
		private DhwrSetting setting;

		public SettingHandle(long id) {
			this.id = id;
			setting = new DhwrSetting();
		}

		public int setRecognitionMode(int mode) {
			return 0;
		}

		public int setMaxCandidate(int size) {
			setting.setMaxCandidate(size);
			return 0;
		}

		public DhwrSetting getSetting() {
			return setting;
		}

		/** Like InkHandle's, only a handle still mapped under its id is destroyed here. */
		@Override
		protected void finalize() throws Throwable {
			if (settingObjects.get(id) == this) {
				destroySettingObject(id);
			}
			super.finalize();
		}

		public int addLanguage(int lang, int subLang) {
			setting.addLanguage(lang, subLang);
			return 0;
		}

		public long getId() {
			return id;
		}

		public int clearLanguage() {
			setting.clearLanguage();
			return 0;
		}

		public int setUserCharSet(char[] userCharSet) {
			if(userCharSet != null && userCharSet.length >= 0) {
				setting.setUserCharSet(String.copyValueOf(userCharSet));
			} else {
				setting.setUserCharSet(null);
			}
			return 0;
		}


	}

	/**
	 * Appends the server's last response to result as lines of blocks, copying candidates and
	 * stroke info. Unlike the context variant, it adds no entries to lineObjects or blockObjects.
	 */
	private DhwrServerData.DhwrErrorCode copyServerResult(Result result) {
		DhwrResponsePacket response = serverHwr.getRecognizedResult();

		DhwrRecognizeResult.DhwrResult dhwrResult = response.dhwrResult;
		// -1 stands for a missing result, so a null or an empty result both return NO_RESULT.
		int lineSize = -1;

		if (dhwrResult != null) {
			lineSize = dhwrResult.size();
		}

		if(lineSize <= 0) {
			return DhwrServerData.DhwrErrorCode.NO_RESULT;
		}

		Iterator<DhwrRecognizeResult.DhwrLine> lineItor = dhwrResult.iterator();

		while(lineItor.hasNext()) {
			DhwrRecognizeResult.DhwrLine dhwrLine = lineItor.next();
			Line line = new Line();

			Iterator<DhwrRecognizeResult.DhwrBlock> blockItor = dhwrLine.iterator();
			while(blockItor.hasNext()) {
				DhwrRecognizeResult.DhwrBlock dhwrBlock = blockItor.next();

				Block block = new Block();
				block.info = new HWR.BlockInfo();

				block.candidates.addAll(dhwrBlock);
				block.info.stroke_count = dhwrBlock.info.stroke_count;
				// The array is assigned by reference, so the block shares it with the server's
				// block.
				block.info.stroke_indices = dhwrBlock.info.stroke_indices;
				line.add(block);
			}
			result.add(line);
		}
		result.responseId = response.responseId;

		return DhwrServerData.DhwrErrorCode.SUCCESS;
	}

	private DhwrServerData.DhwrErrorCode copyServerResultWithContext(long inkHandle, HWR.Result result) {
		DhwrResponsePacket response = serverHwr.getRecognizedResult();
		DhwrRecognizeResult.DhwrResult dhwrResult = response.dhwrResult;

		int lineSize = -1;

		if (dhwrResult != null) {
			lineSize = dhwrResult.size();
		}

		if(lineSize <= 0) {
			return DhwrServerData.DhwrErrorCode.NO_RESULT;
		}

		long resultId = result.mId;
		// The mobile engine recognizes the same ink so that it creates line and block ids under
		// resultId; its return code is not checked.
		mobileHwr.recognizeWithContext(inkHandle, resultId);

		for( int i = 0; i < lineSize; ++i) {
			DhwrRecognizeResult.DhwrLine dhwrLine = dhwrResult.get(i);
			Line line = new Line();
			// Server line i is labelled with the mobile line id at the same position, which makes
			// getBlockSize and getBlock work on it.
			line.mId = mobileHwr.getLine(resultId, i);

			for( int j = 0; j < dhwrLine.size(); ++j) {
				DhwrRecognizeResult.DhwrBlock dhwrBlock = dhwrLine.get(j);
				Block block = new Block();
				block.mId = mobileHwr.getBlock(line.mId, j);
				block.info = new HWR.BlockInfo();

				block.candidates.addAll(dhwrBlock);
				block.info.stroke_count = dhwrBlock.info.stroke_count;
				block.info.stroke_indices = dhwrBlock.info.stroke_indices;
				line.add(block);
				// Blocks and lines are stored by the borrowed mobile ids, so getCandidate and
				// getStrokeIndices can find them.
				blockObjects.put(block.mId, block);
			}
			result.add(line);
			lineObjects.put(line.mId, line);
		}

		return DhwrServerData.DhwrErrorCode.SUCCESS;
	}

	/**
	 * Returns the key stored in the last line of the key file, or null if the file does not exist.
	 */
	private String readKeyFromPath(String keyPath) {
		File file = new File(keyPath);
		if(file.exists() == false) {
			return null;
		}
		return readLastLine(file);
	}

	/**
	 * Reads the last line of the file backwards, ignoring one trailing line break.
	 */
	private String readLastLine(File file) {
		RandomAccessFile raf = null;
		java.lang.StringBuilder sb = new java.lang.StringBuilder();
		String result = null;
		try {
			raf = new RandomAccessFile(file, "r");
			long len = raf.length();
			// Scans from the last byte toward the start; an empty file skips the loop and gives
			// "".
			long pos = len - 1;
			while (pos > -1) {
				raf.seek(pos);
				// Each byte becomes one char, so only single-byte characters come out intact.
				char c = (char) raf.readByte();
				// A newline at the final byte is the trailing break and is skipped; any earlier
				// one ends the line.
				if( c == '\n') {
					if ( pos != (len - 1)) {
						break;
					}
				} else if (c == '\r') {
					// A carriage return is skipped only at len-2, the CR of a trailing CRLF.
					// Example: "a\nkey\r\n" (7 bytes) skips positions 6 and 5, collects y, e, k
					// and stops at the newline at 1.
					if ( pos != (len - 2)) {
						break;
					}
				} else {
					sb.append(c);
				}
				pos--;
			}
			// Characters were collected backwards, so reversing restores their order; trim removes
			// surrounding spaces.
			result = sb.reverse().toString().trim();
		} catch(FileNotFoundException fe) {
			fe.printStackTrace();
		} catch(IOException io) {
			io.printStackTrace();
		} finally {
			try {
				if(raf != null) {
					raf.close();
				}
			} catch (IOException e) {
			}
		}
		// Stays null if opening or reading failed, the same value readKeyFromPath gives for a
		// missing file.
		return result;
	}
}
