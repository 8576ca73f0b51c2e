// A small working replacement for OpenWeather's current-weather call (GET /data/2.5/weather?lat=&lon=&units=&appid=),
// which can't be reached here. It answers from a data file of observations (latitude,longitude,condition id,°C),
// giving the observation nearest the asked point with its temperature in the asked units, and only the fields
// the app reads: weather[0].id and main.temp. Like the real one it refuses a call without a key.
// Start: java stubs/java/openweather/OpenWeatherServer.java [port] [data file]
package openweather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OpenWeatherServer {

    private final HttpServer server;
    private final List<double[]> observations = new ArrayList<>();

    public OpenWeatherServer(int port, Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] parts = line.split(",");
            double[] observation = new double[4];
            for (int i = 0; i < 4; i++) observation[i] = Double.parseDouble(parts[i].trim());
            observations.add(observation);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/data/2.5/weather", this::answer);
    }

    public OpenWeatherServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The address of the current-weather call, for the app's weather setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/data/2.5/weather";
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        // Any non-empty appid passes in this stub, whereas the real service also answers 401 to a
        // key it does not recognise, not only to a missing one.
        if (query.getOrDefault("appid", "").isEmpty()) {
            send(exchange, 401, "{\"cod\":401,\"message\":\"Invalid API key.\"}");
            return;
        }
        double lat, lon;
        try {
            lat = Double.parseDouble(query.get("lat"));
            lon = Double.parseDouble(query.get("lon"));
        } catch (RuntimeException e) {
            send(exchange, 400, "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}");
            return;
        }
        double[] nearest = null;
        double best = Double.MAX_VALUE;
        for (double[] observation : observations) {
            // Equirectangular distance: longitude degrees shrink with the cosine of the latitude.
            double dLat = observation[0] - lat;
            double dLon = (observation[1] - lon) * Math.cos(Math.toRadians((observation[0] + lat) / 2));
            double distance = dLat * dLat + dLon * dLon;
            if (distance < best) {
                best = distance;
                nearest = observation;
            }
        }
        if (nearest == null) {
            send(exchange, 404, "{\"cod\":\"404\",\"message\":\"no observation\"}");
            return;
        }
        double celsius = nearest[3];
        String units = query.getOrDefault("units", "standard");
        double temp = units.equals("imperial") ? celsius * 9 / 5 + 32 : units.equals("metric") ? celsius : celsius + 273.15;
        send(exchange, 200, String.format(Locale.ROOT, "{\"weather\":[{\"id\":%d}],\"main\":{\"temp\":%.2f}}", (int) nearest[2], temp));
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/openweather/observations.csv");
        OpenWeatherServer server = new OpenWeatherServer(port, data).start();
        System.out.println("OpenWeather replacement answering at " + server.url());
    }
}
