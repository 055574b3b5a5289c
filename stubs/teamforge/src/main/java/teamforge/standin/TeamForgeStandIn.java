package teamforge.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;


/**
 * Stands in for a TeamForge server: a small HTTP server on 127.0.0.1 that answers the SOAP calls
 * of the SDK stand-in (POST /ce-soap60/services/&lt;Service&gt;/&lt;operation&gt; with the
 * arguments as a JSON array) and the REST paths the plugins use, from the data of a JSON file.
 * GET /stub/state returns the current data.
 *
 * <p>Usage: {@code TeamForgeStandIn <port> <data.json>}. It logs through java.util.logging, so
 * that it brings no logging binding into the plugin that uses the SDK classes of this module.
 */
public class TeamForgeStandIn {

    private static final Logger LOG = Logger.getLogger(TeamForgeStandIn.class.getName());
    private static final String SOAP_PREFIX = "/ce-soap60/services/";

    private final HttpServer server;
    private final Store store;
    private final SoapOperations soap;
    private final RestPaths rest;

    public TeamForgeStandIn(int port, Path dataFile) throws Exception {
        store = new Store(dataFile);
        soap = new SoapOperations(store);
        rest = new RestPaths(store);
        // Binds only to the loopback address, so other hosts cannot reach it; a port of 0 takes a
        // free port, which port() then reports.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: TeamForgeStandIn <port> <data.json>");
            System.exit(2);
        }
        TeamForgeStandIn standIn = new TeamForgeStandIn(Integer.parseInt(args[0]), Paths.get(args[1]));
        standIn.start();
        LOG.info("TeamForge stand-in listening on http://127.0.0.1:" + standIn.port() + "/ with data " + args[1]);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = RestPaths.utf8(read(exchange.getRequestBody()));
        RestPaths.Answer answer;
        try {
            synchronized (store) {
                store.reloadIfChanged();
                if (path.startsWith(SOAP_PREFIX)) {
                    answer = soap(path.substring(SOAP_PREFIX.length()), body);
                } else {
                    Map<String, String> headers = new HashMap<>();
                    for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
                        headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
                    }
                    answer = rest.answer(exchange.getRequestMethod(), path,
                        exchange.getRequestURI().getRawQuery(), headers, body);
                }
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Request " + exchange.getRequestMethod() + " " + path + " failed", e);
            answer = RestPaths.Answer.error(500, e.toString());
        }
        byte[] bytes = answer.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer.type);
        exchange.sendResponseHeaders(answer.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** One SOAP operation: {"result": ...} or, with status 500, {"fault": {code, reason, login}}. */
    private RestPaths.Answer soap(String serviceAndOperation, String body) {
        String[] parts = serviceAndOperation.split("/");
        JsonObject answer = new JsonObject();
        try {
            if (parts.length != 2) {
                throw new Fault("Server.NoService", "No service at " + serviceAndOperation);
            }
            JsonArray args = body.isEmpty() ? new JsonArray() : new JsonParser().parse(body).getAsJsonArray();
            JsonElement result = soap.call(parts[0], parts[1], args);
            answer.add("result", result);
            return RestPaths.Answer.json(200, answer);
        } catch (Fault f) {
            LOG.info(serviceAndOperation + " -> fault " + f.code + ": " + f.getMessage());
            JsonObject fault = new JsonObject();
            fault.addProperty("code", f.code);
            fault.addProperty("reason", f.getMessage());
            fault.addProperty("login", f.login);
            answer.add("fault", fault);
            return RestPaths.Answer.json(500, answer);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buf.write(chunk, 0, n);
        }
        return buf.toByteArray();
    }
}
