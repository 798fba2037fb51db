// Stands in for the console's HTTPS services the app calls (the DangerZone points service, the
// malware filter and the locator; servers, not had): one small HTTPS server on 127.0.0.1 (port from
// the console setting http.port, any free port without it), started by the console
// stand-in when its settings say http.standins=true, with a certificate made for it on the spot
// (JDK keytool) that the native stand-in hands the app to pin. DangerZone answers the points in
// the console setting dangerzone.points (ssid|bssid|latitude|longitude|open|sightings, comma-separated;
// sightings: THREAT_TYPE/count/yyyy-MM-ddTHH:mm:ss, ;-separated, answered as the point's groupDetails);
// the filter answers as unknown every app whose MD5 is not in filter.known; the locator answers
// the e-mail domain posted to it from locator.domains (domain|tenantId|acceptor|authType|basePath|clientId,
// comma-separated), 404 for a domain not listed. Under a locator basePath it is the sign-in server
// (OpenID, Ping): the discovery document, authorization (the browser's signed-in user gets a code
// for a listed client and a redirect URI on signin.redirects), token (the code within
// signin.code.seconds, PKCE checked) and introspection; its tokens are JWTs HMAC-signed with a key
// made per run, which the console verifies (signedFor).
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
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManagerFactory;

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
            server.createContext("/", LocalServices::signIn);
            HttpsURLConnection.setDefaultSSLSocketFactory(trusting(ks.getCertificate("console")));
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

    /**
     * A device trusts a public sign-in server's certificate through the CAs in its trust store; the
     * host JVM's store doesn't hold the stand-in's, so connections made with the platform default
     * (AppAuth's, a browser's) trust it here.
     */
    private static javax.net.ssl.SSLSocketFactory trusting(Certificate cert) throws Exception {
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("standin", cert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        return ssl.getSocketFactory();
    }

    private static final byte[] KEY = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
    /** Codes issued: code to base|clientId|redirectUri|challenge|method|user|issued millis. */
    private static final Map<String, String[]> codes = new ConcurrentHashMap<>();

    /** The sign-in server of a locator entry whose basePath the request's path starts with. */
    private static void signIn(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String[] client = null;
        for (String entry : Console.setting("locator.domains", "").split("\\s*,\\s*")) {
            String[] f = entry.split("\\|");
            String base = f.length == 6 ? java.net.URI.create(f[4]).getPath() : null;
            if (base != null && path.startsWith(base + "/")) client = new String[]{base, f[5]};
        }
        if (client == null) {
            reply(ex, 404, "{}");
            return;
        }
        String base = url(ex, client[0]);
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        q.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String op = path.substring(client[0].length());
        try {
            if (op.equals("/.well-known/openid-configuration")) {
                reply(ex, 200, new JSONObject().put("issuer", base).put("authorization_endpoint", base + "/authorize")
                        .put("token_endpoint", base + "/token").put("jwks_uri", base + "/keys")
                        .put("response_types_supported", new JSONArray().put("code"))
                        .put("subject_types_supported", new JSONArray().put("public"))
                        .put("id_token_signing_alg_values_supported", new JSONArray().put("HS256")).toString());
            } else if (op.equals("/authorize") || op.equals("/as/authorization.oauth2")) {
                String redirect = q.getOrDefault("redirect_uri", "");
                if (!client[1].equals(q.get("client_id")) || !Console.listed("signin.redirects", redirect)
                        || q.getOrDefault("username", "").isEmpty()) {
                    reply(ex, 400, "{\"error\":\"invalid_request\"}");
                    return;
                }
                String code = UUID.randomUUID().toString();
                codes.put(code, new String[]{base, client[1], redirect, q.getOrDefault("code_challenge", ""),
                        q.getOrDefault("code_challenge_method", "plain"), q.get("username"), String.valueOf(System.currentTimeMillis())});
                ex.getResponseHeaders().set("Location", redirect + "?code=" + code
                        + (q.containsKey("state") ? "&state=" + java.net.URLEncoder.encode(q.get("state"), "UTF-8") : ""));
                ex.sendResponseHeaders(302, -1);
                ex.close();
            } else if (op.equals("/token") || op.equals("/as/token.oauth2")) {
                String[] c = codes.remove(q.getOrDefault("code", ""));
                long age = c == null ? Long.MAX_VALUE : System.currentTimeMillis() - Long.parseLong(c[6]);
                if (c == null || age > 1000 * Long.parseLong(Console.setting("signin.code.seconds", "60"))
                        || !c[0].equals(base) || !c[1].equals(q.get("client_id")) || !c[2].equals(q.get("redirect_uri"))
                        || !c[3].equals("S256".equals(c[4]) ? s256(q.getOrDefault("code_verifier", "")) : q.get("code_verifier"))) {
                    reply(ex, 400, "{\"error\":\"invalid_grant\"}");
                    return;
                }
                JSONObject claims = new JSONObject().put("iss", base).put("aud", c[1]).put("sub", c[5]).put("email", c[5])
                        .put("exp", System.currentTimeMillis() / 1000 + 3600);
                reply(ex, 200, new JSONObject().put("access_token", jwt(claims)).put("id_token", jwt(claims))
                        .put("refresh_token", UUID.randomUUID().toString()).put("token_type", "Bearer").put("expires_in", 3600).toString());
            } else if (op.equals("/as/introspect.oauth2")) {
                JSONObject claims = claims(q.getOrDefault("token", ""));
                reply(ex, 200, (claims == null ? new JSONObject().put("active", false)
                        : new JSONObject().put("active", true).put("username", claims.getString("email")).put("exp", claims.getLong("exp"))).toString());
            } else {
                reply(ex, 404, "{}");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Whether the JWT is one this sign-in server issued, unexpired, for this e-mail. */
    static boolean signedFor(String token, String email) {
        JSONObject claims = claims(token == null ? "" : token);
        return claims != null && claims.optString("email").equals(email);
    }

    private static JSONObject claims(String token) {
        String[] p = token.split("\\.");
        try {
            if (p.length != 3 || !p[2].equals(hmac(p[0] + "." + p[1]))) return null;
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(p[1]), StandardCharsets.UTF_8));
            return claims.getLong("exp") > System.currentTimeMillis() / 1000 ? claims : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String jwt(JSONObject claims) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String body = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        return body + "." + hmac(body);
    }

    private static String hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String s256(String verifier) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new java.util.HashMap<>();
        if (text == null) return values;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(java.net.URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String url(HttpExchange ex, String path) {
        return "https://127.0.0.1:" + ex.getLocalAddress().getPort() + path;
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
