/*
 * Stand-in for the face-recognition server that the app talks to; the real one cannot be had here.
 * It speaks the app's protocol (JSON over HTTP POST to <root>save.php, learn.php and recognize.php)
 * and does plain work on what it is sent: a picture that does not decode, or is one flat colour,
 * has no face; a person's signature is the mean of their saved pictures shrunk to 16x16 greys, and
 * recognition picks the nearest signature. Start: FaceServer <port> [root], root /fr/server/ by default.
 */
package frserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class FaceServer {
    private static final int SIDE = 16;

    /** Saved pictures (data URIs) per person, in the order the people were first saved. */
    private final Map<String, List<String>> saved = new LinkedHashMap<>();
    /** The learned model: class id, name, signature and picture per person. */
    private final List<Person> model = new ArrayList<>();
    private final HttpServer server;

    private static class Person {
        String classId, name, picture;
        double[] signature;
    }

    public FaceServer(int port, String root) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(root + "save.php", exchange -> answer(exchange, this::save));
        server.createContext(root + "learn.php", exchange -> answer(exchange, this::learn));
        server.createContext(root + "recognize.php", exchange -> answer(exchange, this::recognize));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        FaceServer server = new FaceServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "/fr/server/");
        System.out.println("Stand-in face-recognition server on 127.0.0.1:" + server.port());
    }

    private interface Handler {
        JsonObject handle(JsonObject request);
    }

    private void answer(HttpExchange exchange, Handler handler) throws IOException {
        JsonObject reply;
        try (InputStreamReader body = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonObject request = JsonParser.parseReader(body).getAsJsonObject();
            synchronized (this) {
                reply = handler.handle(request);
            }
        } catch (RuntimeException ex) {
            reply = meta(400, "Bad request: " + ex.getMessage());
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject save(JsonObject request) {
        String picture = string(request, "data");
        boolean face = signature(picture) != null;
        if (face)
            saved.computeIfAbsent(string(request, "person"), name -> new ArrayList<>()).add(picture);
        JsonObject reply = new JsonObject();
        reply.addProperty("face", face);
        return reply;
    }

    private JsonObject learn(JsonObject request) {
        if (saved.isEmpty())
            return meta(400, "No faces saved to learn from");
        model.clear();
        for (Map.Entry<String, List<String>> entry : saved.entrySet()) {
            Person person = new Person();
            person.classId = Integer.toString(model.size() + 1);
            person.name = entry.getKey();
            person.picture = entry.getValue().get(0);
            person.signature = new double[SIDE * SIDE];
            for (String picture : entry.getValue()) {
                double[] signature = signature(picture);
                for (int i = 0; i < signature.length; i++)
                    person.signature[i] += signature[i] / entry.getValue().size();
            }
            model.add(person);
        }
        JsonObject reply = new JsonObject();
        reply.add("meta", new JsonObject());
        return reply;
    }

    private JsonObject recognize(JsonObject request) {
        double[] signature = signature(string(request, "data"));
        JsonObject reply = new JsonObject();
        if (signature == null) {
            reply.addProperty("face", false);
            return reply;
        }
        if (model.isEmpty())
            return meta(404, "Nothing learned yet");
        Person best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Person person : model) {
            double sum = 0;
            for (int i = 0; i < signature.length; i++)
                sum += (signature[i] - person.signature[i]) * (signature[i] - person.signature[i]);
            double distance = Math.sqrt(sum / signature.length);
            if (distance < bestDistance) {
                best = person;
                bestDistance = distance;
            }
        }
        reply.addProperty("class", best.classId);
        reply.addProperty("name", best.name);
        reply.addProperty("confidence", 1.0 - bestDistance / 255.0);
        reply.addProperty("data", best.picture);
        return reply;
    }

    /** The picture shrunk to 16x16 greys, or null when it does not decode or is one flat colour. */
    static double[] signature(String dataUri) {
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(
                    Base64.getDecoder().decode(dataUri.substring(dataUri.indexOf(',') + 1))));
        } catch (IOException | IllegalArgumentException ex) {
            return null;
        }
        if (image == null || isFlat(image))
            return null;
        BufferedImage grey = new BufferedImage(SIDE, SIDE, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D graphics = grey.createGraphics();
        graphics.drawImage(image.getScaledInstance(SIDE, SIDE, Image.SCALE_AREA_AVERAGING), 0, 0, null);
        graphics.dispose();
        double[] signature = new double[SIDE * SIDE];
        for (int i = 0; i < signature.length; i++)
            signature[i] = grey.getRaster().getSample(i % SIDE, i / SIDE, 0);
        return signature;
    }

    private static boolean isFlat(BufferedImage image) {
        int first = image.getRGB(0, 0);
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                for (int shift = 0; shift < 24; shift += 8)
                    if (Math.abs((image.getRGB(x, y) >> shift & 0xFF) - (first >> shift & 0xFF)) > 4)
                        return false;
        return true;
    }

    private static JsonObject meta(int code, String message) {
        JsonObject meta = new JsonObject();
        meta.addProperty("code", code);
        meta.addProperty("message", message);
        JsonObject reply = new JsonObject();
        reply.add("meta", meta);
        return reply;
    }

    private static String string(JsonObject request, String key) {
        return request.has(key) ? request.get(key).getAsString() : "";
    }
}
