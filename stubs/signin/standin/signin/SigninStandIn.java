/*
 * Stand-in for the sign-in service (a test helper, not the service itself). An HTTPS server on 127.0.0.1:443
 * that answers what the sign-on client and the web clients ask: the sign-in page's redirect with a code, the
 * code-for-token exchange, the account info, the web API base URL and, under that URL, a web API that names the
 * token's account. Tests point the code's host names here with the hosts file, and trust its certificate, that
 * build/signin-standin.sh makes (system properties standin.signin.keystore, javax.net.ssl.trustStore).
 */
package standin.signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SigninStandIn {

    /** code -> {client id, account, redirect URI}; a code is good once and for its client. */
    private final Map<String, String[]> codes = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>(), refreshTokens = new HashMap<>(), idTokens = new HashMap<>();
    /** How many base URLs were asked for. */
    public final AtomicInteger baseUrlRequests = new AtomicInteger();
    private final HttpsServer server;

    private SigninStandIn(HttpsServer server) {
        this.server = server;
    }

    /** Starts on 127.0.0.1:443, waiting up to two minutes while another build's stand-in holds the port. */
    public static SigninStandIn start() throws Exception {
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("standin.signin.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        for (int attempt = 0; ; attempt++) {
            try (Socket probe = new Socket()) {
                // a listener of another family can hold the port without making bind fail
                probe.connect(new InetSocketAddress("127.0.0.1", 443), 500);
                throw new BindException("port 443 in use");
            } catch (BindException e) {
                if (attempt >= 240) throw e;
                Thread.sleep(500);
                continue;
            } catch (IOException free) {
                // nothing listens
            }
            try {
                HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                SigninStandIn standIn = new SigninStandIn(https);
                https.createContext("/", standIn::handle);
                https.start();
                return standIn;
            } catch (BindException e) {
                if (attempt >= 240) throw e;
                Thread.sleep(500);
            }
        }
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized String accountOf(String accessToken) {
        return accessTokens.get(accessToken);
    }

    /** The account of a code not yet used. */
    public synchronized String accountOfCode(String code) {
        String[] grant = codes.get(code);
        return grant == null ? null : grant[1];
    }

    public synchronized String idTokenOf(String accessToken) {
        return idTokens.get(accessToken);
    }

    /** The account id of an account name. */
    public static String accountId(String account) {
        CRC32 crc = new CRC32();
        crc.update(account.getBytes(StandardCharsets.UTF_8));
        return Long.toString(crc.getValue());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        String bearer = header(ex, "Authorization", "Bearer ");
        if (path.equals("/oauth/authorize")) {
            // The page signs in the account the user names (login_hint), else "player"; a bearer token
            // stands for a signed-in page.
            String account = bearer != null ? accessTokens.get(bearer) : query.getOrDefault("login_hint", "player");
            String client = query.get("client_id"), redirect = query.get("redirect_uri");
            if (account == null || client == null || redirect == null) {
                send(ex, 400, "{\"error\":\"invalid_request\",\"error_description\":\"bad request\",\"error_code\":4097}");
                return;
            }
            String code = UUID.randomUUID().toString();
            codes.put(code, new String[] {client, account, redirect});
            ex.getResponseHeaders().add("Location", redirect + "?code=" + code);
            send(ex, 302, "");
        } else if (path.equals("/oauth/token")) {
            Map<String, String> body = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String basic = header(ex, "Authorization", "Basic ");
            // Only the client id before the colon is used, and the client secret is ignored. An
            // OAuth 2.0 token endpoint authenticates a confidential client with that secret.
            String client = basic == null ? "" : new String(Base64.getDecoder().decode(basic), StandardCharsets.UTF_8).split(":")[0];
            String account = null;
            if ("authorization_code".equals(body.get("grant_type"))) {
                String[] grant = codes.remove(String.valueOf(body.get("code")));
                if (grant != null && grant[0].equals(client) && grant[2].equals(body.get("redirect_uri"))) account = grant[1];
            } else if ("refresh_token".equals(body.get("grant_type"))) {
                account = refreshTokens.remove(String.valueOf(body.get("refresh_token")));
            }
            if (account == null) {
                send(ex, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"unknown or used grant\",\"error_code\":4098}");
                return;
            }
            // The id token is a random UUID, not a signed JWT as OpenID Connect requires. The
            // response says expires_in 3600, but nothing in this stub ever expires an access
            // token.
            String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString(), id = UUID.randomUUID().toString();
            accessTokens.put(access, account);
            refreshTokens.put(refresh, account);
            idTokens.put(access, id);
            send(ex, 200, "{\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh + "\",\"id_token\":\"" + id
                    + "\",\"token_type\":\"bearer\",\"expires_in\":3600,\"user_id\":\"" + accountId(account) + "\"}");
        } else if (path.endsWith("/users/me/info")) {
            String account = accessTokens.get(String.valueOf(header(ex, "X-NP-ACCESS-TOKEN", "")));
            if (account == null) {
                send(ex, 401, "{\"error\":{\"code\":\"2105\",\"message\":\"invalid access token\"}}");
                return;
            }
            send(ex, 200, "{\"accountId\":\"" + accountId(account) + "\",\"mAccountId\":\"m" + accountId(account) + "\",\"onlineId\":\""
                    + account + "\",\"region\":\"us\",\"language\":\"en\",\"ps4Available\":true}");
        } else if (path.contains("/baseUrls/") || path.startsWith("/api/")) {
            String account = accessTokens.get(String.valueOf(bearer));
            if (account == null) {
                send(ex, 401, "{\"error\":{\"code\":\"2105\",\"message\":\"invalid access token\"}}");
            } else if (path.startsWith("/api/")) {
                send(ex, 200, "{\"onlineId\":\"" + account + "\"}");
            } else {
                baseUrlRequests.incrementAndGet();
                String service = path.substring(path.lastIndexOf('/') + 1);
                send(ex, 200, "{\"url\":\"https://" + ex.getRequestHeaders().getFirst("Host") + "/api/" + service + "/\"}");
            }
        } else {
            send(ex, 404, "{\"error\":{\"code\":\"404\",\"message\":\"not found\"}}");
        }
    }

    private static String header(HttpExchange ex, String name, String prefix) {
        String value = ex.getRequestHeaders().getFirst(name);
        return value != null && value.startsWith(prefix) ? value.substring(prefix.length()) : null;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
