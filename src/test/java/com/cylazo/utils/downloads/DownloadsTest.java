/*
 * Tests of the language item list and of archive downloads against a local download server that
 * serves two small zip archives from a temporary folder for the whole class. Item lists go through
 * the ItemManager singleton, which saves config.json in its folder and reads it back on the next
 * getInstance. Single archives go through Item.download, whose callbacks run on another thread and
 * are awaited with latches, and HttpDownload is also exercised on its own.
 */
package com.cylazo.utils.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.DownloadServer;

/** The language list and archive downloads, from the download server stand-in. */
public class DownloadsTest {
    /**
     * Shared by all tests: created once in startServer and stopped once after the last test.
     */
    private static DownloadServer server;
    private static File archives;
    private static String archiveUrl;
    /**
     * SHA-1 of the served en_US archive, which the items built below are given as their expected
     * digest.
     */
    private static String archiveSha1;

    @BeforeClass
    public static void startServer() throws Exception {
        archives = Files.createTempDirectory("archives").toFile();
        writeArchive(new File(archives, "en_US.hdb"), "1.0.0.1");
        writeArchive(new File(archives, "zh_CN.hdb"), "1.0.0.1");
        server = new DownloadServer(archives, 443);
        archiveUrl = "https://hdb.example:443/files/en_US.hdb";
        archiveSha1 = DownloadServer.sha1(new File(archives, "en_US.hdb"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** A language data archive: a zip holding manifest.json with its version. */
    public static void writeArchive(File file, String version) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            // The manifest holds only the version, which getDownloadedDBVersion reads back after a
            // download.
            zip.write(("{\"Version\": \"" + version + "\"}").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
    }

    /**
     * Linear search by language code, returning null when the list lacks it, as for an excluded
     * language.
     */
    private static Item find(List<Item> items, String code) {
        for (Item item : items) {
            if (code.equals(item.getLangCode())) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void itemListIsDownloadedSavedAndReadBackOnTheNextStart() throws Exception {
        File db = Files.createTempDirectory("db").toFile();
        ItemManager manager = ItemManager.getInstance(db, null, "1.0.0.0");
        // Codes are split on ";", so zh_CN is left out of the list even though the server holds
        // it.
        manager.setNotSupportLanguageList("zh_CN;zh_HK;zh_TW", ";");
        final List<String> events = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        // The callback arrives on another thread; the latch lets the test wait up to 10 seconds
        // and then check that exactly one of onComplete and onFail ran.
        manager.downloadItemList(new CompleteListener() {
            @Override public void onComplete() { events.add("complete"); done.countDown(); }
            @Override public void onFail() { events.add("fail"); done.countDown(); }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("[complete]", events.toString());
        assertTrue(new File(db, "config.json").isFile());
        assertEquals(null, find(manager.getItemList(), "zh_CN"));
        Item english = find(manager.getItemList(), "en_US");
        // The archive URL may be set after onComplete, so it is polled for up to 100 rounds of 20
        // ms, about 2 seconds.
        for (int i = 0; i < 100 && english.getArchive() == null; i++) {
            Thread.sleep(20);
        }
        assertEquals(archiveUrl, String.valueOf(english.getArchive()));

        // Clearing the private static instance by reflection makes getInstance build a new
        // manager, which must read the saved config.json back: one item, en_US, with the same
        // archive URL.
        Field instance = ItemManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ItemManager restarted = ItemManager.getInstance(db, null, "1.0.0.0");
        assertEquals(1, restarted.getItemList().size());
        assertEquals(archiveUrl, String.valueOf(restarted.getItemList().get(0).getArchive()));
    }

    private Item item(File db, String version, String sha1) throws Exception {
        JSONObject json = new JSONObject();
        json.put("name", "English (United States)");
        json.put("version", version);
        json.put("archive", archiveUrl);
        json.put("sha1", sha1);
        // Builds an item straight from JSON with the given version and digest, stored under db.
        return new Item(json, new FileStorage(db, null));
    }

    private String download(Item item, final List<Integer> progress) throws Exception {
        // A one-slot array lets the anonymous listener hand back its outcome: the language code on
        // success or "fail".
        final String[] outcome = {null};
        final CountDownLatch done = new CountDownLatch(1);
        item.download(new ProgressListener() {
            @Override public void onComplete(LanguageInfo languageInfo) { outcome[0] = languageInfo.getLanguageCode(); done.countDown(); }
            @Override public void onFail() { outcome[0] = "fail"; done.countDown(); }
            @Override public void onProgress(int value, int max) { progress.add(value); }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // The listener may run before the in-progress flag clears, so the helper waits up to 2
        // seconds more for it before returning.
        for (int i = 0; i < 100 && item.isDownloadInProgress(); i++) {
            Thread.sleep(20);
        }
        return outcome[0];
    }

    @Test
    public void archiveDownloadLandsInTheFolderAndReportsItsVersion() throws Exception {
        File db = Files.createTempDirectory("db").toFile();
        Item item = item(db, "2.0.0.0", archiveSha1.toUpperCase());
        assertTrue(item.isDownloadable());
        List<Integer> progress = new ArrayList<>();

        assertEquals("en_US", download(item, progress));
        assertFalse(progress.isEmpty());
        // The last progress value must equal the archive's size in bytes.
        assertEquals((int) new File(archives, "en_US.hdb").length(), (int) progress.get(progress.size() - 1));
        assertTrue(new File(db, "en_US.hdb").isFile());
        assertTrue(item.isDownloaded());
        assertEquals("1.0.0.1", item.getDownloadedDBVersion().toString());
        assertTrue(item.isUpdateAvailable());
        assertTrue(item.isMajorUpdateAvailable());

        // delete removes the file, and with nothing downloaded no update is offered.
        item.delete();
        assertFalse(item.isDownloaded());
        assertFalse(new File(db, "en_US.hdb").exists());
        assertFalse(item.isUpdateAvailable());
    }

    @Test
    public void oneDownloadFetchesTwiceAndAnErrorStatusFailsAtOnce() throws Exception {
        HttpDownload download = new HttpDownload();
        URL list = new URL("https://hdb.example/b2c/diopen-script/1.0.0.0/config.json");
        // The same HttpDownload instance serves two downloads in a row.
        assertTrue(download.download(list).contains("en_US.hdb"));
        assertTrue(download.download(list).contains("en_US.hdb"));
        long start = System.currentTimeMillis();
        try {
            // A file the server does not hold must raise an IOException that is not a
            // SocketTimeoutException, in under 2 seconds.
            download.download(new URL("https://hdb.example/files/pl_PL.hdb"));
            fail();
        } catch (SocketTimeoutException e) {
            fail("a 404 is not a timeout");
        } catch (IOException e) {
            assertTrue(System.currentTimeMillis() - start < 2000);
        }
    }

    @Test
    public void readingADownloadedArchiveVersionLeavesNoFileOpen() throws Exception {
        File db = Files.createTempDirectory("db").toFile();
        File archive = new File(db, "en_US.hdb");
        Files.copy(new File(archives, "en_US.hdb").toPath(), archive.toPath());
        assertEquals("1.0.0.1", item(db, "1.0.0.1", archiveSha1).getDownloadedDBVersion().toString());
        // On Linux each entry under /proc/self/fd links to what an open descriptor refers to; none
        // may point at the archive once its version has been read.
        File[] fds = new File("/proc/self/fd").listFiles();
        for (File fd : fds) {
            try {
                assertFalse(Files.readSymbolicLink(fd.toPath()).equals(archive.toPath()));
            } catch (IOException gone) {
                // closed while listing
            }
        }
    }

    @Test
    public void wrongDigestFailsAndLeavesNothing() throws Exception {
        File db = Files.createTempDirectory("db").toFile();
        // A digest that does not match the served archive.
        Item item = item(db, "1.0.0.1", "0000000000000000000000000000000000000000");
        assertEquals("fail", download(item, new ArrayList<Integer>()));
        assertFalse(item.isDownloaded());
        assertFalse(new File(db, "en_US.hdb").exists());
        File tmp = new File(db, "tmp");
        // A tmp folder may remain afterwards, but only if it is empty.
        assertTrue(!tmp.exists() || tmp.list().length == 0);
    }
}
