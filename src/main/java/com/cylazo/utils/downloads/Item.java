/*
 * Models one downloadable database entry and tracks whether its .hdb archive is present on disk.
 * Each constructor ends with refreshState, which reads the installed archive's manifest version
 * and sets the update flags. download() starts a private Downloader whose hook fetches the archive
 * into the temp directory, moves it into the download directory, notifies the ProgressListener and
 * refreshes state again. updateFrom swaps in newer catalog data on a separate thread once any
 * running download has finished.
 */
package com.cylazo.utils.downloads;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.DigestException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Item {

	private URL archive;
	private String name;
	private String digest;
	private LanguageInfo languageInfo;
	private Version version;
	private Version downloadedDBVersion;
	private Storage storage;
	private boolean updateAvailable;
	private boolean majorUpdateAvailable;
	private JSONObject metadata;
	private ProgressListener progressListener;
	private List<String> downloadedFiles = new ArrayList<String>();

	private boolean updating;

	private int retryCount = 2;
	private int maxRetries = 4;

	/**
	 * Runs on the Downloader's worker thread. Any IO or digest failure wipes the temp directory
	 * and reports onFail. An interruption wipes it and returns without a callback or a state
	 * refresh.
	 */
	private Downloader downloader = new Downloader() {
		@Override
		protected void onDownload(Download download) {
			boolean success = true;

			File tempStorageDir = getDownloadTempPath();
			try {
				downloadedFiles = download.downloadHDB(Item.this, progressListener);
				if (hasNonEmptyFiles(tempStorageDir)) {
					File targetDir = getDownloadDir();
					// The old file with the same name is deleted first, because
					// moveFileToDirectory fails when the target already exists.
					FileUtils.deleteQuietly(new File(getDownloadDir(), downloadedFiles.get(0)));
					FileUtils.moveFileToDirectory(new File(tempStorageDir, downloadedFiles.get(0)), targetDir, false);
				} else {
					// An empty download is discarded and reported as failed
					success = false;
					FileUtils.deleteQuietly(tempStorageDir);
				}
			} catch (SocketTimeoutException e) {
				success = false;
				e.printStackTrace();
				FileUtils.deleteQuietly(tempStorageDir);
			} catch (DigestException e) {
				success = false;
				e.printStackTrace();
				FileUtils.deleteQuietly(tempStorageDir);
			} catch (IOException e) {
				success = false;
				e.printStackTrace();
				FileUtils.deleteQuietly(tempStorageDir);
			} catch (InterruptedException e) {
				e.printStackTrace();
				FileUtils.deleteQuietly(tempStorageDir);
				return;
			}
			if (progressListener != null) {
				if (success) {
					progressListener.onComplete(languageInfo);
				} else {
					progressListener.onFail();
				}
			}
			refreshState();
		}
	};

	/**
	 * A missing key or a bad URL is only printed, which leaves the later fields null; refreshState
	 * still runs on whatever was parsed.
	 */
	public Item(JSONObject jobj, Storage storage) {
		this.storage = storage;
		try {
			name = jobj.getString("name");
			version = new Version(jobj.getString("version"));
			archive = new URL(jobj.getString("archive"));
			digest = jobj.getString("sha1");
			// Returns the shared entry from SupportedLanguage.languageList, so later changes to
			// its supported flag show up in this item.
			languageInfo = findLanguage(name);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		refreshState();
	}

	public Item(String name, String version, URL archive, String digest, File downloadPath, File preloadPath) {
		this.name = name;
		this.version = new Version(version);
		this.archive = archive;
		this.digest = digest;
		this.storage = new FileStorage(downloadPath, preloadPath);
		refreshState();
	}

	/**
	 * Item built without a catalog: it has no archive URL, so its file name falls back to the
	 * language code plus ".hdb".
	 */
	public Item(String name, Storage storage) {
		this.name = name;
		this.version = new Version("1");
		this.storage = storage;
		languageInfo = findLanguage(name);
		refreshState();
	}

	/**
	 * Called from ItemManager.mergeItems. Calls made while a swap is pending are dropped. The swap
	 * waits for any running download so that the paths and name that download uses do not change
	 * under it.
	 */
	void updateFrom(final Item item) {
		if (updating) return;
		updating = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (isDownloadInProgress()) downloader.blockUntilComplete();
				storage = item.storage;
				name = item.name;
				version = item.version;
				archive = item.archive;
				digest = item.digest;
				languageInfo = item.languageInfo;
				refreshState();
				updating = false;
			}
		}).start();
	}

	public void cancelDownload() {
		downloader.cancelDownload();
	}

	public synchronized void delete() {
		File path = getDownloadDir();
		String fileName = getArchiveFileName();
		if (path != null && fileName != null) {
			FileUtils.deleteQuietly(new File(path, fileName));
		}
		refreshState();
	}

	public void download(ProgressListener progressListener) {
		this.progressListener = progressListener;
		downloader.download();
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof Item) {
			Item that = (Item) other;
			// Identity is the name alone; ItemManager.mergeItems depends on this through indexOf
			// to pair a fresh catalog entry with an existing one.
			return name.equals(that.name);
		}
		return false;
	}

	public URL getArchive() {
		return archive;
	}

	public String getDigest() {
		return digest;
	}

	public String getDisplayName() {
		if (languageInfo == null) return "";
		return languageInfo.getLanguageDisplayName();
	}

	/**
	 * Each call goes through FileStorage.getDownloadTempPath, which creates the tmp folder if it
	 * is missing, so calling this method creates the folder.
	 */
	public File getDownloadTempPath() {
		if (storage == null || storage.getDownloadTempPath() == null) return null;
		return new File(storage.getDownloadTempPath().getPath());
	}

	public Version getDownloadedDBVersion() {
		return downloadedDBVersion;
	}

	public String getLangCode() {
		if (languageInfo == null) return "";
		return languageInfo.getLanguageCode();
	}

	public LanguageInfo getLanguageInfo() {
		return languageInfo;
	}

	public JSONObject getMetadata() {
		return metadata;
	}

	public String getName() {
		return name;
	}

	public Version getVersion() {
		return version;
	}

	public boolean isDownloadInProgress() {
		return downloader.isDownloadInProgress();
	}

	public synchronized boolean isDownloadable() {
		if (isDownloaded()) return false;
		return getArchive() != null;
	}

	/**
	 * Downloaded means an .hdb file in the download directory has exactly the archive file name.
	 * For an archive path "/db/en.hdb" the check looks for "en.hdb".
	 */
	public synchronized boolean isDownloaded() {
		boolean result = false;
		File ownStorageDir = getDownloadDir();
		File[] files = listHdbFiles(ownStorageDir);
		if (files == null || files.length == 0) return false;
		File zipFile = new File(getDownloadDir(), getArchiveFileName());
		for (File file : files) {
			if (file.equals(zipFile)) {
				result = true;
				break;
			}
		}
		return result;
	}

	public boolean isMajorUpdateAvailable() {
		return majorUpdateAvailable;
	}

	public boolean isPreloaded() {
		File ownStorageDir = getPreloadDir();
		File[] files = listHdbFiles(ownStorageDir);
		if (files == null || files.length == 0) return false;
		File zipFile = new File(getPreloadDir(), getArchiveFileName());
		for (File file : files) {
			if (file.equals(zipFile)) {
				return true;
			}
		}
		return false;
	}

	public boolean isSupportedLanguage() {
		if (languageInfo == null) return false;
		return languageInfo.isSupportedLanguage();
	}

	public boolean isUpdateAvailable() {
		return updateAvailable;
	}

	public void setMetadata(JSONObject metadata) {
		this.metadata = metadata;
	}

	public void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
		if (downloader != null) downloader.setProgressListener(progressListener);
	}

	private String readManifestVersion(File file) {
		String result = null;
		if (file == null)
			return result;

		StringBuilder json = new StringBuilder();
		ZipFile zip = null;
		try {
			zip = new ZipFile(file);
			ZipEntry manifestJson = zip.getEntry("manifest.json");
			if (manifestJson == null) {
				return result;
			}
			InputStream is = zip.getInputStream(manifestJson);
			int cp;
			while ((cp = is.read()) != -1) {
				json.append((char) cp);
			}

			final String sVersion = "\"Version\"";
			int posVersionKey = json.indexOf(sVersion);
			if (posVersionKey < 0) {
				return result;
			}
			posVersionKey += sVersion.length();

			String sSeparator = "\"";
			int posStartDelimiter = json.indexOf(sSeparator, posVersionKey) + sSeparator.length();
			// indexOf gives -1 when no quote follows, and adding one gives 0, which is below the
			// key position.
			if (posStartDelimiter < posVersionKey) {
				return result;
			}

			int posEndDelimiter = json.indexOf(sSeparator, posStartDelimiter);
			if (posEndDelimiter < posStartDelimiter) {
				return result;
			}

			result = json.substring(posStartDelimiter, posEndDelimiter);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(zip);
		}

		return result;
	}

	private File getDownloadDir() {
		if (storage == null || storage.getDownloadPath() == null) return null;
		return new File(storage.getDownloadPath().getPath());
	}

	private File getPreloadDir() {
		if (storage == null || storage.getPreloadPath() == null) return null;
		return new File(storage.getPreloadPath().getPath());
	}

	private boolean isMajorUpdate(Version newVersion, Version curVersion) {
		if(newVersion == null || curVersion == null) {
			return false;
		}
		
		// An installed version whose text is "-1" always counts as a major update; otherwise the
		// decision is left to Version.compareMajorUpdateTo.
		if("-1".equals(curVersion.toString())) {
			return true;
		}
		
		return newVersion.compareMajorUpdateTo(curVersion);
	}

	private String getArchiveFileName() {
		String fileName = null;
		URL archiveUrl = getArchive();
		// Without an archive URL the name comes from the language code, and is ".hdb" alone when
		// languageInfo is null.
		if (archiveUrl == null) return getLangCode() + ".hdb";
		String path = archiveUrl.getFile();
		// The name is the text after the last slash of the URL's file part; with no slash the
		// whole file part is used.
		int lastDelimiter = path.lastIndexOf("/");
		if (path.length() >= lastDelimiter + 1) {
			fileName = path.substring(lastDelimiter + 1);
		}
		return fileName;
	}

	private String getArchiveBaseName() {
		if (archive == null) return name.toLowerCase();
		String archiveName = new File(archive.getFile()).getName();
		return archiveName.split("\\.")[0].toLowerCase();
	}

	/**
	 * Returns false when the directory cannot be listed, and true when it lists without error and
	 * every entry, and every entry inside a subdirectory, has nonzero length.
	 */
	private boolean hasNonEmptyFiles(File dir) {
		File[] files = dir.listFiles();
		boolean result = files != null;
		if (result) {
			for (File file : files) {
				result &= file.length() != 0;
				if (file.isDirectory()) {
					result &= hasNonEmptyFiles(file);
				}
			}
		}
		return result;
	}

	/**
	 * As in isMajorUpdate, an installed version of "-1" always counts as older; otherwise the
	 * catalog version must compare above it.
	 */
	private boolean isNewerThan(Version newVersion, Version curVersion) {
		if("-1".equals(curVersion.toString())) {
			return true;
		}
		return newVersion.compareTo(curVersion) > 0;
	}

	private short readShort(byte[] bytes, int pos) {
		return (short) ((bytes[pos] & 0xff) | (bytes[pos + 1] & 0xff00));
	}

	private LanguageInfo findLanguage(String name) {
		for (LanguageInfo languageInfo : SupportedLanguage.languageList) {
			if (name.equals(languageInfo.getLanguageName())) { return languageInfo; }
		}
		return null;
	}

	private void refreshState() {
		final String defaultVersion = "1.0.0.0";
		boolean downloaded = isDownloaded();
		if ( (downloaded ==false) && 
			 (isPreloaded()  ==false)    ) {
			downloadedDBVersion  = new Version(defaultVersion);
			updateAvailable      = false;
			majorUpdateAvailable = false;
		} else {
			String versionText = null; 
			if (downloaded) {
				File file = new File(getDownloadDir(), getArchiveFileName());
				versionText = readManifestVersion(file);
			} else {
				File file = new File(getPreloadDir(), getArchiveFileName());
				versionText = readManifestVersion(file);
			}
			
			if(versionText != null && versionText.length() > 0) {
				// do nothing
			} else {
				versionText = defaultVersion;
			}
			downloadedDBVersion  = new Version(versionText);
			// The catalog version is compared with the installed one; the major flag is evaluated
			// only when a plain update exists.
			updateAvailable      = isNewerThan(version, downloadedDBVersion);
			if (updateAvailable) {
				majorUpdateAvailable = isMajorUpdate(version, downloadedDBVersion);
			} else {
				majorUpdateAvailable = false;
			}
		}
	}

	private File[] listHdbFiles(File ownStorageDir) {
		File[] files = null;
		if (ownStorageDir == null) return null;
		// listFiles gives null for a directory that cannot be listed; callers treat null and empty
		// alike as nothing present.
		files = ownStorageDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return dir.isDirectory() && name.endsWith(".hdb");
			}
		});
		return files;
	}

}
