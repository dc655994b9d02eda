// Stand-in for the cloud services' servers (Drive v2 API, OneDrive and Dropbox content hosts):
// serves local folders over HTTP, and Dropbox share pages over HTTPS, on 127.0.0.1.
package com.ixterel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    public static final String FOLDER_MIME = "application/vnd.google-apps.folder";
    private static HttpServer http;
    private static HttpsServer https;

    /** Starts both servers once (port 0: any free port; HTTPS takes the next free one) and points the app at them. */
    public static synchronized void start(int port) throws IOException {
        if (http != null) return;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/drive/v2/files", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException { driveApi(ex); }
        });
        http.createContext("/file/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException { fileBytes(ex, false); }
        });
        http.createContext("/thumb/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException { fileBytes(ex, true); }
        });
        http.start();
        try {
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        } catch (Exception e) {
            throw new IOException("HTTPS setup failed: " + e.getMessage(), e);
        }
        https.createContext("/s/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException { sharePage(ex); }
        });
        https.start();
        setDefault("stub.drive.url", httpUrl());
        setDefault("stub.dropbox.url", httpUrl() + "file/dropbox/");
    }

    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            https.stop(0);
            http = null;
            https = null;
        }
    }

    private static void setDefault(String key, String value) {
        if (System.getProperty(key) == null) System.setProperty(key, value);
    }

    public static String httpUrl() {
        ensureStarted();
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public static String httpsUrl() {
        ensureStarted();
        return "https://127.0.0.1:" + https.getAddress().getPort() + "/";
    }

    private static void ensureStarted() {
        try {
            start(Integer.getInteger("stub.port", 0));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The folder standing for one account: system property stub.<service>.dir, default java.io.tmpdir/stub-<service>. */
    public static File root(String service) {
        File dir = new File(System.getProperty("stub." + service + ".dir",
                new File(System.getProperty("java.io.tmpdir"), "stub-" + service).getPath()));
        dir.mkdirs();
        return dir;
    }

    /** Ids and keys are the url-safe base64 of the path relative to the account folder ("" for the root). */
    public static String encode(String relPath) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(relPath.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String id) {
        return new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
    }

    /** Resolves a path under the account folder; null when it leaves the folder or does not exist. */
    public static File resolve(String service, String relPath) {
        File root = root(service);
        File f = new File(root, relPath);
        try {
            String canon = f.getCanonicalPath();
            String base = root.getCanonicalPath();
            if (!(canon.equals(base) || canon.startsWith(base + File.separator)) || !f.exists()) return null;
        } catch (IOException e) {
            return null;
        }
        return f;
    }

    public static String relative(String service, File f) {
        String base = root(service).getAbsolutePath();
        String path = f.getAbsolutePath();
        return path.length() <= base.length() ? "" : path.substring(base.length() + 1).replace(File.separatorChar, '/');
    }

    public static File[] children(File dir) {
        File[] list = dir.listFiles();
        if (list == null) return new File[0];
        java.util.Arrays.sort(list);
        return list;
    }

    public static long totalSize(File f) {
        if (!f.isDirectory()) return f.length();
        long total = 0;
        for (File c : children(f)) total += totalSize(c);
        return total;
    }

    /** Copies the file to out, reporting (done, total) after each block when listener is given. */
    public static long copy(File f, OutputStream out, Progress listener) throws IOException {
        long total = f.length(), done = 0;
        byte[] buf = new byte[8192];
        try (InputStream in = new FileInputStream(f)) {
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                done += n;
                if (listener != null) listener.onProgress(done, total);
            }
        }
        out.flush();
        return done;
    }

    public interface Progress {
        void onProgress(long done, long total);
    }

    /** Writes the picture scaled down to fit maxW x maxH as JPEG; returns the bytes written, or -1 if it is no picture. */
    public static long thumbnail(File f, int maxW, int maxH, OutputStream out) throws IOException {
        BufferedImage src = f.isFile() ? ImageIO.read(f) : null;
        if (src == null) return -1;
        double scale = Math.min(1.0, Math.min((double) maxW / src.getWidth(), (double) maxH / src.getHeight()));
        int w = Math.max(1, (int) Math.round(src.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(src.getHeight() * scale));
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, java.awt.Color.WHITE, null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(dst, "jpg", bytes);
        bytes.writeTo(out);
        out.flush();
        return bytes.size();
    }

    public static String mimeType(File f) {
        if (f.isDirectory()) return FOLDER_MIME;
        String type = java.net.URLConnection.guessContentTypeFromName(f.getName());
        return type == null ? "application/octet-stream" : type;
    }

    private static String query(HttpExchange ex, String key) {
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return null;
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key))
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
        ex.close();
    }

    /** /file/<service>/<id>[/<name>] and /thumb/<service>/<id>?size=N: a file's bytes or a JPEG scaled from it. */
    private static void fileBytes(HttpExchange ex, boolean thumb) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        File f = parts.length >= 4 ? resolve(parts[2], decode(parts[3])) : null;
        if (f == null || f.isDirectory()) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        if (thumb) {
            String size = query(ex, "size");
            int max = size == null ? 220 : Integer.parseInt(size);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (thumbnail(f, max, max, bytes) < 0) {
                send(ex, 404, "text/plain", new byte[0]);
            } else {
                send(ex, 200, "image/jpeg", bytes.toByteArray());
            }
            return;
        }
        ex.getResponseHeaders().set("Content-Type", mimeType(f));
        ex.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
        try (OutputStream out = ex.getResponseBody()) {
            copy(f, out, null);
        }
        ex.close();
    }

    /** https /s/<key>/<name>: the page a Dropbox share link opens, naming the file's link in its text. */
    private static void sharePage(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getRawPath().split("/");
        if (parts.length < 4 || resolve("dropbox", decode(parts[2])) == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        // The page holds only one anchor naming the dl=1 link. The real Dropbox share page is a
        // full web page.
        String page = "<html><body>\n<a href=\"https://www.dropbox.com/s/" + parts[2] + "/" + parts[3]
                + "?dl=1\">Download</a>\n</body></html>\n";
        send(ex, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
    }

    /** Drive v2: GET files?q='<id>' in parents, GET files/<id>. */
    private static void driveApi(HttpExchange ex) throws IOException {
        // Any value starting with "Bearer " is accepted, whereas the real Drive API rejects tokens
        // it did not issue or that have expired. The HTTP method is never checked, so POST, PUT or
        // DELETE get the same read-only answer as GET.
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) {
            send(ex, 401, "application/json", "{\"error\":{\"code\":401,\"message\":\"Login Required\"}}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String path = ex.getRequestURI().getPath().substring("/drive/v2/files".length());
        StringBuilder json = new StringBuilder();
        if (path.isEmpty() || path.equals("/")) {
            // Without q this lists the children of the account folder. Drive v2 files.list without
            // q lists all files the user can see instead.
            String q = query(ex, "q");
            String parent = "root";
            // Only the text between the first two single quotes of q is taken, as a parent id. Any
            // other query terms are ignored, unlike Drive, which applies the whole query.
            if (q != null && q.indexOf('\'') >= 0) parent = q.substring(q.indexOf('\'') + 1, q.indexOf('\'', q.indexOf('\'') + 1));
            File dir = resolve("drive", parent.equals("root") ? "" : decode(parent));
            if (dir == null || !dir.isDirectory()) {
                send(ex, 404, "application/json", "{\"error\":{\"code\":404,\"message\":\"File not found\"}}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            json.append("{\"kind\":\"drive#fileList\",\"items\":[");
            String sep = "";
            for (File c : children(dir)) {
                if (c.isHidden()) continue;
                json.append(sep);
                driveFile(json, c);
                sep = ",";
            }
            json.append("]}");
        } else {
            String id = path.substring(1);
            File f = resolve("drive", id.equals("root") ? "" : decode(id));
            if (f == null) {
                send(ex, 404, "application/json", "{\"error\":{\"code\":404,\"message\":\"File not found\"}}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            driveFile(json, f);
        }
        send(ex, 200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void driveFile(StringBuilder json, File f) {
        String rel = relative("drive", f);
        // Ids here are the url-safe base64 of the path under the account folder, so renaming or
        // moving a local file changes its id. Drive ids stay the same across such changes.
        String id = rel.isEmpty() ? "root" : encode(rel);
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        json.append("{\"kind\":\"drive#file\",\"id\":\"").append(id)
                .append("\",\"title\":\"").append(jsonText(f.getName()))
                .append("\",\"mimeType\":\"").append(mimeType(f))
                .append("\",\"modifiedDate\":\"").append(date.format(new Date(f.lastModified()))).append("\"");
        if (f.isFile()) {
            json.append(",\"fileSize\":\"").append(f.length()).append("\"")
                    .append(",\"downloadUrl\":\"").append(httpUrl()).append("file/drive/").append(id).append("?alt=media&e=download\"");
            if (mimeType(f).startsWith("image/"))
                json.append(",\"thumbnailLink\":\"").append(httpUrl()).append("thumb/drive/").append(id).append("?size=220\"");
        }
        json.append("}");
    }

    private static String jsonText(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.toString();
    }

    /**
     * Key store of the HTTPS server: system property stub.keystore (PKCS12, password stub.keystore.password,
     * default "changeit"); made with keytool for 127.0.0.1 when the file is missing. Clients trust it through
     * javax.net.ssl.trustStore=<that file> (type PKCS12, same password).
     */
    public static File keyStoreFile() throws IOException, InterruptedException {
        File ks = new File(System.getProperty("stub.keystore",
                new File(System.getProperty("java.io.tmpdir"), "stub-tls.p12").getPath()));
        if (!ks.exists()) {
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost",
                    "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", password(), "-keypass", password())
                    .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
        }
        return ks;
    }

    private static String password() {
        return System.getProperty("stub.keystore.password", "changeit");
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile())) {
            ks.load(in, password().toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password().toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("drive " + System.getProperty("stub.drive.url") + " dropbox " + System.getProperty("stub.dropbox.url")
                + " share " + httpsUrl());
    }
}
