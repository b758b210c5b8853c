/*
 * The constructor loads the key from the trust store named by system properties, binds and sends
 * every path to handle. The list is rebuilt from the folder on each request, sorted by file name,
 * and leaves out archives whose code matches no supported language. Each address carries the port
 * actually bound, so port 0 also works, and an archive whose manifest.json lacks a Version field
 * is listed as 1.0.0.0.
 */
package standin;

import com.cylazo.utils.downloads.LanguageInfo;
import com.cylazo.utils.downloads.SupportedLanguage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the language data server (https://hdb.example/), on the JDK's HttpsServer. Given a
 * folder of <code>.hdb archives it serves /b2c/diopen-script/<version>/config.json, built from
 * them (the name from SupportedLanguage by code, the version from the archive's manifest.json, the
 * SHA-1 of the archive, the archive's address on this server), and /files/<code>.hdb; anything
 * else gets 404. The app's base address stays; a run resolves hdb.example to this machine with
 * -Djdk.net.hosts.file, and the key store named by -Djavax.net.ssl.trustStore (the build makes
 * target/standin-tls.p12 for hdb.example) is both the stand-in's key and what the run trusts.
 * Run: java standin.DownloadServer <folder> [port] (default 443, loopback).
 */
public class DownloadServer {
    private static final Pattern LIST = Pattern.compile("/b2c/diopen-script/[^/]+/config\\.json");
    private static final Pattern FILE = Pattern.compile("/files/([A-Za-z_]+\\.hdb)");
    private static final Pattern VERSION = Pattern.compile("\"Version\"\\s*:\\s*\"([^\"]*)\"");

    private final File folder;
    private final HttpsServer server;

    public DownloadServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The key of hdb.example, from the key store that the run trusts. */
    private static SSLContext tls() throws IOException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher file = FILE.matcher(path);
        byte[] body = null;
        if (LIST.matcher(path).matches()) {
            body = itemList().getBytes(StandardCharsets.UTF_8);
        } else if (file.matches() && new File(folder, file.group(1)).isFile()) {
            body = Files.readAllBytes(new File(folder, file.group(1)).toPath());
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private String itemList() throws IOException {
        StringBuilder json = new StringBuilder("[");
        File[] archives = folder.listFiles((dir, name) -> name.endsWith(".hdb"));
        if (archives == null) {
            archives = new File[0];
        }
        Arrays.sort(archives);
        for (File archive : archives) {
            String code = archive.getName().substring(0, archive.getName().length() - 4);
            String name = null;
            for (LanguageInfo language : SupportedLanguage.languageList) {
                if (language.getLanguageCode().equals(code)) {
                    name = language.getLanguageName();
                }
            }
            if (name == null) {
                continue;
            }
            if (json.length() > 1) {
                json.append(',');
            }
            json.append("{\"name\":\"").append(name)
                .append("\",\"version\":\"").append(manifestVersion(archive))
                .append("\",\"archive\":\"https://hdb.example:").append(getPort()).append("/files/").append(archive.getName())
                .append("\",\"sha1\":\"").append(sha1(archive)).append("\"}");
        }
        return json.append(']').toString();
    }

    static String manifestVersion(File archive) throws IOException {
        try (ZipFile zip = new ZipFile(archive)) {
            ZipEntry entry = zip.getEntry("manifest.json");
            if (entry != null) {
                try (InputStream in = zip.getInputStream(entry)) {
                    Matcher version = VERSION.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    if (version.find()) {
                        return version.group(1);
                    }
                }
            }
        }
        return "1.0.0.0";
    }

    public static String sha1(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        DownloadServer server = new DownloadServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 443);
        System.out.println("download server stand-in on 127.0.0.1:" + server.getPort());
    }
}
