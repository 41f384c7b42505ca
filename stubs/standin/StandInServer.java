// Stand-in for the ad server and the fix server: a small HTTP server on 127.0.0.1 that answers from
// the files of a folder (see README, "Stand-in server"). Not part of the product.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {

    private final File dir;
    private final HttpServer server;
    private final List<JSONObject> events = new ArrayList<>();

    public StandInServer(File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } catch (JSONException e) {
                    send(exchange, 400, e.toString().getBytes("UTF-8"));
                }
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(read(exchange.getRequestBody()), "UTF-8");
        if (path.equals("/ad")) {
            String unit = new JSONObject(body).getJSONArray("ads").getJSONObject(0).getString("unit");
            File material = new File(dir, "materials/" + unit + ".json");
            sendFile(exchange, material, "{\"code\":103,\"message\":\"no material\"}");
        } else if (path.equals("/ad/event")) {
            synchronized (this) {
                events.add(new JSONObject(body));
            }
            send(exchange, 200, "{\"code\":200}".getBytes("UTF-8"));
        } else if (path.equals("/fix")) {
            sendFile(exchange, new File(dir, "fix.json"), null);
        } else if (path.startsWith("/files/")) {
            sendFile(exchange, new File(dir, "files/" + path.substring(7)), null);
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private void sendFile(HttpExchange exchange, File file, String missing) throws IOException {
        if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else if (missing != null) {
            send(exchange, 200, missing.getBytes("UTF-8"));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] data) throws IOException {
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
