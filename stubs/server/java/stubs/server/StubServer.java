// Stand-in for the remote services the app calls, as one local HTTPS server on 127.0.0.1:443: the ElevenLabs
// speech API (api.elevenlabs.io), the Speechify stream and clone calls (api.sws.speechify.com), the TopMediai
// song query (api.topmediai.com), the .cg list files at the .example hosts and the image service (image.example).
// Its state (keys, quotas, voices, songs) is loaded from the JSON files in the data directory.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    public static class Voice {
        public String voice_id, name, category, preview_url;
    }

    public static class Key {
        public String keyList, key;
        public long character_count, character_limit;
        public int voice_limit;
        public List<Voice> voices = new ArrayList<>();

        public String id() {
            return keyList != null ? keyList : key;
        }
    }

    public static class Song {
        public String song_id, title, lyric;
        public int pending, queries;
    }

    record Res(int code, String type, byte[] body) {}

    private static StubServer instance;
    public final Map<String, Key> keys = new LinkedHashMap<>();
    public final List<Voice> premade = new ArrayList<>();
    public final Map<String, Song> songs = new LinkedHashMap<>();
    public final Map<String, Integer> hits = new ConcurrentHashMap<>();
    public final Map<String, String> lastBodies = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final File data = new File(System.getProperty("stub.data", "stubs/server/data"));
    private final Gson gson = new Gson();
    private int imageCount;
    private HttpsServer server;

    // Each Robolectric sandbox loads this class anew; the one running server is kept in the JVM-wide system properties,
    // and a sandbox that does not own it stops it and starts its own.
    public static synchronized StubServer start() {
        Object running = System.getProperties().get("stub.server");
        if (instance != null && running == instance.server) return instance;
        if (running instanceof HttpsServer other) other.stop(0);
        try {
            char[] password = "stubstub".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-server/stub.p12"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.address", "127.0.0.1"), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            StubServer stub = new StubServer();
            stub.server = server;
            System.getProperties().put("stub.server", server);
            stub.reset();
            server.createContext("/", stub::handle);
            // Started from a daemon thread, so the server's dispatcher thread is a daemon and does not keep the JVM alive.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            return instance = stub;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void reset() {
        keys.clear();
        premade.clear();
        songs.clear();
        hits.clear();
        lastBodies.clear();
        files.clear();
        for (String name : new String[]{"preKeyList.cg", "newPeopleKeyList2.cg", "speechifyKeys.json"}) {
            for (Key key : read(name, Key[].class)) {
                key.voices.forEach(this::setPreview);
                keys.put(key.id(), key);
            }
        }
        for (Voice voice : read("voices.json", Voice[].class)) premade.add(setPreview(voice));
        for (Song song : read("songs.json", Song[].class)) songs.put(song.song_id, song);
    }

    private <T> List<T> read(String name, Class<T[]> type) {
        try {
            return Arrays.asList(gson.fromJson(Files.readString(new File(data, name).toPath()), type));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Voice setPreview(Voice voice) {
        voice.preview_url = "https://api.elevenlabs.io/v1/voices/" + voice.voice_id + "/preview.mp3";
        return voice;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        hits.merge(host + path, 1, Integer::sum);
        lastBodies.put(host + path, new String(body, UTF_8));
        Res res;
        try {
            synchronized (this) {
                res = route(host, method, path, exchange.getRequestURI().getQuery(), exchange.getRequestHeaders(), body);
            }
        } catch (Exception e) {
            res = json(500, Map.of("error", String.valueOf(e)));
        }
        if (res == null) res = json(404, Map.of("detail", "Not Found"));
        exchange.getResponseHeaders().set("Content-Type", res.type);
        boolean head = method.equals("HEAD");
        // A HEAD answer carries the length a GET would send, as file servers do (download clients ask it first).
        if (head) exchange.getResponseHeaders().set("Content-Length", String.valueOf(res.body.length));
        exchange.sendResponseHeaders(res.code, head ? -1 : res.body.length);
        if (!head) exchange.getResponseBody().write(res.body);
        exchange.close();
    }

    private Res route(String host, String method, String path, String query, Headers headers, byte[] body) throws IOException {
        switch (host) {
            case "api.elevenlabs.io":
                return elevenLabs(method, path, headers.getFirst("xi-api-key"), body);
            case "api.sws.speechify.com":
                String auth = headers.getFirst("Authorization");
                return speechify(method, path, auth == null ? null : auth.replaceFirst("^Bearer ", ""), body);
            case "api.topmediai.com":
                return topMediai(path, query, headers.getFirst("x-api-key"));
            case "image.example":
                return image(method, path, body);
            case "keystore.example":
            case "storage.example":
            case "downloads.example":
            case "files.example":
                File file = new File(data, path.substring(1));
                return path.lastIndexOf('/') == 0 && file.isFile() ? new Res(200, "application/octet-stream", Files.readAllBytes(file.toPath())) : null;
            default:
                return null;
        }
    }

    private Res elevenLabs(String method, String path, String apiKey, byte[] body) {
        String[] parts = path.split("/");
        if (method.equals("GET") && path.matches("/v1/voices/[^/]+/preview\\.mp3")) {
            Voice voice = allVoices().stream().filter(v -> v.voice_id.equals(parts[3])).findFirst().orElse(null);
            return voice == null ? null : mp3("api.elevenlabs.io" + path, "Hello, my name is " + voice.name + ".", voice.voice_id);
        }
        Key key = keys.get(apiKey);
        if (key == null) return error(401, "invalid_api_key", "Invalid API key");
        if (method.equals("GET") && path.equals("/v1/user")) {
            // Only these three subscription fields are sent, while the ElevenLabs /v1/user answer
            // carries many more.
            return json(200, Map.of("subscription", Map.of("character_count", key.character_count,
                    "character_limit", key.character_limit, "voice_limit", key.voice_limit)));
        }
        if (method.equals("GET") && path.equals("/v1/voices")) return json(200, Map.of("voices", voices(key)));
        if (method.equals("POST") && parts.length == 4 && parts[2].equals("text-to-speech")) {
            return speak(key, parts[3], parse(body).get("text").getAsString());
        }
        if (method.equals("POST") && path.equals("/v1/voices/add")) {
            Object added = addVoice(key, body);
            // requires_verification is always false here, so no added voice ever needs the
            // verification step that ElevenLabs can ask for.
            return added instanceof Voice voice ? json(200, Map.of("voice_id", voice.voice_id, "requires_verification", false)) : (Res) added;
        }
        if (method.equals("DELETE") && parts.length == 4 && parts[2].equals("voices")) {
            return key.voices.removeIf(v -> v.voice_id.equals(parts[3])) ? json(200, Map.of("status", "ok"))
                    : error(400, "voice_not_found", "A voice with voice_id " + parts[3] + " was not found.");
        }
        return null;
    }

    private Res speechify(String method, String path, String apiKey, byte[] body) {
        Key key = keys.get(apiKey);
        if (key == null) return error(401, "Unauthorized", "Invalid or missing API key");
        if (method.equals("POST") && path.equals("/v1/audio/stream")) {
            JsonObject request = parse(body);
            return speak(key, request.get("voice_id").getAsString(), request.get("input").getAsString());
        }
        if (method.equals("POST") && path.equals("/v1/voices")) {
            Object added = addVoice(key, body);
            return added instanceof Voice voice ? json(200, Map.of("id", voice.voice_id, "display_name", voice.name, "type", "personal")) : (Res) added;
        }
        return null;
    }

    private Res topMediai(String path, String query, String apiKey) {
        if (path.matches("/files/[^/]+\\.mp3")) {
            Song song = songs.get(path.substring(7, path.length() - 4));
            // The song file is the lyric read by espeak-ng, not music, and it gives 404 until the
            // song's query count passes pending.
            return song == null || song.queries <= song.pending ? null : mp3("api.topmediai.com" + path, song.lyric, song.song_id);
        }
        if (!path.equals("/v2/query")) return null;
        if (apiKey == null || apiKey.isEmpty()) return json(401, Map.of("status", 401, "message", "x-api-key header is required", "data", List.of()));
        String songId = "";
        for (String pair : (query == null ? "" : query).split("&")) {
            if (pair.startsWith("song_id=")) songId = pair.substring(8);
        }
        Song song = songs.get(songId);
        if (song == null) return json(200, Map.of("status", 404, "message", "song not found: " + songId, "data", List.of()));
        // A song finishes by query count, not by time: with pending 2, the first two queries
        // answer RUNNING with an empty audio link, and the third and later queries answer
        // FINISHED.
        boolean finished = ++song.queries > song.pending;
        return json(200, Map.of("status", 200, "message", "Success", "data", List.of(Map.of("song_id", song.song_id,
                "title", song.title, "lyric", song.lyric, "status", finished ? "FINISHED" : "RUNNING",
                "audio", finished ? "https://api.topmediai.com/files/" + song.song_id + ".mp3" : ""))));
    }

    private Res image(String method, String path, byte[] body) throws IOException {
        if (method.equals("GET")) {
            byte[] png = files.get("image.example" + path);
            return png == null ? null : new Res(200, "image/png", png);
        }
        if (!method.equals("POST") || !path.equals("/v1/images")) return null;
        JsonObject request = parse(body);
        String prompt = request.get("prompt").getAsString(), style = request.has("style") ? request.get("style").getAsString() : "";
        int width = request.get("width").getAsInt(), height = request.get("height").getAsInt();
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = picture.createGraphics();
        // Nothing is drawn from the prompt: the picture is one flat colour from the hash of prompt
        // and style, so equal requests give equal colours.
        graphics.setColor(new Color((prompt + "/" + style).hashCode() & 0xffffff));
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", out);
        String name = "/files/" + (++imageCount) + ".png";
        files.put("image.example" + name, out.toByteArray());
        return json(200, Map.of("resultUrl", "https://image.example" + name, "text", prompt + " (" + style + ", " + width + "x" + height + ")"));
    }

    private List<Voice> allVoices() {
        List<Voice> all = new ArrayList<>(premade);
        keys.values().forEach(key -> all.addAll(key.voices));
        return all;
    }

    private List<Voice> voices(Key key) {
        List<Voice> list = new ArrayList<>(premade);
        list.addAll(key.voices);
        return list;
    }

    private Res speak(Key key, String voiceId, String text) {
        if (voices(key).stream().noneMatch(v -> v.voice_id.equals(voiceId))) {
            return error(400, "voice_not_found", "A voice with voice_id " + voiceId + " was not found.");
        }
        if (key.character_count + text.length() > key.character_limit) {
            return error(401, "quota_exceeded", "This request exceeds your quota. You have " + (key.character_limit - key.character_count)
                    + " credits remaining, while " + text.length() + " credits are required for this request.");
        }
        byte[] audio = toMp3(text, voiceId);
        key.character_count += text.length();
        return new Res(200, "audio/mpeg", audio);
    }

    // Multipart form: only the "name" field and the presence of a non-empty file part are read.
    private Object addVoice(Key key, byte[] body) {
        String form = new String(body, ISO_8859_1);
        int at = form.indexOf("; name=\"name\"");
        if (at < 0 || !form.contains("filename=")) return error(400, "invalid_request", "A name and a sample file are required");
        int start = form.indexOf("\r\n\r\n", at) + 4;
        String name = new String(form.substring(start, form.indexOf("\r\n--", start)).getBytes(ISO_8859_1), UTF_8);
        int sample = form.indexOf("\r\n\r\n", form.indexOf("filename=")) + 4;
        if (form.indexOf("\r\n--", sample) == sample) return error(400, "invalid_sample", "The sample file is empty");
        if (key.voices.stream().filter(v -> v.category.equals("cloned")).count() >= key.voice_limit) {
            return error(400, "voice_limit_reached", "You have reached your maximum amount of custom voices (" + key.voice_limit + ")");
        }
        Voice voice = new Voice();
        voice.voice_id = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        voice.name = name;
        voice.category = "cloned";
        key.voices.add(setPreview(voice));
        return voice;
    }

    private Res mp3(String file, String text, String voiceId) {
        return new Res(200, "audio/mpeg", files.computeIfAbsent(file, f -> toMp3(text, voiceId)));
    }

    // Speaks the text with espeak-ng (pitch taken from the voice id, so voices differ) and encodes it with ffmpeg.
    private static byte[] toMp3(String text, String voiceId) {
        try {
            Path dir = Files.createTempDirectory("stub-speech");
            Files.writeString(dir.resolve("text.txt"), text);
            run(dir, "espeak-ng", "-b", "1", "-p", String.valueOf(20 + Math.floorMod(voiceId.hashCode(), 60)), "-f", "text.txt", "-w", "speech.wav");
            run(dir, "ffmpeg", "-y", "-loglevel", "error", "-i", "speech.wav", "speech.mp3");
            byte[] mp3 = Files.readAllBytes(dir.resolve("speech.mp3"));
            for (String name : new String[]{"text.txt", "speech.wav", "speech.mp3"}) Files.delete(dir.resolve(name));
            Files.delete(dir);
            return mp3;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void run(Path dir, String... command) throws IOException {
        try {
            new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private static JsonObject parse(byte[] body) {
        return JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject();
    }

    private Res json(int code, Object value) {
        return new Res(code, "application/json", gson.toJson(value).getBytes(UTF_8));
    }

    private Res error(int code, String status, String message) {
        return json(code, Map.of("detail", Map.of("status", status, "message", message)));
    }
}
