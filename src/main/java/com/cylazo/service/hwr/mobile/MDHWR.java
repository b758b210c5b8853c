/*
 * Implements the HWR recognizer on a native handwriting library reached through JNI. The
 * constructor loads four shared libraries in dependency order, and if loading fails, create
 * returns 8 without calling native code. Ink and setting handles are wrapped in inner objects kept
 * in two maps keyed by handle, so per-id ink and setting calls look up a wrapper and return an
 * error, false or 0 for unknown ids. Result, line and block calls pass raw handles straight to
 * native code. recognize turns the native line/block/candidate tree into a Java Result through
 * recognizeInk, and the shared tempResult serves as scratch space.
 */
package com.cylazo.service.hwr.mobile;

import com.cylazo.service.hwr.common.HWR;
import com.cylazo.service.hwr.common.OnConnectionChangedListener;
import com.cylazo.service.hwr.common.utils.DebugLog;

import java.io.File;
import java.util.AbstractCollection;
import java.util.HashMap;

public class MDHWR extends HWR {
	/**
	 * Setting wrappers keyed by their own native handle; the native object lives until the wrapper
	 * is garbage-collected.
	 */
	private HashMap<Long, SettingObject> settingObjects;
	/**
	 * Ink wrappers keyed by native handle, filled by both createInkObject overloads.
	 */
	private HashMap<Long, InkObject> inkObjects;
	/**
	 * Scratch result reused by every recognize call; its lines reach the caller's Result only when
	 * recognition returns 0 with at least one line.
	 */
	private Result tempResult;
	/**
	 * Starts true and is cleared when any library load throws UnsatisfiedLinkError; create checks
	 * it before calling native code.
	 */
	private boolean libraryLoaded;
	
	public MDHWR(String libDirectoryPath) {
		super();
		settingObjects = new HashMap<Long, SettingObject>();
		inkObjects = new HashMap<Long, InkObject>();
		tempResult = new Result();
		libraryLoaded = true;
		
		try {
			/*
			 * Find the library in the local or the system folder and load it from there.
			 */
			String libPath = findLibraryPath("5.7.0", libDirectoryPath);
			// findLibraryPath returns a full path ending in libdhwr.so, or null when neither
			// folder has it.
			if(libPath != null) {
				// Strips the file name to get its folder, with the trailing separator kept:
				// "/system/lib/libdhwr.so" becomes "/system/lib/".
				String libDir = libPath.substring(0, libPath.length() - DHWRConst.LIB_DHWR_NAME.length());
				// Dependencies load first (stlport, then base, then core) and libdhwr last, all
				// from the folder where libdhwr.so was found.
				System.load(libDir + DHWRConst.LIB_STLPORT_NAME);
				System.load(libDir + DHWRConst.LIB_DHWR_BASE_NAME);
				System.load(libDir + DHWRConst.LIB_DHWR_CORE_NAME);
				System.load(libDir + DHWRConst.LIB_DHWR_NAME);
				DebugLog.printLog(DebugLog.LogLevel.INFO, "Load Library path = " + libPath);
			} else {
				// With no file found, the same four libraries are loaded by short name through the
				// default search path; the ERROR log is written only if all four loads succeed.
				System.loadLibrary("stlport_shared");
				System.loadLibrary("dhwr-base");
				System.loadLibrary("dhwr-core");
				System.loadLibrary("dhwr");
				DebugLog.printLog(DebugLog.LogLevel.ERROR, "GetLibraryPath fail");
			}
		} catch (UnsatisfiedLinkError e) {
			// Only UnsatisfiedLinkError is caught, so the object is still built, and libraries
			// loaded before the failing one stay loaded.
			e.printStackTrace();
			libraryLoaded	= false;
		}
	}
	
	
	/* *********************************************** */
	/*					Override						*/
	/* *********************************************** */
	
	@Override
	public int addLanguage(long id, int langId, int dataTypes) {
		// Unknown setting ids give ERR_INVALID_ARGUMENTS without reaching native code; the other
		// setting-based methods below follow the same rule.
		SettingObject setting = settingObjects.get(id);
		if(setting!=null)
			return setting.addLanguage(langId, dataTypes);
		
		return ERR_INVALID_ARGUMENTS;
	}
	
	
	@Override
	public boolean addPoint(long id, int x, int y) {
		// Unknown ink ids return false without touching native code.
		InkObject ink = inkObjects.get(id);
		if(ink!=null)
			return ink.addPoint(x, y);
			
		return false;
	}
	
	
	@Override
	public String availableLanguageList() {
		return AvailableLanguageList();
	}
	
	
	@Override
	public int clearLanguage(long id) {
		SettingObject setting = settingObjects.get(id);
		if(setting!=null)
			return setting.clearLanguages();
		
		return ERR_INVALID_ARGUMENTS;
	}
	
	
	@Override
	public int close() {
		return Close();
	}
	
	
	@Override
	public int create(char[] resourcePath) {
		// Without loaded libraries this returns 8. A null resourcePath makes String.copyValueOf
		// throw NullPointerException.
		if(libraryLoaded==true)
			return Create(String.copyValueOf(resourcePath));
		
		return 8;
	}
	
	
	@Override
	public long createInkObject() {
		// The InkObject constructor allocates new native ink, and the wrapper is stored under that
		// handle.
		InkObject ink = new InkObject();
		
		long id = ink.getHandle();
		inkObjects.put(id, ink);
		
		return id;
	}
	
	
	@Override
	public long createInkObject(long inkHandle) {
		// Registering a known handle returns at once. Otherwise the given handle is wrapped
		// without allocating native ink, and this wrapper's finalize will destroy that handle.
		if(inkObjects.containsKey(inkHandle))
			return inkHandle;
		
		InkObject ink = new InkObject(inkHandle);
		inkObjects.put(inkHandle, ink);
		
		return inkHandle;
	}
	
	
	@Override
	public long createResultObject() {
		// Result objects are kept in no map; destroyResultObject hands the handle straight to
		// native release.
		return CreateResultObject();
	}
	
	
	@Override
	public long createSettingObject() {
		SettingObject setting = new SettingObject();
		
		long id = setting.getHandle();
		settingObjects.put(id, setting);
		
		return id;
	}
	
	
	@Override
	public void destroyInkObject(long inkObject) {
		// Only drops the map entry; the native ink is released later, when the wrapper's finalize
		// runs during garbage collection.
		inkObjects.remove(inkObject);
	}
	
	
	@Override
	public void destroyResultObject(long resultObject) {
		DestroyResultObject(resultObject);
	}
	
	
	@Override
	public void destroySettingObject(long settingObject) {
		// As with ink, native release waits for the wrapper's finalize.
		settingObjects.remove(settingObject);
	}
	
	
	@Override
	public boolean endStroke(long id) {
		InkObject ink = inkObjects.get(id);
		if(ink!=null)
			return ink.endStroke();
		
		return false;
	}
	
	
	@Override
	public long getBlock(long id, int blockIndex) {
		// Line, block and candidate queries take raw native handles that are not checked against
		// either map.
		return GetBlock(id, blockIndex);
	}
	
	
	@Override
	public int getBlockSize(long id) {
		return GetBlockSize(id);
	}
	
	
	@Override
	public String getCandidate(long id, int candIndex) {
		return GetCandidate(id, candIndex);
	}
	
	
	@Override
	public int getCandidateSize(long id) {
		return GetCandidateSize(id);
	}
	
	
	@Override
	public int getHDBBaseVersion(char[] buffer) {
		return GetHDBBaseVersion(buffer);
	}
	
	
	@Override
	public int getInkCount(long id) {
		// Unknown ids report zero points.
		InkObject ink = inkObjects.get(id);
		if(ink!=null)
			return ink.getCount();
		
		return 0;
	}
	
	
	@Override
	public boolean getInkPoint(long id, int pointIndex, Point pointOut) {
		InkObject ink = inkObjects.get(id);
		if(ink!=null)
			return ink.getPoint(pointIndex, pointOut);
		
		return false;
	}
	
	
	@Override
	public int getLanguageSize(long id) {
		SettingObject setting = settingObjects.get(id);
		if(setting!=null)
			return setting.getLanguageSize();
		
		return 0;
	}
	
	
	@Override
	public long getLine(long id, int lineIndex) {
		return GetLine(id, lineIndex);
	}
	
	
	@Override
	public int getLineSize(long id) {
		return GetLineSize(id);
	}
	
	
	@Override
	public void getRevision(char[] buffer) {
		GetRevision(buffer);
	}
	
	
	@Override
	public int getStrokeIndices(long id, int[] StrokeIndicesOut, int StrokeIndicesSize) {
		return GetStrokeIndices(id, StrokeIndicesOut, StrokeIndicesSize);
	}
	
	
	@Override
	public int getStrokeSize(long id) {
		return GetStrokeSize(id);
	}
	
	
	@Override
	public void inkClear(long id) {
		InkObject ink = inkObjects.get(id);
		if(ink!=null)
			ink.clear();
	}
	
	
	@Override
	public int recognize(long inkId, Result res) {
		// Uses the next request id from mRequestId as the response id of this recognition.
		return recognize(mRequestId.incrementAndGetRequestId(), inkId, res);
	}
	
	
	@Override
	public int recognize(int responseId, long inkId, Result res) {
		InkObject ink = inkObjects.get(inkId);
		if(ink!=null) {
			// A null res is replaced by a local Result that the caller never sees; only the return
			// code then reports the outcome.
			if(res == null)
				res = new Result();
			
			res.responseId = responseId;
			// recognizeInk fills the shared tempResult, so res keeps its old lines when
			// recognition fails or finds nothing, even though responseId is already updated.
			int ret = recognizeInk(ink, tempResult);
			// Only a return of 0 copies results. A 0 with no non-empty lines becomes ERR_NORESULT,
			// and non-zero codes are returned as is.
			if(ret == 0) {
				// An empty result is reported as no result
				if(tempResult.size() == 0)
					return ERR_NORESULT;
				
				// Clearing first keeps lines from an earlier call out of the new result.
				res.clear();
				res.addAll(tempResult);
			}
			return ret;
		}
		
		// An unknown ink id counts as empty ink.
		return ERR_EMPTY_INK;
	}
	
	
	@Override
	public int recognizeWithContext(long ink, long resultObject) {
		return RecognizeWithContext(ink, resultObject);
	}
	
	
	@Override
	public int setAttribute(long id) {
		// Passes the setting's native handle, which equals id because the map is keyed by handle.
		SettingObject setting = settingObjects.get(id);
		if(setting!=null)
			return SetAttribute(setting.getHandle());
		
		return ERR_INVALID_ARGUMENTS;
	}
	
	
	@Override
	public int setCandidateSize(long id, int candidateSize) {
		SettingObject setting = settingObjects.get(id);
		if(setting!=null)
			return setting.setCandidateSize(candidateSize);
		
		return ERR_INVALID_ARGUMENTS;
	}
	
	
	@Override
	public int setExtendExternalResourcePath(char[] resourcePath) {
		return SetExtendExternalResourcePath(resourcePath);
	}
	
	
	@Override
	public void setExternalLibraryPath(char[] libPath) {
		SetExternalLibraryPath(libPath);
	}
	
	
	@Override
	public void setExternalResourcePath(char[] resourcePath) {
		SetExternalResourcePath(resourcePath);
	}
	
	
	@Override
	public int setLogDisable() {
		// Sets parameter 0 with an 8-byte buffer whose first byte is 0 and the rest 0;
		// setLogEnable sets the same parameter with a first byte of 4.
		byte[] data = new byte[8];
		data[0] = 0;
		return SetParam(0, data);
	}
	
	
	@Override
	public int setLogEnable() {
		byte[] data = new byte[8];
		data[0] = 4;
		return SetParam(0, data);
	}
	
	
	@Override
	public int setParam(int id, byte[] setData) {
		return SetParam(id, setData);
	}
	
	
	@Override
	public int setRecognitionMode(long id, int recogMode) {
		SettingObject setting = settingObjects.get(id);
		if(setting!=null)
			return setting.setRecognitionMode(recogMode);
		
		return ERR_INVALID_ARGUMENTS;
	}
	
	
	@Override
	public int setUseDownloadResourcePath(boolean bUseDownloadResourcePath) {
		return SetUseDownloadResourcePath(bUseDownloadResourcePath);
	}
	
	
	@Override
	public int setUserCharSet(long id, char[] charSet) {
		SettingObject setting = settingObjects.get(id);
		if(setting!=null)
			return setting.setUserCharSet(charSet);
		
		return ERR_INVALID_ARGUMENTS;
	}
	
	
	/**
	 * Wraps a native ink handle.
	 */
	private class InkObject {
		/**
		 * Native ink handle, also the key of this wrapper in inkObjects.
		 */
		private long handle;

		public InkObject() {
			handle	= CreateInkObject();
		}
		
		public InkObject(long inkHandle) {
			handle	= inkHandle;
		}
		
		public boolean addPoint(int x, int y) {
			return AddPoint(handle, x, y);
		}
		
		
		public void clear() {
			InkClear(handle);
		}
		
		
		public int getCount() {
			return GetInkCount(handle);
		}
		
		
		public long getHandle() {
			return handle;
		}
		
		
		@Override
		protected void finalize() throws Throwable {
			// Frees the native ink when the wrapper is garbage-collected, so the handle must not
			// be used after its wrapper is gone.
			DestroyInkObject(handle);
			super.finalize();
		}
		
		
		public boolean endStroke() {
			return EndStroke(handle);
		}
		
		
		public boolean getPoint(int pointIndex, Point pointOut) {
			return GetInkPoint(handle, pointIndex, pointOut);
		}
	}
	
	
	/**
	 * Wraps a native setting handle.
	 */
	private class SettingObject {
		/**
		 * Native setting handle, also the key of this wrapper in settingObjects.
		 */
		private long handle;
		
		public SettingObject() {
			handle	= CreateSettingObject();
		}
		
		public int setRecognitionMode(int recogMode) {
			return SetRecognitionMode(handle, recogMode);
		}
		
		
		public int setCandidateSize(int candidateSize) {
			return SetCandidateSize(handle, candidateSize);
		}
		
		
		public long getHandle() {
			return handle;
		}
		
		
		@Override
		protected void finalize() throws Throwable {
			// Frees the native setting object when the wrapper is garbage-collected.
			DestroySettingObject(handle);
			super.finalize();
		}
		
		
		public int addLanguage(int langId, int dataTypes) {
			return AddLanguage(handle, langId, dataTypes);
		}
		
		
		public int clearLanguages() {
			return ClearLanguage(handle);
		}
		
		
		public int getLanguageSize() {
			return GetLanguageSize(handle);
		}
		
		
		public int setUserCharSet(char[] charSet) {
			return SetUserCharSet(handle, charSet);
		}
	}
	

	
	/**
	 * Find Library path
	 * 
	 * Uses libdhwr.so from the local folder when it exists there,
	 * otherwise the one in the system folder.
	 * 
	 * @param Lib_Dhwr_version
	 * @param Local_Lib_Dir
	 * @return Library Path, or null when neither folder has the library
	 */
	private String findLibraryPath(String Lib_Dhwr_version, String Local_Lib_Dir) {
		// Local_Lib_Dir must end with a separator, because the file name is appended directly:
		// "dir/" gives "dir/libdhwr.so".
		File Sys_Dhwr = new File(DHWRConst.SYS_LIB_DIR + DHWRConst.LIB_DHWR_NAME);
		Sys_Dhwr = (Sys_Dhwr.exists() == true) ? Sys_Dhwr : null;
		File Loc_Dhwr = new File(Local_Lib_Dir + DHWRConst.LIB_DHWR_NAME);
		Loc_Dhwr = (Loc_Dhwr.exists() == true) ? Loc_Dhwr : null;

		// A null return makes the constructor fall back to loading by short name.
		if(Sys_Dhwr == null && Loc_Dhwr == null){
			return null;
		}
		
		
		// The local copy wins when both exist; the system path is used only when the local file is
		// missing.
		String path = Local_Lib_Dir + DHWRConst.LIB_DHWR_NAME;
		
		if(Loc_Dhwr == null){
			path = DHWRConst.SYS_LIB_DIR + DHWRConst.LIB_DHWR_NAME;
		}
		
		return path;
	}
	
	
	/**
	 * Recognizes the ink and fills the result with the non-empty lines and blocks.
	 */
	private int recognizeInk(InkObject ink, Result result) {
		// Clears the target first, so lines from a previous call never mix in.
		result.clear();
		long resultObject = CreateResultObject();
		// The return code is kept but not checked, and the result tree is walked in every case;
		// the caller decides by the code.
		int ret = RecognizeWithContext(ink.getHandle(), resultObject);
		// Line and block handles come from the result object, and none of them is destroyed here;
		// only the result object is destroyed at the end.
		long lineSize = GetLineSize(resultObject);
		for(int lineIndex = 0; lineIndex < lineSize; lineIndex++) {
			HWR.Line line = new HWR.Line();
			long lineObject = GetLine(resultObject, lineIndex);
			int blockSize = GetBlockSize(lineObject);
			for(int blockIndex = 0; blockIndex < blockSize; blockIndex++) {
				HWR.Block block = new HWR.Block();
				long blockObject = GetBlock(lineObject, blockIndex);
				HWR.BlockInfo info = new HWR.BlockInfo();
				// The stroke array is sized by GetStrokeSize and filled by native code, so
				// stroke_count always equals its length.
				int strokeSize = GetStrokeSize(blockObject);
				info.stroke_count = strokeSize;
				info.stroke_indices = new int[strokeSize];
				GetStrokeIndices(blockObject, info.stroke_indices, strokeSize);
				block.info = info;
				DebugLog.printLog(DebugLog.LogLevel.DEBUG, "DHWR.java Stroke count : " + info.stroke_count);
				for(int strokeIndex = 0; strokeIndex < strokeSize; strokeIndex++) {
					DebugLog.printLog(DebugLog.LogLevel.DEBUG,
							"DHWR.java Stroke [" + strokeIndex + "] : " + info.stroke_indices[strokeIndex]);
				}
				
				int candSize = GetCandidateSize(blockObject);
				for(int candIndex = 0; candIndex < candSize; candIndex++) {
					String candidate = GetCandidate(blockObject, candIndex);
					// Hex dump of the candidate's characters for the debug log
					StringBuilder hex = new StringBuilder();
					// Each UTF-16 char is masked to 16 bits and printed in hex, with spaces
					// between: "ab" logs as "ab(0x61 0x62)".
					for(int charIndex = 0; charIndex < candidate.length(); charIndex++) {
						char ch = candidate.charAt(charIndex);
						hex.append("0x").append(Integer.toHexString(ch & 0xffff));
						if(charIndex != candidate.length() - 1)
							hex.append(" ");
					}
					String logText = candidate + "(" + hex + ")";
					DebugLog.printLog(DebugLog.LogLevel.DEBUG,
							"DHWR.java [" + lineIndex + "," + blockIndex + "," + candIndex + "]: \"" + logText + "\"");
					// Candidates keep native order, index 0 first.
					block.candidates.add(candidate);
				}
				
				// Blocks without candidates and lines without kept blocks are dropped, so indexes
				// in the Java result can differ from native line and block indexes.
				if(!block.candidates.isEmpty())
					line.add(block);
			}
			
			if(!line.isEmpty())
				result.add(line);
		}
		
		// Runs after every candidate string has been copied out of the native tree.
		DestroyResultObject(resultObject);
		return ret;
	}
	
	
	/*
	 * Server features are not supported by the local engine.
	 */
	
	@Override
	public boolean connectServer() {
		// The local engine has no server connection, so connect and disconnect always report
		// false.
		return false;
	}
	
	
	@Override
	public boolean disConnectServer() {
		return false;
	}
	
	
	@Override
	public void setOnConnectionChangedListener(OnConnectionChangedListener listener) {
		return;
	}
	
	
	/**
	 * The server-side setters below accept any value, ignore it, and return 0.
	 */
	@Override
	public int setEnginePriority(int packedEnginePriorityInfo) {
		return 0;
	}
	
	
	@Override
	public int setRecognizeTimeout(int timeout) {
		return 0;
	}
	
	
	@Override
	public int setRequestSessionTimeout(long timeout) {
		return 0;
	}
	
	
	@Override
	public int setCoordinate(int mCoordinate) {
		return 0;
	}
	
	
	
	
	/* *********************************************** */
	/*				Native Methods						*/
	/* *********************************************** */
	
	
	final native int AddLanguage(long langObject, int langId, int dataTypes);
	
	/**
	 * Native entry points from the loaded dhwr libraries; calling one when loading failed throws
	 * UnsatisfiedLinkError.
	 */
	final native boolean AddPoint(long ink, int x, int y);

	final native String AvailableLanguageList();
	
	final native int ClearLanguage(long langObject);
	
	final native int Close();
	
	final native int Create(String resPath);
	
	final native long CreateInkObject();
	
	final native long CreateResultObject();
	
	final native long CreateSettingObject();
	
	final native void DestroyInkObject(long ink);
	
	final native void DestroyResultObject(long res);
	
	final native void DestroySettingObject(long setting);
	
	final native boolean EndStroke(long ink);
	
	final native long GetBlock(long line, int blockIndex);
	
	final native int GetBlockSize(long line);
	
	final native String GetCandidate(long block, int candIndex);
	
	final native int GetCandidateSize(long block);
	
	final native int GetHDBBaseVersion(char[] version);
	
	final native int GetInkCount(long ink);
	
	final native boolean GetInkPoint(long ink, int pointIndex, Point pointOut);
	
	final native int GetLanguageSize(long langObject);
	
	final native long GetLine(long result, int lineIndex);
	
	final native int GetLineSize(long result);
	
	final native int GetParam(int id, byte[] getData);
	
	final native int GetRevision(char[] buffer);
	
	final native int GetStrokeIndices(long block, int[] StrokeIndicesOut, int StrokeIndicesSize);
	
	final native int GetStrokeSize(long block);
	
	final native void InkClear(long ink);
	
	final native int RecognizeWithContext(long ink, long res);
	
	final native int SetAttribute(long attr);
	
	final native int SetCandidateSize(long attr, int CandidateSize);
	
	final native int SetExtendExternalResourcePath(char[] path);
	
	final native int SetExternalLibraryPath(char[] path);
	
	final native int SetExternalResourcePath(char[] path);
	
	final native int SetParam(int id, byte[] setData);
	
	final native int SetRecognitionMode(long attr, int recogMode);
	
	final native int SetUseDownloadResourcePath(boolean bUseDownloadPath);
	
	final native int SetUserCharSet(long attr, char[] charSet);

	
	/* *********************************************** */
	/*						Constant					*/
	/* *********************************************** */

	private class DHWRConst {
		/**
		 * Only the libdhwr.so name is checked on disk; the other three names are loaded from the
		 * same folder.
		 */
		public static final String SYS_LIB_DIR = "/system/lib/";
		
		public static final String LIB_STLPORT_NAME = "libstlport_shared.so";
		public static final String LIB_DHWR_BASE_NAME = "libdhwr-base.so";
		public static final String LIB_DHWR_CORE_NAME = "libdhwr-core.so";
		public static final String LIB_DHWR_NAME = "libdhwr.so";
	}
}
