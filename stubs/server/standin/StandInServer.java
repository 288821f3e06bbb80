package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the two servers the app talks to, which can't be had here. It runs on this machine
 * only, and the app reaches it unchanged through a hosts file (stubs/hosts) that points the
 * servers' host names at 127.0.0.1:
 * <ul>
 * <li>the app maker's server: device registration, bug reports and feedback over HTTPS on port
 * 443 only, as they carry the session token; the About page and the ad page over HTTP on port 80
 * as well;</li>
 * <li>the post pages, HTTPS on port 443: /p/CODE/?__a=1 answers the post's JSON, built from the
 * media files in the folder CODE under the posts folder (one file: a single image or video post;
 * several: a sidecar), and /media/CODE/FILE serves those files. An unknown code gets 404.</li>
 * </ul>
 * Its certificate, for all three host names, is made with the JDK's keytool on the first start, in
 * the key store named by the system property standin.keystore (password "standin"); clients take
 * that file as trust store.
 * Start it, as root for the two ports: java stubs/server/standin/StandInServer.java [posts folder]
 */
public class StandInServer {
    static final String APP_PATH = "/Apps/Android/GooglePlay/InstantSaver/";
    static final String PASSWORD = "standin";
    static final String POST_HOST = "www.instagram.com";

    private final Path posts;
    /** Device id to session token, in the order the devices registered. */
    private final Map<String, String> tokens = new LinkedHashMap<>();
    /** Each report or feedback text with its kind: {actionType, actValue}. */
    private final List<String[]> reports = new ArrayList<>();
    private HttpServer http;
    private HttpsServer https;

    public StandInServer(Path posts) {
        this.posts = posts;
    }

    public static void main(String[] args) throws Exception {
        new StandInServer(Paths.get(args.length > 0 ? args[0] : "stubs/server/posts")).start();
        System.out.println("Stand-in serving on 127.0.0.1, HTTP port 80 and HTTPS port 443");
    }

    public void start() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        http.createContext("/", this::appServer);
        http.setExecutor(Executors.newCachedThreadPool());
        https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", exchange -> {
            if (POST_HOST.equals(exchange.getRequestHeaders().getFirst("Host"))) {
                postPages(exchange);
            } else {
                appServer(exchange);
            }
        });
        https.setExecutor(Executors.newCachedThreadPool());
        http.start();
        https.start();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    public synchronized List<String[]> reports() {
        return new ArrayList<>(reports);
    }

    private synchronized String appAnswer(String path, Map<String, String> params, String host, boolean secure) {
        if (path.equals(APP_PATH + "app_device_registration.php") && secure) {
            String device = params.get("deviceID");
            if (device == null || device.isEmpty() || device.equals("null")) {
                return "{\"error\":true,\"error_msg\":\"No device id was sent\"}";
            }
            String token = tokens.get(device);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(device, token);
            }
            int userId = new ArrayList<>(tokens.keySet()).indexOf(device) + 1;
            return "{\"error\":false,\"userid\":\"" + userId + "\",\"user\":{\"sessionIdToken\":\"" + token
                    + "\",\"add_N_Url\":\"http://" + host + APP_PATH + "about_app.php\",\"splashTag\":\"StandIn\"}}";
        }
        if (path.equals(APP_PATH + "report_a_bug_issue_app.php") && secure) {
            String kind = params.get("actionType");
            if (!tokens.containsValue(params.get("sessionToken"))) {
                return "UnknownSession";
            }
            String word = "repRBP".equals(kind) ? "SuccessfullyReported"
                    : "repoSF".equals(kind) ? "SuccessfullyRepoSF" : null;
            if (word == null) {
                return "UnknownAction";
            }
            reports.add(new String[]{kind, params.get("actValue")});
            System.out.println("stand-in got " + kind + ": " + params.get("actValue"));
            return word;
        }
        if (path.equals(APP_PATH + "about_app.php")) {
            return "<html><body><h1>Instant Saver</h1><p>Saves the images and videos of copied post links.</p></body></html>";
        }
        if (path.equals(APP_PATH + "app_web_view_ad_url.php")) {
            return "<html><body><h1>Instant Saver</h1><p>Your ad here.</p></body></html>";
        }
        return null;
    }

    private void appServer(HttpExchange exchange) throws IOException {
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        params.putAll(form(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        String path = exchange.getRequestURI().getPath();
        String answer = appAnswer(path, params, exchange.getRequestHeaders().getFirst("Host"),
                exchange instanceof HttpsExchange);
        String type = path.endsWith("registration.php") ? "application/json" : "text/html";
        reply(exchange, answer == null ? null : answer.getBytes(StandardCharsets.UTF_8), type);
    }

    private void postPages(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        File[] media = parts.length >= 3 ? new File(posts.toFile(), parts[2]).listFiles() : null;
        if (media == null || media.length == 0) {
            reply(exchange, null, null);
        } else if (parts.length == 3 && parts[1].equals("p")) {
            Arrays.sort(media);
            String base = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/media/" + parts[2] + "/";
            reply(exchange, postJson(parts[2], base, media).getBytes(StandardCharsets.UTF_8), "application/json");
        } else if (parts.length == 4 && parts[1].equals("media") && new File(media[0].getParentFile(), parts[3]).isFile()) {
            Path file = media[0].getParentFile().toPath().resolve(parts[3]);
            reply(exchange, Files.readAllBytes(file), isVideo(parts[3]) ? "video/mp4" : "image/jpeg");
        } else {
            reply(exchange, null, null);
        }
    }

    /** The fields the app reads of graphql.shortcode_media; several files make a sidecar. */
    static String postJson(String code, String base, File[] media) {
        StringBuilder json = new StringBuilder("{\"graphql\":{\"shortcode_media\":{");
        json.append(mediaNode(base + media[0].getName(), isVideo(media[0].getName())));
        json.append(",\"thumbnail_src\":\"").append(base).append(media[0].getName()).append('"');
        json.append(",\"owner\":{\"username\":\"standin\",\"full_name\":\"Stand-in Owner\",\"profile_pic_url\":\"")
                .append(base).append(media[0].getName()).append("\"}");
        json.append(",\"edge_media_to_caption\":{\"edges\":[{\"node\":{\"text\":\"Post ").append(code).append("\"}}]}");
        json.append(",\"edge_web_media_to_related_media\":{\"edges\":[]}");
        if (media.length > 1) {
            json.append(",\"edge_sidecar_to_children\":{\"edges\":[");
            for (int i = 0; i < media.length; i++) {
                json.append(i > 0 ? "," : "").append("{\"node\":{")
                        .append(mediaNode(base + media[i].getName(), isVideo(media[i].getName()))).append("}}");
            }
            json.append("]}");
        }
        return json.append("}}}").toString();
    }

    private static String mediaNode(String url, boolean video) {
        return "\"display_url\":\"" + url + "\",\"is_video\":" + video
                + (video ? ",\"video_url\":\"" + url + "\"" : "");
    }

    private static boolean isVideo(String name) {
        return name.endsWith(".mp4");
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream body = in) {
            return body.readAllBytes();
        }
    }

    private static void reply(HttpExchange exchange, byte[] body, String type) throws IOException {
        int status = body == null ? 404 : 200;
        if (body == null) {
            body = "Not found".getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The key store is made once, with keytool, for the post pages' and the app server's host names. */
    private static SSLContext sslContext() throws Exception {
        File store = new File(System.getProperty("standin.keystore", "target/standin.p12"));
        if (!store.isFile()) {
            store.getAbsoluteFile().getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(
                    Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + POST_HOST, "-ext", "SAN=dns:" + POST_HOST + ",dns:admin.example,dns:admin.appserver.example",
                    "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make " + store);
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store.toPath())) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
