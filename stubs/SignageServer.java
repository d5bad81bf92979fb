/*
 * Stand-in for the signage server and its media host, which cannot be had here. It speaks the
 * app's own protocol (ServerConn): a POST to <api>xx<endpoint>xx with the form field data, base64
 * of a JSON object; the reply is base64 of a JSON object. Not part of the app's build.
 *
 *   java -cp <a jar with org.json> stubs/SignageServer.java PORT FOLDER
 *
 * FOLDER/screen.json   the screen settings the operator writes (layout, medias, sound, ...)
 * FOLDER/media/...     the files the media host serves under /media/
 * FOLDER/devices.json  registrations (imei -> code), kept by the server
 * FOLDER/status/C.json the last status that the screen with code C reported
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignageServer {

    private static final Pattern ENDPOINT = Pattern.compile("xx(\\d+)xx$");
    private static Path folder;

    public static void main(String[] args) throws Exception {
        folder = Path.of(args[1]);
        Files.createDirectories(folder.resolve("status"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", SignageServer::handle);
        server.start();
        System.out.println("Signage server on 127.0.0.1:" + server.getAddress().getPort() + ", folder " + folder);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher endpoint = ENDPOINT.matcher(path);
            if (exchange.getRequestMethod().equals("GET") && path.startsWith("/media/")) {
                Path file = served(path.substring(7));
                if (file == null) reply(exchange, 404, new byte[0]);
                else reply(exchange, 200, Files.readAllBytes(file));
            } else if (exchange.getRequestMethod().equals("POST") && endpoint.find()) {
                JSONObject request = new JSONObject(formData(exchange.getRequestBody()));
                JSONObject answer = endpoint.group(1).equals("0") ? register(request)
                        : endpoint.group(1).equals("1") ? status(request) : null;
                if (answer == null) reply(exchange, 404, new byte[0]);
                else reply(exchange, 200, Base64.getEncoder().encode(answer.toString().getBytes(StandardCharsets.UTF_8)));
            } else reply(exchange, 404, new byte[0]);
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, new byte[0]);
        }
    }

    /** Endpoint 0: a new code for a new imei, the same code again for a known one. */
    private static JSONObject register(JSONObject request) throws Exception {
        JSONObject devices = read(folder.resolve("devices.json"));
        String imei = request.optString("imei");
        if (!devices.has(imei)) devices.put(imei, String.valueOf(devices.length() + 1));
        Files.writeString(folder.resolve("devices.json"), devices.toString(2));
        System.out.println("Registered " + imei + " as " + devices.getString(imei));
        return new JSONObject().put("ERROR", 0).put("code", devices.getString(imei));
    }

    /** Endpoint 1: records the status, then answers screen.json with the hashes of the served files. */
    private static JSONObject status(JSONObject request) throws Exception {
        String code = request.optString("code");
        JSONObject devices = read(folder.resolve("devices.json"));
        boolean known = false;
        for (Iterator<String> imei = devices.keys(); imei.hasNext(); ) known |= devices.getString(imei.next()).equals(code);
        if (!known) return new JSONObject().put("ERROR", 101);
        Files.writeString(folder.resolve("status").resolve(code + ".json"), request.toString(2));
        System.out.println("Status of " + code + ": " + request);

        JSONObject screen = read(folder.resolve("screen.json")).put("ERROR", 0).put("code", code);
        JSONArray medias = screen.optJSONArray("medias");
        for (int i = 0; medias != null && i < medias.length(); i++) putHash(medias.getJSONObject(i), "media_file_hash", medias.getJSONObject(i).optString("media_file"));
        JSONObject sound = screen.optJSONObject("sound");
        if (sound != null) putHash(sound, "media_file_hash", sound.optString("media_file"));
        if (!screen.optString("client_logo").isEmpty()) {
            String catalog = screen.optString("cloud_catalog");
            putHash(screen, "logo_hash", (catalog.isEmpty() ? "" : catalog + "/") + "logo/" + screen.getString("client_logo"));
        }
        return screen;
    }

    /** The hash of the media file itself, as the app computes it: SHA-512 in lowercase hex. */
    private static void putHash(JSONObject object, String key, String file) throws Exception {
        Path path = served(file);
        if (path != null) object.put(key, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(Files.readAllBytes(path))));
    }

    /** The file under FOLDER/media that the media host serves for this path, or null. */
    private static Path served(String file) {
        Path media = folder.resolve("media"), path = media.resolve(file).normalize();
        return path.startsWith(media) && Files.isRegularFile(path) ? path : null;
    }

    private static String formData(InputStream body) throws IOException {
        for (String field : new String(body.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2 && URLDecoder.decode(pair[0], StandardCharsets.UTF_8).equals("data"))
                return new String(Base64.getMimeDecoder().decode(URLDecoder.decode(pair[1], StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        }
        return "{}";
    }

    private static JSONObject read(Path file) throws Exception {
        return Files.exists(file) ? new JSONObject(Files.readString(file)) : new JSONObject();
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
