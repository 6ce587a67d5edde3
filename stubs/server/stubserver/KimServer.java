// Stands in for the KIM server's vision API and the update host (https://updates.example): one
// small HTTPS server on 127.0.0.1 with the certificate in stubs/server/kim.p12.
// Standalone: java stubs/server/stubserver/KimServer.java PORT UPDATE_DIR SITE ROOM CODE...
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class KimServer {
    public final HttpsServer http;
    /** Received batch zips by their SHA-256, and the batch id each got. */
    public final Map<String, byte[]> batches = new ConcurrentHashMap<>();
    public final Map<String, String> batchIds = new ConcurrentHashMap<>();
    /** Edge results (JSON text) by job id; "" = job registered, no result yet. */
    public final Map<String, String> edgeResults = new ConcurrentHashMap<>();
    private final Set<String> codes = ConcurrentHashMap.newKeySet();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final String site, room;
    private final File updates;

    public KimServer(int port, File updates, String site, String room, String... codes)
            throws Exception {
        this.updates = updates.getCanonicalFile();
        this.site = site;
        this.room = room;
        this.codes.addAll(Set.of(codes));
        KeyStore store = KeyStore.getInstance("PKCS12");
        char[] password = "kimvision".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("kim.keystore", "stubs/server/kim.p12"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/api/vision/v1/enroll", this::enroll);
        http.createContext("/api/vision/v1/batches", this::batch);
        http.createContext("/api/vision/v1/media/", this::media);
        http.createContext("/", this::file);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    private void enroll(HttpExchange exchange) throws IOException {
        Matcher code = Pattern.compile("\"enrollment_code\"\\s*:\\s*\"([^\"]*)\"")
                .matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!code.find() || !codes.remove(code.group(1))) {
            send(exchange, 403, "{\"detail\": \"Kode enrollment tidak valid atau sudah dipakai\"}");
            return;
        }
        String deviceId = "dev-" + (tokens.size() + 1);
        String token = UUID.randomUUID().toString();
        tokens.put(token, deviceId);
        send(exchange, 200, "{\"device_id\": \"" + deviceId + "\", \"device_token\": \"" + token
                + "\", \"site_id\": \"site-1\", \"site_name\": \"" + site
                + "\", \"room_id\": \"room-1\", \"room_name\": \"" + room + "\", \"floor_id\": \"floor-1\"}");
    }

    private void batch(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) return;
        byte[] body = exchange.getRequestBody().readAllBytes();
        StringBuilder digest = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-256").digest(body)) digest.append(String.format("%02x", b));
        } catch (java.security.NoSuchAlgorithmException e) { throw new IOException(e); }
        String sha = digest.toString();
        if (!sha.equals(exchange.getRequestHeaders().getFirst("X-Content-SHA256"))) {
            send(exchange, 400, "{\"detail\": \"X-Content-SHA256 tidak cocok dengan isi\"}");
            return;
        }
        batches.put(sha, body);
        String batchId = batchIds.computeIfAbsent(sha, key -> "batch-" + (batchIds.size() + 1));
        send(exchange, 200, "{\"ack\": {\"committed\": true, \"source_sha256\": \"" + sha
                + "\", \"batch_id\": \"" + batchId + "\"}}");
    }

    private void media(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) return;
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher job = Pattern.compile("/api/vision/v1/media/jobs/([^/]+)/edge-result").matcher(path);
        if (path.equals("/api/vision/v1/media/assets")) {
            String id = String.valueOf(edgeResults.size() + 1);
            edgeResults.put("job-" + id, "");
            send(exchange, 200, "{\"asset_id\": \"asset-" + id + "\", \"job_id\": \"job-" + id + "\"}");
        } else if (job.matches() && edgeResults.containsKey(job.group(1))) {
            edgeResults.put(job.group(1), body);
            send(exchange, 200, "{\"status\": \"completed\"}");
        } else {
            send(exchange, 404, "{\"detail\": \"Tidak ditemukan\"}");
        }
    }

    private void file(HttpExchange exchange) throws IOException {
        File target = new File(updates, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!"GET".equals(exchange.getRequestMethod()) || !target.isFile()
                || !target.getPath().startsWith(updates.getPath() + File.separator)) {
            send(exchange, 404, "{\"detail\": \"Tidak ditemukan\"}");
            return;
        }
        byte[] bytes = Files.readAllBytes(target.toPath());
        exchange.sendResponseHeaders(200, bytes.length);
        try (var out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private boolean authorized(HttpExchange exchange) throws IOException {
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String device = tokens.get(auth.replaceFirst("^Bearer ", ""));
        if (device != null && device.equals(exchange.getRequestHeaders().getFirst("X-KIM-Vision-Device"))) {
            return true;
        }
        send(exchange, 401, "{\"detail\": \"Token atau perangkat tidak dikenal\"}");
        return false;
    }

    public static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (var out = exchange.getResponseBody()) { out.write(bytes); }
    }

    public static void main(String[] args) throws Exception {
        String[] codes = java.util.Arrays.copyOfRange(args, 4, args.length);
        KimServer server = new KimServer(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3], codes);
        System.out.println("KIM stand-in: https://localhost:" + server.port() + " (updates: " + args[1] + ")");
    }
}
