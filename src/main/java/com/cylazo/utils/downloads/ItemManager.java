/*
 * Keeps the process-wide sorted list of Items. At construction the list is loaded from a cached
 * config.json in the storage directory, or built from SupportedLanguage.languageList when the
 * cache is missing or unreadable. downloadItemList fetches a fresh catalog on a Downloader thread,
 * merges it into the list and caches the raw JSON for later reloads. mergeItems is the single
 * synchronized point where the list changes, and it keeps the list sorted by display name.
 */
package com.cylazo.utils.downloads;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.StringTokenizer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ItemManager {
	private static final String BASE_URL = "https://hdb.example/";
	private static final String CHANNEL = "b2c";
	private static final String PRODUCT = "diopen-script";
	/**
	 * Created on the first getInstance call; later calls return that instance and ignore their
	 * arguments.
	 */
	private static ItemManager instance;

	private File storageDir = null;
	private File preloadDir = null;
	private ArrayList<Item> items = null;
	private CompleteListener completeListener = null;
	private final String configFileName = "config.json";
	private String itemListVersion = "1.0.0.0";

	/**
	 * Fetches the catalog, builds Items that share one FileStorage, and keeps only supported
	 * languages. Any failure before the merge reports onFail and leaves both the list and the
	 * cache unchanged. Interruption returns with no callback.
	 */
	private Downloader downloader = new Downloader() {
		
		@Override
		protected void onDownload(Download download) {
			try {
				FileStorage storage = new FileStorage(storageDir, preloadDir);
				String listJson = download.download(new URL(buildItemListUrl()));
				JSONTokener jParser = new JSONTokener(listJson);
				JSONArray jLangList = (JSONArray)jParser.nextValue();
				ArrayList<Item> newItems = new ArrayList<Item>();
				for (int i = 0; i < jLangList.length(); i++) {
					JSONObject jobj = jLangList.getJSONObject(i);
					Item item = new Item(jobj, storage);
					if (item.isSupportedLanguage()) {
						newItems.add(item);
					}
				}
				mergeItems(newItems);
				// saveConfig only prints write errors, so onComplete still fires when the cache
				// could not be written.
				saveConfig(listJson);

			} catch (SocketTimeoutException e) {
				if (completeListener != null) {
					completeListener.onFail();
				}
				e.printStackTrace();
				return;
			} catch (IOException e) {
				if (completeListener != null) {
					completeListener.onFail();
				}
				e.printStackTrace();
				return;
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			} catch (JSONException e) {
				if (completeListener != null) {
					completeListener.onFail();
				}
				e.printStackTrace();
				return;
			} catch (Exception e) {
				if (completeListener != null) {
					completeListener.onFail();
				}
				e.printStackTrace();
				return;
			}

			if (completeListener != null) {
				completeListener.onComplete();
			}
		}
	};

	/**
	 * The comparator field is already set here, because field initializers run before the
	 * constructor body, so the sort inside reloadItems can use it.
	 */
	private ItemManager(File storageDir, String preloadDir, String itemListVersion) {
		this.itemListVersion = itemListVersion;
		this.storageDir = storageDir;
		this.items = new ArrayList<Item>();
		if (preloadDir != null && preloadDir.length() > 0) {
			this.preloadDir = new File(preloadDir);
		}
		reloadItems();
	}
	
	public static ItemManager getInstance(File storageDir, String preloadDir, String itemListVersion) {
		if (instance == null) {
			instance = new ItemManager(storageDir, preloadDir, itemListVersion);
		}
		return instance;
	}

	public void downloadItemList(CompleteListener completeListener) {
		this.completeListener = completeListener;
		downloader.download();
	}

	/**
	 * Builds a new list on each call, so callers may change the result without touching the
	 * manager.
	 */
	public synchronized ArrayList<Item> getDownloadingItemList() {
		ArrayList<Item> itemList = new ArrayList<Item>();
		for (Item item : items) {
			if (item.isDownloadInProgress()) {
				itemList.add(item);
			}
		}
		return itemList;
	}

	public synchronized ArrayList<Item> getItemList() {
		return new ArrayList<Item>(items);
	}

	/**
	 * Marks the matching entries of the shared SupportedLanguage.languageList as unsupported.
	 * Items hold those same LanguageInfo objects, so the loop below sees the change. For "de,fr"
	 * with delimiter "," both codes are disabled.
	 */
	public void setNotSupportLanguageList(String langCodes, String delimiter) {
		if (langCodes == null || "".equals(langCodes)) {
			return;
		}

		StringTokenizer strTokens = new StringTokenizer(langCodes, delimiter);
		while (strTokens.hasMoreElements()) {
			String token = strTokens.nextToken();
			for (LanguageInfo lang : SupportedLanguage.languageList) {
				if (token.equals(lang.getLanguageCode())) {
					lang.setSupportedLanguage(false);
				}
			}
		}

		synchronized (this) {
			// Walking backwards keeps the remaining indices valid while entries are removed.
			for (int i = items.size() - 1; i >= 0; i--) {
				if (!items.get(i).isSupportedLanguage()) {
					items.remove(i);
				}
			}
		}
		// The reload filters by the new flags, so dropped languages are not added back.
		reloadItems();
	}
	
	/**
	 * Rebuilds the candidate list from disk and merges it in. Items already present are only
	 * updated, never removed.
	 */
	private void reloadItems() {
		File config = null;
		if (storageDir != null) {
			config = new File(storageDir, configFileName);
		}

		// If config.json does not exist or cannot be read, items come from the supported language list.

		ArrayList<Item> itemList = new ArrayList<Item>();
		boolean loaded = false;
		if (config != null && config.exists()) {
			try {
				String configString = FileUtils.readFileToString(config);
				JSONTokener jParser = new JSONTokener(configString);
				JSONArray jLangList = (JSONArray)jParser.nextValue();
				for (int i = 0; i < jLangList.length(); i++) {
					JSONObject jobj = jLangList.getJSONObject(i);
					Item item = new Item(jobj, new FileStorage(storageDir, preloadDir));
					if (item.isSupportedLanguage()) {
						itemList.add(item);
					}
				}
				loaded = true;
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		if (!loaded) {
			// Drops items that were parsed before a mid-file error, so the fallback list is not
			// mixed with part of the cache.
			itemList.clear();
			for (LanguageInfo lang : SupportedLanguage.languageList) {
				Item item = new Item(lang.getLanguageName(), new FileStorage(storageDir, preloadDir));
				if(item.isSupportedLanguage()) {
					itemList.add(item);
				}
			}
		}
		mergeItems(itemList);
	}
	
	private String buildItemListUrl() {
		String relativePath = new StringBuilder(PRODUCT)
				.append("/").append(itemListVersion).append("/").append(configFileName).toString();
		return BASE_URL + CHANNEL + "/" + relativePath;
	}
	
	private void saveConfig(String listJson) {
		File output = new File(storageDir, configFileName);
		FileOutputStream fos = null;
		try {
			fos = FileUtils.openOutputStream(output);
			IOUtils.write(listJson, fos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(fos);
		}
	}

	/**
	 * The first merge copies everything in. Later merges pair entries by name, hand matches to
	 * Item.updateFrom, which runs on its own thread, and append names not seen before.
	 */
	synchronized private void mergeItems(ArrayList<Item> newItems) {
		if (items == null) items = new ArrayList<Item>();
		if (items.size() <= 0) {
			items.addAll(newItems);
		} else {
			ArrayList<Item> itemsToAdd = new ArrayList<Item>();
			for (Item newItem : newItems) {
				int oldIdx = items.indexOf(newItem);
				if (oldIdx < 0) {
					itemsToAdd.add(newItem);
				} else {
					Item oldItem = items.get(oldIdx);
					oldItem.updateFrom(newItem);
				}
			}
			if (itemsToAdd.size() > 0) {
				items.addAll(itemsToAdd);
			}
		}
        // Sorting happens on every merge. An updated item's display name may change only after its
        // updateFrom thread has run.
        Collections.sort(items, comparator);
		// Empties the list the caller passed in, so callers must not reuse it afterwards.
		newItems.clear();
	}

	/**
	 * Orders items by display name, ignoring case; items without a LanguageInfo have an empty
	 * display name and sort first.
	 */
	private final Comparator<Item> comparator = new Comparator<Item>() {
		public int compareItems(Item item1, Item item2) {
			return item1.getDisplayName().compareToIgnoreCase(item2.getDisplayName());		
		}
		
		@Override
		public int compare(Item object1, Item object2) {
			return compareItems(object1, object2);
		}
	};
}
