package com.cylazo.utils.downloads;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.DigestException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.CountingInputStream;

/**
 * HTTP (and local file) implementation of {@link Download}. A watchdog thread
 * cancels transfers that make no progress for a while.
 */

public class HttpDownload implements Download {
    private static final int BUFFER_SIZE = 4096;
    private volatile ProgressListener listener;
    private URLConnection connection;
    private Thread watchdog;
    private long lastActivity;
    private boolean interrupted = false;

    /**
     * @param source - the URL to download
     * @return String - The downloaded file as a string
     * @throws IOException
     * @throws InterruptedException
     */
    @Override
    public String download(URL source) throws IOException, InterruptedException {
        startWatchdog();
        StringWriter writer = new StringWriter();
        InputStream is = null;
        try {
            // Setup the connection
            connection = source.openConnection();
            // Connecting and each single read wait at most 3 seconds, and the watchdog's 10-second
            // limit covers the transfer as a whole.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            ((HttpURLConnection) connection).setInstanceFollowRedirects(true);
            is = openStream(connection, 3000);
            if (is == null) throw new SocketTimeoutException();
            copyReader(new InputStreamReader(is), writer);
        } catch (SocketTimeoutException st) {
            throw new SocketTimeoutException();
        } catch (RuntimeException re) {
            // This covers runtime failures, such as the cast to HttpURLConnection failing for a
            // URL that is not HTTP.
            throw new IOException();
        } catch (IOException io) {
            throw new IOException();
        } finally {
            // Stop the watchdog thread
            stopWatchdog();
            IOUtils.closeQuietly(writer);
            IOUtils.closeQuietly(is);
            disconnect();
            // Thread.interrupted() also clears the flag. An exception thrown from this finally
            // replaces whatever the try block threw or returned.
            if (Thread.interrupted()) throw new InterruptedException();
        }
        return writer.toString();
    }

    /**
     * Downloads the item's archive as a single file into the item's temporary
     * download path and checks it against the item's SHA-1 digest.
     *
     * @param item - Item to download
     * @param listener - receives the download progress
     * @return List of the downloaded file names, without ".config"
     */
    @Override
    public List<String> downloadHDB(Item item, ProgressListener listener)
            throws IOException, InterruptedException, DigestException {
        startWatchdog();
        this.listener = listener;
        List<String> newFileList = new ArrayList<String>();
        BufferedInputStream source = null;
        CountingInputStream cis = null;
        DigestInputStream dis = null;
        ProgressReporter reporter;
        try {
            int length;
            // Setup the connection
            if (item.getArchive().getProtocol().contentEquals("file")) {
                // File URLs have no connection, so disconnect() does nothing for them, and a stall
                // only sets the cancel flag.
                connection = null;
                source = new BufferedInputStream(item.getArchive().openStream());
                // The file size is cast to int and is used only as the progress total.
                length = (int) new File(item.getArchive().getPath()).length();
            }
            else {
                connection = item.getArchive().openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                ((HttpURLConnection) connection).setInstanceFollowRedirects(true);
                InputStream stream = openStream(connection, 5000);
                if (stream == null) throw new SocketTimeoutException();
                source = new BufferedInputStream(stream);
                // This is -1 when the server sends no length, and it goes to the listener
                // unchanged as the total.
                length = connection.getContentLength();
            }
            // use digest stream so we compute the SHA1 hash as we stream, avoids reading in all the data at once
            cis = new CountingInputStream(source);
            // SHA-1 must be available; without it the download does not proceed.
            dis = new DigestInputStream(cis, MessageDigest.getInstance("SHA-1"));
            reporter = new ProgressReporter(listener, length, cis);

            // Obtain the filename from the path so we have somewhere to write it
            String path = item.getArchive().getFile();
            // getFile() keeps any query string, so "/a/b.hdb?v=2" gives "b.hdb?v=2" as the file
            // name.
            String fileName = path.substring(path.lastIndexOf("/") + 1);
            FileOutputStream fos = null;
            BufferedOutputStream bos = null;
            File file = new File(item.getDownloadTempPath(), fileName);
            // Add the name of this file to the HDB list
            if (!fileName.equals(".config")) {
                newFileList.add(fileName);
            }
            fos = FileUtils.openOutputStream(file);
            bos = new BufferedOutputStream(fos, BUFFER_SIZE);
            try {
                copyStream(dis, bos, reporter);
            } finally {
                IOUtils.closeQuietly(bos);
                IOUtils.closeQuietly(fos);
            }
            // make sure we downloaded what we expected so less corruption issues 
            String dgst = computeDigest(dis);
            // toHex gives lowercase, so the expected digest is lowercased before comparing.
            // DigestException is not an IOException, so it passes the catches below and reaches
            // the caller unchanged.
            if (!dgst.equals(item.getDigest().toLowerCase())) {
                throw new DigestException("Mismatching checksums: " + dgst + ", " + item.getDigest() + ", " + cis.getCount());
            }
        } catch (SocketTimeoutException st) {
            // A timeout also sets the cancel flag, which nothing in this class clears.
            interrupt();
            throw new SocketTimeoutException();
        } catch (InterruptedException i) {
            throw new InterruptedException();
        } catch (IOException io) {
            throw new IOException();
        } catch (NoSuchAlgorithmException nsa) {
            Checks.Assert.fail();
        } finally {
            // Stop the watchdog thread
            stopWatchdog();
            try {
                IOUtils.closeQuietly(dis);
                IOUtils.closeQuietly(cis);
                IOUtils.closeQuietly(source);
                disconnect();
            } catch (NullPointerException ne) {
                ne.printStackTrace();
            }
            if (Thread.interrupted()) throw new InterruptedException();
        }
        return newFileList;
    }

    /**
     * Downloads the given URL into a file.
     *
     * @param source - URL to download
     * @param dest - file to write to
     * @throws IOException
     * @throws InterruptedException
     */
    @Override
    public void downloadToFile(URL source, File dest) throws IOException, InterruptedException
    {
        startWatchdog();
        FileOutputStream fos = null;
        InputStream is = null;
        try {
            connection = source.openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            ((HttpURLConnection) connection).setInstanceFollowRedirects(true);
            is = openStream(connection, 3000);
            if (is == null) throw new SocketTimeoutException();
            fos = new FileOutputStream(dest);
            copyStream(is, fos, null);
        } catch (SocketTimeoutException st) {
            throw new SocketTimeoutException();
        } catch (RuntimeException re) {
            throw new IOException("Download interrupted or timed out");
        } catch (IOException io) {
            throw new IOException();
        } finally {
            // Stop the watchdog thread
            stopWatchdog();
            IOUtils.closeQuietly(fos);
            IOUtils.closeQuietly(is);
            disconnect();
            if (Thread.interrupted()) throw new InterruptedException();
        }
    }

    /**
     * Downloads the item's zip archive, extracts its entries into the item's
     * temporary download path and checks the archive against the item's SHA-1
     * digest.
     *
     * @param item - Item to download
     * @param listener - receives the download progress
     * @return list of file paths that were extracted, without ".config"
     */
    @Override
    public List<String> downloadZip(Item item, ProgressListener listener)
            throws IOException, InterruptedException, DigestException {
        startWatchdog();
        this.listener = listener;
        List<String> newFileList = new ArrayList<String>();
        BufferedInputStream source = null;
        CountingInputStream cis = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos;
        DigestInputStream dis = null;
        ZipInputStream zis = null;
        ProgressReporter reporter;
        try {
            int length;
            if (item.getArchive().getProtocol().contentEquals("file")) {
                connection = null;
                source = new BufferedInputStream(item.getArchive().openStream());
                length = (int) new File(item.getArchive().getPath()).length();
            }
            else {
                // Setup the connection
                connection = item.getArchive().openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                ((HttpURLConnection) connection).setInstanceFollowRedirects(true);
                InputStream stream = openStream(connection, 5000);
                if (stream == null) throw new SocketTimeoutException();
                source = new BufferedInputStream(stream);
                length = connection.getContentLength();
            }
            // use digest stream so we compute the SHA1 hash as we stream, avoids reading in all the data at once
            cis = new CountingInputStream(source);
            dis = new DigestInputStream(cis, MessageDigest.getInstance("SHA-1"));

            zis = new ZipInputStream(dis);
            reporter = new ProgressReporter(listener, length, cis);
            File targetDir = new File(item.getDownloadTempPath(), "").getCanonicalFile();
            ZipEntry zipentry;
            while ((zipentry = zis.getNextEntry()) != null) {
                try {
                    String name = zipentry.getName();
                    File file = new File(item.getDownloadTempPath(), name);
                    // reject entries that would end up outside the target directory
                    String entryPath = file.getCanonicalPath();
                    // Comparing against the directory path plus a separator keeps a sibling such
                    // as "/tmp/dl2" from passing as inside "/tmp/dl". An entry "../dl2/x" resolves
                    // outside and is rejected before anything is written.
                    if (!entryPath.equals(targetDir.getPath())
                            && !entryPath.startsWith(targetDir.getPath() + File.separator)) {
                        throw new IOException("Zip entry outside of target directory: " + name);
                    }
                    if (zipentry.isDirectory()) {
                        // mkdir creates only the last level, while files get their parent
                        // directories from FileUtils.openOutputStream. Directory entries are not
                        // added to the list.
                        file.mkdir();
                        zis.closeEntry();
                        continue;
                    }
                    // Add the name of this file to the file list
                    if (!name.equals(".config")) {
                        // Names are listed as they appear in the archive, relative to the temp
                        // path. Only an entry named exactly ".config" is left out.
                        newFileList.add(name);
                    }
                    fos = FileUtils.openOutputStream(file);
                    bos = new BufferedOutputStream(fos, BUFFER_SIZE);
                    try {
                        copyStream(zis, bos, reporter);
                    } finally {
                        IOUtils.closeQuietly(bos);
                        IOUtils.closeQuietly(fos);
                    }
                } catch (Throwable t) {
                    // close the current entry before passing the failure on
                    zis.closeEntry();
                    throw t;
                }
                zis.closeEntry();
            }
            // make sure we downloaded what we expected so less corruption issues 
            String dgst = computeDigest(dis);
            if (!dgst.equals(item.getDigest().toLowerCase())) {
                throw new DigestException("Mismatching checksums: " + dgst + ", " + item.getDigest() + ", " + cis.getCount());
            }
        } catch (SocketTimeoutException st) {
            interrupt();
            throw new SocketTimeoutException();
        } catch (IOException io) {
            throw new IOException();
        } catch (NoSuchAlgorithmException ae) {
            Checks.Assert.fail();
        } finally {
            // Stop the watchdog thread
            stopWatchdog();
            try {
                IOUtils.closeQuietly(zis);
                IOUtils.closeQuietly(dis);
                IOUtils.closeQuietly(cis);
                IOUtils.closeQuietly(source);
                disconnect();
            } catch (NullPointerException ne) {
                ne.printStackTrace();
            }
            if (Thread.interrupted()) throw new InterruptedException();
        }
        return newFileList;
    }


    /**
     * Cancel the download
     */
    @Override
    public void interrupt() {
        // This only sets the flag that isInterrupted() reports. The flag never goes back to false
        // for this object.
        interrupted = true;
    }

    @Override
    public boolean isInterrupted() {
        return interrupted;
    }

    /**
     * Sets the progress listener
     *
     * @param listener ProgressListener of the download progress
     */
    public void setProgressListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the stream to its end and returns the hex SHA-1 of everything that passed through it,
     * including bytes consumed earlier by readers stacked on top of it.
     */
    private String computeDigest(DigestInputStream dis) throws IOException {
        byte[] bytes = new byte[BUFFER_SIZE];
        // just read from the digest stream until done, it computes the digest 
        int bytesRead = dis.read(bytes);
        while (bytesRead != -1) {
            bytesRead = dis.read(bytes);
        }
        return toHex(dis.getMessageDigest().digest());
    }

    private void startWatchdog() {
        lastActivity = System.currentTimeMillis();
        Checks.Assert.isTrue(watchdog == null);
        watchdog = new Thread(new Runnable() {
            @Override
            public synchronized void run() {
                try {
                    while (true) {
                        wait(5000);
                        // The check runs every 5 seconds, so a transfer that stops moving is cut
                        // off after 10 to 15 seconds. interrupt() here is this download's own
                        // cancel flag, and disconnect() makes a blocked read on the HTTP
                        // connection fail.
                        if (System.currentTimeMillis() >= lastActivity  + 10000) {
                            interrupt();
                            disconnect();
                        }
                    }
                } catch (InterruptedException i) {
                    return;
                }
            }
        });
        watchdog.start();
    }

    private void stopWatchdog() {
        // Wakes the watchdog out of wait(), and the resulting InterruptedException ends its loop.
        watchdog.interrupt();
        watchdog = null;
    }

    /**
     * For %x, Formatter adds 256 to a negative byte, so each byte gives exactly two lowercase
     * digits. For example, {0x0a, (byte)0xff} gives "0aff", and a SHA-1 digest gives 40
     * characters.
     */
    private String toHex(byte[] bytes) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        for (byte b : bytes)
            pw.format("%02x", b);
        return sw.toString();
    }

    private void disconnect() {
        if (connection != null) {
            Checks.Assert.isTrue(connection instanceof HttpURLConnection);
            ((HttpURLConnection) connection).disconnect();
        }
    }

    /*
    * Reports the number of bytes read so far to the progress listener, at most
    * every 50 ms.
    * */

    private class ProgressReporter
    {
        //------------------------------------------------------------------------------
        ProgressReporter(ProgressListener listener, int total, CountingInputStream stats)
        {
            this.listener = listener;
            this.total = total;
            this.stats = stats;
            lastReport = 0;
        }

        //------------------------------------------------------------------------------
        void reportProgress()
        {
            // lastReport starts at 0, so the first call always reports. Later calls are skipped
            // until more than 50 ms have passed.
            if (System.currentTimeMillis() - lastReport > 50) {
                // This calls the download's current listener, not the one stored here, so
                // setProgressListener takes effect during a transfer.
                HttpDownload.this.listener.onProgress(stats.getCount(), total);
                lastReport = System.currentTimeMillis();
            }
        }

        //------------------------------------------------------------------------------
        private ProgressListener listener;
        private int total;
        private CountingInputStream stats;
        private long lastReport;
    }

    private void copyStream(InputStream in, OutputStream out, ProgressReporter reporter)
            throws IOException, InterruptedException
    {
        byte[] bytes = new byte[BUFFER_SIZE];
        int bytesRead = in.read(bytes);
        // A read of 0 or -1 ends the copy.
        while (bytesRead > 0) {
            // The interrupt flag is checked once per chunk, so cancelling through Thread.interrupt
            // stops the copy between chunks.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            if (bytesRead > 0) {
                // Each chunk that arrives moves lastActivity forward, which keeps the watchdog
                // from disconnecting.
                lastActivity = System.currentTimeMillis();
                out.write(bytes, 0, bytesRead);
                if (reporter != null) reporter.reportProgress();
                bytesRead = in.read(bytes);
            } else {
                Thread.sleep(1000);
            }
        }
        // Flushes buffered output so nothing is left in the buffer before the callers close the
        // streams.
        if (out instanceof BufferedOutputStream)
            out.flush();
    }

    private void copyReader(Reader in, Writer out)
            throws IOException, InterruptedException
    {
        char[] chars = new char[BUFFER_SIZE];
        int bytesRead = in.read(chars);
        while (bytesRead != -1) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            if (bytesRead > 0) {
                lastActivity = System.currentTimeMillis();
                out.write(chars, 0, bytesRead);
            } else {
                Thread.sleep(1000);
            }
            bytesRead = in.read(chars);
        }
    }

    /**
     * Monitor method for opening a url stream.  This will kick off the getinputStream in the
     * thread so the caller is not blocked.  This is being done to keep the watchdog from
     * being triggered to soon but still deal with long connect times.
     *
     * @param connection The connection we want to open
     * @param timeout    The amount of time to wait before we stop opening the connection
     * @return The InputStream we will read from
     * @see java.net.URLConnection.getInputStream() The URLConnection that is opening the input stream
     */
    private InputStream openStream(URLConnection connection, int timeout) throws IOException
    {
        if (connection == null) return null;
        // A non-positive timeout falls back to 3 seconds.
        if (timeout <= 0) timeout = 3000; // give us some default time
        CountDownLatch signal = new CountDownLatch(1);
        ConnectionOpener opener = new ConnectionOpener(connection, signal);
        opener.start();
        try {
            // Returns null on timeout, and callers turn null into SocketTimeoutException. A failed
            // open throws its own error. If the caller is interrupted it also gets null, with its
            // interrupt flag set again.
            if (signal.await(timeout, TimeUnit.MILLISECONDS)) {
                if (opener.error != null) throw opener.error;
                return opener.getStream();
            }
            else {
                return null;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private static class ConnectionOpener extends Thread
    {
        InputStream stream = null;
        IOException error = null;
        URLConnection connection;
        CountDownLatch latch;

        public ConnectionOpener(URLConnection connection, CountDownLatch latch)
        {
            this.connection = connection;
            this.latch = latch;
        }

        public InputStream getStream()
        { return stream; }

        @Override
        public void interrupt()
        {
            super.interrupt();
            // After an interrupt, getStream() returns null.
            stream = null;
        }

        @Override
        public void run()
        {
            if (connection != null) {
                try {
                    stream = connection.getInputStream();
                    // The latch is counted down only after stream or error is set, so the waiting
                    // caller sees them without further locking.
                } catch (IOException ioe) {
                    error = ioe;
                }
                latch.countDown();
            }
        }
    }
}
