// Stands in for the console's HTTPS services the app calls (the DangerZone points service, the
// malware filter and the locator; servers, not had): one small HTTPS server on 127.0.0.1 (port from
// the console setting http.port, any free port without it), started by the console
// stand-in when its settings say http.standins=true, with a certificate made for it on the spot
// (JDK keytool) that the native stand-in hands the app to pin. DangerZone answers the points in
// the console setting dangerzone.points (ssid|bssid|latitude|longitude|open|sightings, comma-separated;
// sightings: THREAT_TYPE/count/yyyy-MM-ddTHH:mm:ss, ;-separated, answered as the point's groupDetails);
// the filter answers as unknown every app whose MD5 is not in filter.known; the locator answers
// the e-mail domain posted to it from locator.domains (domain|tenantId|acceptor|authType|basePath|clientId,
// comma-separated), 404 for a domain not listed.
package com.prinevia.standin;

import com.prinevia.zips.zcloud.ZipsZcloud;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class LocalServices {

    private static LocalServices running;
    private final HttpsServer server;
    private final Certificate certificate;

    private LocalServices(HttpsServer server, Certificate certificate) {
        this.server = server;
        this.certificate = certificate;
    }

    static synchronized LocalServices start() {
        if (running != null) return running;
        try {
            char[] pass = "standin".toCharArray();
            File store = File.createTempFile("console", ".p12");
            store.delete();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "console", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                    "-ext", "san=ip:127.0.0.1", "-validity", "30", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", "standin", "-keypass", "standin")
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                    Integer.parseInt(Console.setting("http.port", "0"))), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/dangerzone/", LocalServices::dangerZone);
            server.createContext("/filter", LocalServices::filter);
            server.createContext("/locator", LocalServices::locator);
            server.start();
            running = new LocalServices(server, ks.getCertificate("console"));
            return running;
        } catch (Exception e) {
            throw new IllegalStateException("local services", e);
        }
    }

    static synchronized void stop() {
        if (running != null) running.server.stop(0);
        running = null;
    }

    String url(String path) {
        return "https://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    String certificatePem() {
        try {
            return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(certificate.getEncoded())
                    + "\n-----END CERTIFICATE-----\n";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Base64 SHA-256 of the certificate's public key, the pin form the app compares. */
    String publicKeyPin() {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(certificate.getPublicKey().getEncoded()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** grid/, near/ and current/ all answer the dangerous points, each with its sightings; current/ only the one asked for by bssid (in any case). */
    private static void dangerZone(HttpExchange ex) throws IOException {
        if (!authorised(ex)) return;
        String query = ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery();
        JSONArray points = new JSONArray();
        try {
            for (String entry : Console.setting("dangerzone.points", "").split("\\s*,\\s*")) {
                String[] f = entry.split("\\|");
                if (f.length != 5 && f.length != 6) continue;
                if (ex.getRequestURI().getPath().endsWith("/current/") && !("&" + query + "&").toUpperCase().contains("&BSSID=" + f[1].toUpperCase() + "&")) continue;
                JSONArray sightings = new JSONArray();
                for (String sighting : f.length == 6 ? f[5].split(";") : new String[0]) {
                    String[] g = sighting.split("/");
                    sightings.put(new JSONObject().put("threat", g[0]).put("threatId", ZipsZcloud.threat_type.valueOf(g[0]).getNumber())
                            .put("count", Integer.parseInt(g[1])).put("time", g[2]));
                }
                points.put(new JSONObject().put("ssid", f[0]).put("bssid", f[1]).put("id", f[1])
                        .put("gpsLatitude", Double.parseDouble(f[2])).put("gpsLongitude", Double.parseDouble(f[3]))
                        .put("isOpen", Boolean.parseBoolean(f[4])).put("status", true).put("capabilities", "")
                        .put("groupDetails", sightings));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        reply(ex, 200, points.toString());
    }

    private static void filter(HttpExchange ex) throws IOException {
        if (!authorised(ex)) return;
        JSONArray unknown = new JSONArray();
        try {
            JSONArray apps = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("applications");
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                if (!Console.listed("filter.known", app.optString("md5_hash"))) unknown.put(app.getString("package"));
            }
            reply(ex, 200, new JSONObject().put("unknown", unknown).toString());
        } catch (JSONException e) {
            reply(ex, 400, "{}");
        }
    }

    /** Before any login: the body is the e-mail domain, the answer the tenant and sign-in it belongs to. */
    private static void locator(HttpExchange ex) throws IOException {
        String domain = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        try {
            for (String entry : Console.setting("locator.domains", "").split("\\s*,\\s*")) {
                String[] f = entry.split("\\|");
                if (f.length != 6 || !f[0].equalsIgnoreCase(domain)) continue;
                reply(ex, 200, new JSONObject().put("emailDomain", f[0]).put("tenantId", f[1]).put("acceptor", f[2])
                        .put("authMethods", new JSONArray().put(new JSONObject().put("authType", f[3]).put("name", f[3])
                                .put("id", f[3]).put("basePath", f[4]).put("clientId", f[5]))).toString());
                return;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        reply(ex, 404, "{}");
    }

    /** Only a device with a session token the console issued is served. */
    private static boolean authorised(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Token ") && Console.issuedToken(auth.substring(6))) return true;
        reply(ex, 401, "{}");
        return false;
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
