// Stand-in for the game API server (api/v1: apps, device pool, play queue, reports) and the native-library service (version check, library zip), on 127.0.0.1.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static stub.Devices.map;

public class StubServer implements HttpHandler {
    /** JVM-global marker: Robolectric sandboxes may load this class more than once. */
    private static final String RUNNING = "gamebox.stub.running";
    /** Key of the bodyParams encryption of PlaySdkManager.checkLibVersion (DesCipher's default). */
    private static final String SERVICE_KEY = "national";

    private final Map<String, String> signKeys = new HashMap<>();
    private final List<Map<String, Object>> games = new ArrayList<>();
    private final Devices devices;
    private final File libZip;
    private final String serviceUrl;

    /** Refusal of a request, answered with HTTP 403. */
    private static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;

        Refused(String message) {
            super(message);
        }
    }

    @SuppressWarnings("unchecked")
    private StubServer(int port, int poolSize, File data, File libZip, String serviceUrl) throws IOException {
        Map<String, Object> root = Json.parse(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        Map<String, Integer> totalTimes = new HashMap<>();
        for (Map<String, Object> app : (List<Map<String, Object>>) root.get("apps")) {
            signKeys.put((String) app.get("appkey"), (String) app.get("signKey"));
        }
        for (Map<String, Object> game : (List<Map<String, Object>>) root.get("games")) {
            games.add(game);
            totalTimes.put(String.valueOf(game.get("id")), ((Number) game.get("totalTime")).intValue());
        }
        this.devices = new Devices(poolSize, totalTimes, port);
        this.libZip = libZip;
        this.serviceUrl = serviceUrl;
    }

    /** Starts the server from the gamebox.stub.* system properties unless this JVM already runs one. */
    public static void ensureStarted() {
        synchronized (System.getProperties()) {
            if (System.getProperty(RUNNING) != null) return;
            int port = Integer.getInteger("gamebox.stub.port", 18765);
            try {
                StubServer stub = new StubServer(port, Integer.getInteger("gamebox.stub.devices", 1),
                        new File(System.getProperty("gamebox.stub.data", "stubs/data/apps.json")),
                        new File(System.getProperty("gamebox.stub.libZip", "target/native/libredfinger_qn.zip")),
                        System.getProperty("gamebox.serviceUrl", "http://127.0.0.1:" + port + "/service"));
                HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
                server.createContext("/", stub);
                server.start();
                System.setProperty(RUNNING, String.valueOf(port));
                System.out.println("stub: listening on http://127.0.0.1:" + port + "/");
            } catch (IOException e) { // e.g. BindException: the port is taken by another process
                throw new IllegalStateException("stub: cannot start on 127.0.0.1:" + port + ": " + e, e);
            }
        }
    }

    public static void main(String[] args) throws InterruptedException {
        ensureStarted();
        Thread.currentThread().join();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        byte[] in = ex.getRequestBody().readAllBytes(), zip = null;
        String summary = "";
        int code = 200;
        Object reply = null;
        try {
            if (path.equals("/service/lib.zip") && libZip.isFile()) {
                zip = Files.readAllBytes(libZip.toPath());
            } else if (path.equals("/service")) {
                Map<String, String> form = form(new String(in, StandardCharsets.UTF_8));
                summary = decryptService(form.get("bodyParams")) + " dc=" + form.get("dc") + " sc=" + form.get("sc");
                reply = map("resultCode", 0, "resultInfo", md5(Files.readAllBytes(libZip.toPath())), "zipAddress", serviceUrl + "/lib.zip");
            } else if (path.startsWith("/api/v1/")) {
                String rawQuery = ex.getRequestURI().getRawQuery();
                String signKey = checkSignature(rawQuery);
                Map<String, String> query = form(rawQuery);
                query.remove("s");
                Map<String, Object> body = method.equals("POST") ? decryptBody(new String(in, StandardCharsets.UTF_8), signKey) : null;
                summary = body != null ? Json.write(body) : query.toString();
                reply = api(path.substring("/api/v1".length()), query, body);
            } else {
                code = 404;
                reply = map("error", "no such endpoint");
            }
        } catch (Refused e) {
            code = 403;
            reply = map("error", e.getMessage());
        } catch (RuntimeException | IOException e) {
            code = 500;
            reply = map("error", String.valueOf(e));
        }
        String text = zip != null ? "(" + zip.length + " bytes of " + libZip.getName() + ")" : Json.write(reply);
        System.out.println("stub: " + method + " " + path + " " + summary + " -> " + code + " " + text);
        byte[] out = zip != null ? zip : text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", zip != null ? "application/zip" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object api(String endpoint, Map<String, String> query, Map<String, Object> body) throws Refused {
        if (endpoint.equals("/apps")) return map("response", map("apps", apps(query)));
        if (body == null) throw new Refused("POST body required");
        String cuid = String.valueOf(body.get("cuid")), appId = String.valueOf(body.get("appId"));
        if (endpoint.equals("/report/android")) return map("responseHeader", map("status", 200));
        Map<String, Object> response = switch (endpoint) {
            case "/device/apply" -> game(appId) == null ? map("status", 3, "msg", "unknown app " + appId)
                    : devices.apply(cuid, appId, Boolean.TRUE.equals(body.get("playQueue")));
            case "/device/disconnect" -> devices.disconnect(cuid, String.valueOf(body.get("padCode")), String.valueOf(body.get("deviceToken")));
            case "/device/baseinfo" -> map("status", 0);
            case "/play/queue/in" -> devices.queueIn(cuid, appId);
            case "/play/queue/info" -> devices.queueInfo(cuid);
            case "/play/queue/jump" -> devices.jump(cuid, ((Number) body.get("jumpCount")).intValue());
            case "/play/queue/exit" -> devices.exit(cuid);
            default -> throw new Refused("no such endpoint " + endpoint);
        };
        return map("response", response);
    }

    /** The catalogue filtered by pkgname or appid, then paged by start and limit. */
    private List<Map<String, Object>> apps(Map<String, String> query) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> game : games) {
            if (query.containsKey("pkgname") && !query.get("pkgname").equals(game.get("pkgName"))) continue;
            if (query.containsKey("appid") && !query.get("appid").equals(String.valueOf(game.get("id")))) continue;
            found.add(game);
        }
        int start = Math.min(found.size(), Math.max(0, Integer.parseInt(query.getOrDefault("start", "0"))));
        int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(found.size())));
        return found.subList(start, Math.min(found.size(), start + Math.max(0, limit)));
    }

    private Map<String, Object> game(String id) {
        for (Map<String, Object> game : games) if (String.valueOf(game.get("id")).equals(id)) return game;
        return null;
    }

    /**
     * HttpUtils.getDxSignatureMethod's rule: the decoded params before "&s=", sorted by key (last
     * value wins), each key then its value or "-", then the sign key; MD5 as lowercase hex.
     */
    private String checkSignature(String rawQuery) throws Refused {
        int at = rawQuery == null ? -1 : rawQuery.lastIndexOf("&s=");
        if (at < 0) throw new Refused("unsigned request");
        Map<String, String> params = new TreeMap<>(form(rawQuery.substring(0, at)));
        String signKey = signKeys.get(params.get("appkey"));
        if (signKey == null) throw new Refused("unknown appkey " + params.get("appkey"));
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            sb.append(e.getKey()).append(e.getValue().isEmpty() ? "-" : e.getValue());
        }
        String expected = md5(sb.append(signKey).toString().getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(rawQuery.substring(at + 3))) throw new Refused("bad signature");
        return signKey;
    }

    /** ReportEncoder's body {createTime, msg}: msg is Base64 of DESede/CBC/PKCS5 (key = sign key, iv = createTime). */
    private static Map<String, Object> decryptBody(String text, String signKey) throws Refused {
        try {
            Map<String, Object> envelope = Json.parse(text);
            long createTime = ((Number) envelope.get("createTime")).longValue();
            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE,
                    SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(signKey.getBytes(StandardCharsets.UTF_8))),
                    new IvParameterSpec(ByteBuffer.allocate(8).putLong(createTime).array()));
            byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode((String) envelope.get("msg")));
            return Json.parse(new String(plain, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new Refused("body does not decrypt: " + e.getClass().getSimpleName());
        }
    }

    /** PlaySdkManager.checkLibVersion's bodyParams: hex of DES (ECB/PKCS5) under DesCipher's default key. */
    private static String decryptService(String bodyParams) throws Refused {
        try {
            byte[] data = new byte[bodyParams.length() / 2];
            for (int k = 0; k < data.length; k++) data[k] = (byte) Integer.parseInt(bodyParams.substring(2 * k, 2 * k + 2), 16);
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(SERVICE_KEY.getBytes(StandardCharsets.UTF_8), "DES"));
            return Json.write(Json.parse(new String(cipher.doFinal(data), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new Refused("bodyParams do not decrypt: " + e.getClass().getSimpleName());
        }
    }

    /** key=value pairs joined by '&', form-decoded. */
    private static Map<String, String> form(String text) {
        Map<String, String> params = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return params;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /** Lowercase hex MD5, as DesCipher.fileDigest and SignatureUtils.sign give it. */
    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
