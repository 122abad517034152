// Stand-in for a Jira server, which can't be had here: it keeps projects' versions in memory and answers
// the three calls of Jira's REST API version 2 that JiraVersionManagement makes. Start: JiraServer [port], default 8090.
package jira;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JiraServer {

    private final Map<String, JSONObject> versions = new LinkedHashMap<>();

    public static HttpServer start(int port) throws IOException {
        JiraServer jira = new JiraServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/rest/api/2/", jira::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Jira stand-in listening on port " + server.getAddress().getPort());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/rest/api/2/".length()).split("/");
        String method = exchange.getRequestMethod();
        int status = 200;
        Object answer;
        // Any project key gets a list here, empty if unknown, where Jira answers 404 for a project
        // that doesn't exist.
        if (method.equals("GET") && path.length == 3 && path[0].equals("project") && path[2].equals("versions")) {
            JSONArray list = new JSONArray();
            for (JSONObject version : versions.values()) {
                if (path[1].equals(version.getString("project"))) {
                    list.put(version);
                }
            }
            answer = list;
        } else if (method.equals("POST") && path.length == 1 && path[0].equals("version")) {
            // A second version with an existing name is stored here, where Jira refuses a
            // duplicate name within a project with 400.
            JSONObject version = new JSONObject(read(exchange));
            version.put("id", String.valueOf(versions.size() + 1));
            version.put("released", version.optBoolean("released"));
            versions.put(version.getString("id"), version);
            status = 201;
            answer = version;
        } else if (method.equals("PUT") && path.length == 2 && path[0].equals("version") && versions.containsKey(path[1])) {
            JSONObject version = versions.get(path[1]);
            JSONObject changes = new JSONObject(read(exchange));
            for (String key : changes.keySet()) {
                if (!key.equals("id")) {
                    version.put(key, changes.get(key));
                }
            }
            answer = version;
        } else {
            status = 404;
            answer = new JSONObject().put("errorMessages", new JSONArray().put("Not found: " + method + " " + exchange.getRequestURI()));
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

}
