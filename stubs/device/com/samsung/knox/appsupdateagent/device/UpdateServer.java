/*
 * Stand-in for the update server that UpdateChecker and UpdateURLFetcher name. HTTPS on
 * 127.0.0.1:443 (stubs/hosts maps the host there) answers stubUpdateCheck.as and stubDownload.as
 * from the catalogue, and plain HTTP on a loopback port serves the APKs that it builds from the
 * catalogue and signs (aapt, jarsigner), with Range requests. A path can be told to answer an
 * error status.
 */
package com.samsung.knox.appsupdateagent.device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Runs two loopback servers that share one handler: HTTPS on port 443 answers the update check and
 * download queries as XML built from the catalogue, and plain HTTP on a free port serves APKs that
 * apk() builds with aapt and signs with jarsigner, cached by package, version and signer. failWith
 * and hold make matching requests fail or wait, and requests() lists every request seen.
 */
public class UpdateServer {
    static final String KEYS = System.getProperty("stub.keys", "target/stub-keys");
    static final char[] PASSWORD = "stubpass".toCharArray();
    private static final String FRAMEWORK_RES = System.getProperty("framework.res",
            "/usr/share/android-framework-res/framework-res.apk");

    private static UpdateServer sInstance;

    private final Map<String, Offer> mCatalogue = new HashMap<>();
    private final Map<String, int[]> mFailures = new HashMap<>();
    private final Map<String, CountDownLatch> mHolds = new HashMap<>();
    private final Map<String, File> mApks = new HashMap<>();
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<>());
    private final File mApkDir = Files.createTempDirectory("stub-apks").toFile();
    private final HttpServer mApkServer;

    /* what the server offers for one package */
    public record Offer(int versionCode, String signer, boolean wrongSignature) {
    }

    public static synchronized UpdateServer get() throws Exception {
        if (sInstance == null)
            sInstance = new UpdateServer();
        return sInstance;
    }

    private UpdateServer() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYS + "/server.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer api = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        api.setHttpsConfigurator(new HttpsConfigurator(tls));
        api.createContext("/", this::handle);
        api.start();
        mApkServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mApkServer.createContext("/", this::handle);
        mApkServer.start();
    }

    public synchronized void reset() {
        mCatalogue.clear();
        mFailures.clear();
        mRequests.clear();
        release();
    }

    public synchronized void offer(String pkg, int versionCode) {
        offer(pkg, new Offer(versionCode, "platform", false));
    }

    public synchronized void offer(String pkg, Offer offer) {
        mCatalogue.put(pkg, offer);
    }

    /* the next requests that start with this path (and query), as many as given, get the status alone */
    public synchronized void failWith(String path, int status, int times) {
        mFailures.put(path, new int[] {status, times});
    }

    /* requests that start with this path wait until release() */
    public synchronized void hold(String path) {
        mHolds.put(path, new CountDownLatch(1));
    }

    public synchronized void release() {
        for (CountDownLatch latch : mHolds.values())
            latch.countDown();
        mHolds.clear();
    }

    /* the paths and queries asked so far, with the Range header where one was sent */
    public List<String> requests() {
        return new ArrayList<>(mRequests);
    }

    public synchronized File apk(String pkg) throws Exception {
        Offer offer = mCatalogue.get(pkg);
        String name = pkg + "-" + offer.versionCode() + "-" + offer.signer();
        if (!mApks.containsKey(name)) {
            File dir = new File(mApkDir, name);
            dir.mkdirs();
            File manifest = new File(dir, "AndroidManifest.xml");
            Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                    + " package=\"" + pkg + "\" android:versionCode=\"" + offer.versionCode()
                    + "\" android:versionName=\"" + offer.versionCode() + "\"><application/></manifest>");
            File apk = new File(dir, pkg + ".apk");
            run("aapt", "package", "-f", "-M", manifest.getPath(), "-I", FRAMEWORK_RES, "-F", apk.getPath());
            run("jarsigner", "-keystore", KEYS + "/signers.p12", "-storepass", new String(PASSWORD),
                    apk.getPath(), offer.signer());
            mApks.put(name, apk);
        }
        return mApks.get(name);
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0)
            throw new IOException(String.join(" ", command) + ": " + output);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String range = exchange.getRequestHeaders().getFirst("Range");
            String request = path + (query == null ? "" : "?" + query);
            mRequests.add(request + (range == null ? "" : " Range: " + range));
            Map<String, String> params = new HashMap<>();
            if (query != null)
                for (String pair : query.split("&"))
                    params.put(pair.split("=", 2)[0], pair.contains("=") ? pair.split("=", 2)[1] : "");
            int[] failure = null;
            CountDownLatch hold = null;
            synchronized (this) {
                for (String key : new ArrayList<>(mFailures.keySet()))
                    if (request.startsWith(key) && (failure = mFailures.get(key))[1]-- <= 1)
                        mFailures.remove(key);
                for (String key : mHolds.keySet())
                    if (request.startsWith(key))
                        hold = mHolds.get(key);
            }
            if (hold != null)
                hold.await();
            if (failure != null)
                respond(exchange, failure[0], new byte[0]);
            else if (path.endsWith("/stubUpdateCheck.as"))
                respond(exchange, 200, updateCheck(params.get("appId"), params.get("versionCode")));
            else if (path.endsWith("/stubDownload.as"))
                respond(exchange, 200, download(params.get("appId")));
            else if (path.startsWith("/apk/"))
                serveApk(exchange, path.substring(5).replaceAll("\\.apk$", ""));
            else
                respond(exchange, 404, new byte[0]);
        } catch (Exception e) {
            respond(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /* resultCode 2: a newer build, 1: none newer, 0: unknown app */
    private synchronized byte[] updateCheck(String appId, String versionCode) {
        Offer offer = mCatalogue.get(appId);
        if (offer == null)
            return appInfo(appId, 0, "unknown application", "");
        boolean newer = offer.versionCode() > Long.parseLong(versionCode);
        return appInfo(appId, newer ? 2 : 1, newer ? "update available" : "no update", version(offer));
    }

    /* resultCode 1: a download is available, 0: none */
    private byte[] download(String appId) throws Exception {
        Offer offer;
        synchronized (this) {
            offer = mCatalogue.get(appId);
        }
        if (offer == null)
            return appInfo(appId, 0, "no download", "");
        File apk = apk(appId);
        StringBuilder signature = new StringBuilder(offer.wrongSignature() ? "1" : "");
        for (byte b : ShadowDevicePackageManager.certificates(apk.getPath()).get(0).getSignature())
            signature.append(b);
        return appInfo(appId, 1, "download available", version(offer)
                + "<downloadURI>http://127.0.0.1:" + mApkServer.getAddress().getPort() + "/apk/" + appId + ".apk</downloadURI>"
                + "<contentSize>" + apk.length() + "</contentSize>"
                + "<productId>" + Math.abs(appId.hashCode()) + "</productId>"
                + "<productName>" + appId + "</productName>"
                + "<signature>" + signature + "</signature>");
    }

    private static String version(Offer offer) {
        return "<versionCode>" + offer.versionCode() + "</versionCode><versionName>" + offer.versionCode() + "</versionName>";
    }

    private static byte[] appInfo(String appId, int resultCode, String resultMsg, String more) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><appInfo><appId>" + appId + "</appId><resultCode>"
                + resultCode + "</resultCode><resultMsg>" + resultMsg + "</resultMsg>" + more
                + "</appInfo></result>").getBytes(StandardCharsets.UTF_8);
    }

    private void serveApk(HttpExchange exchange, String pkg) throws Exception {
        byte[] apk = Files.readAllBytes(apk(pkg).toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null) {
            respond(exchange, 200, apk);
            return;
        }
        int from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (apk.length - 1) + "/" + apk.length);
        respond(exchange, 206, java.util.Arrays.copyOfRange(apk, from, apk.length));
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
