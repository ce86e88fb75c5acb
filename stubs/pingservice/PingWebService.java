// Stand-in for the ping web service at the string resource ping_url, which can't be had here: a
// small HTTP server on this machine. It asks for basic auth, reads {"userId": ..., "key": [urls]},
// really fetches each url with a GET and answers a JSON array of {"url", "status", "time"}:
// status the HTTP status code ("0" when the url can't be reached), time the seconds it took.
package pingservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public class PingWebService {
    public static final int DEFAULT_PORT = 8377;
    public static final String PATH = "/ping";
    private static final int TIMEOUT_MS = 5000;

    /** Usage: PingWebService [port [user password]]; the defaults match the app's resources. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String user = args.length > 2 ? args[1] : "pingmyserver";
        String password = args.length > 2 ? args[2] : "pingmyserver";
        start(port, user, password);
        System.out.println("ping web service on http://localhost:" + port + PATH);
    }

    public static HttpServer start(int port, final String user, final String password) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(PATH, PingWebService::handle).setAuthenticator(new BasicAuthenticator("ping") {
            @Override
            public boolean checkCredentials(String name, String pass) {
                return user.equals(name) && password.equals(pass);
            }
        });
        // A pool, so that a url on this same server can be fetched while a request waits for it.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseReader(
                new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray results = new JsonArray();
        for (JsonElement url : request.getAsJsonArray("key"))
            results.add(ping(url.getAsString()));

        byte[] body = results.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JsonObject ping(String url) {
        long start = System.nanoTime();
        String status;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            status = String.valueOf(connection.getResponseCode());
            connection.disconnect();
        } catch (IOException | RuntimeException e) {
            status = "0";
        }
        JsonObject result = new JsonObject();
        result.addProperty("url", url);
        result.addProperty("status", status);
        result.addProperty("time", (System.nanoTime() - start) / 1e9);
        return result;
    }
}
