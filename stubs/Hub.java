// A stand-in for the PC's transfer server and the relay, which are outside this project: it keeps
// the transfers in memory and serves the same state on every port it is given (8766 plays the PC
// on the LAN, another port the relay). Only what TransferService calls is here.
// Run: java -cp GSON_JAR stubs/Hub.java 8766 8767 phone=TOKEN pc=TOKEN
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Hub {
    public static final int CHUNK = 64 * 1024;
    final Map<String, String> names = new HashMap<>();
    final List<HttpServer> servers = new ArrayList<>();
    // Concurrent, since the tests read them while the server thread writes.
    public final Map<String, Transfer> transfers = new ConcurrentHashMap<>();
    public final Map<String, Boolean> receiving = new ConcurrentHashMap<>();

    public static class Transfer {
        public final String id = UUID.randomUUID().toString().replace("-", "");
        final String name, sender, recipient;
        final long size;
        public final ByteArrayOutputStream content = new ByteArrayOutputStream();
        public volatile String status = "uploading";
        public volatile String sha256 = "";

        Transfer(String sender, String recipient, String name, long size) {
            this.sender = sender;
            this.recipient = recipient;
            this.name = name;
            this.size = size;
        }

        JsonObject json() {
            JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("name", name);
            json.addProperty("size", size);
            json.addProperty("sha256", sha256);
            json.addProperty("sender", sender);
            json.addProperty("recipient", recipient);
            json.addProperty("status", status);
            json.addProperty("uploaded", content.size());
            return json;
        }
    }

    /** Arguments: ports to listen on, and name=token pairs for the devices. */
    public Hub(String... arguments) throws IOException {
        for (String argument : arguments) {
            String[] pair = argument.split("=", 2);
            if (pair.length == 2) {
                names.put(pair[1], pair[0]);
                continue;
            }
            HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(argument)), 0);
            server.createContext("/", this::handle);
            server.start();
            servers.add(server);
        }
    }

    public static void main(String[] arguments) throws IOException {
        new Hub(arguments);
    }

    public void stop() {
        servers.forEach(server -> server.stop(0));
    }

    public synchronized Transfer create(String sender, String recipient, String name, long size) {
        Transfer transfer = new Transfer(sender, recipient, name, size);
        transfers.put(transfer.id, transfer);
        // Appending nothing makes a 0-byte file ready at once.
        append(transfer, new byte[0]);
        return transfer;
    }

    /** Adds uploaded bytes; the complete file gets its checksum and becomes ready. */
    public synchronized void append(Transfer transfer, byte[] bytes) {
        transfer.content.writeBytes(bytes);
        if (transfer.content.size() < transfer.size) return;
        try {
            transfer.sha256 = HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(transfer.content.toByteArray()));
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
        transfer.status = "ready";
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        String token = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String self = names.get(token.replaceFirst("^Bearer ", ""));
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        System.out.println(method + " " + path + " " + self);
        // Path parts: "", "api", "transfers", ID, "content" | "progress" | "ack"
        String[] part = path.split("/");
        Transfer transfer = part.length > 3 ? transfers.get(part[3]) : null;
        JsonObject in = method.equals("POST")
                ? JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject()
                : new JsonObject();
        JsonObject out = new JsonObject();
        if (self == null) {
            reply(exchange, 401, out);
        } else if (method.equals("GET") && path.equals("/api/state")) {
            JsonArray list = new JsonArray();
            for (Transfer each : transfers.values())
                if (each.sender.equals(self) || each.recipient.equals(self)) list.add(each.json());
            out.addProperty("self", self);
            out.add("transfers", list);
            reply(exchange, 200, out);
        } else if (method.equals("POST") && path.equals("/api/heartbeat")) {
            receiving.put(self, in.get("receiving").getAsBoolean());
            reply(exchange, 200, out);
        } else if (method.equals("POST") && path.equals("/api/transfers")) {
            String recipient = in.get("recipient").getAsString();
            if (!names.containsValue(recipient)) {
                reply(exchange, 400, out);
                return;
            }
            out.addProperty("id", create(self, recipient, in.get("name").getAsString(),
                    in.get("size").getAsLong()).id);
            out.addProperty("chunkSize", CHUNK);
            reply(exchange, 200, out);
        } else if (transfer == null || part.length != 5) {
            reply(exchange, 404, out);
        } else if (method.equals("PUT") && part[4].equals("content")) {
            String offset = exchange.getRequestHeaders().getFirst("Upload-Offset");
            if (!transfer.sender.equals(self)) reply(exchange, 403, out);
            else if (body.length > CHUNK) reply(exchange, 413, out);
            else if (!String.valueOf(transfer.content.size()).equals(offset)) reply(exchange, 409, out);
            else {
                append(transfer, body);
                reply(exchange, 200, out);
            }
        } else if (!transfer.recipient.equals(self)) {
            reply(exchange, 403, out);
        } else if (transfer.status.equals("uploading")) {
            reply(exchange, 409, out);
        } else if (method.equals("GET") && part[4].equals("content")) {
            byte[] all = transfer.content.toByteArray();
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (range != null)
                exchange.getResponseHeaders().add("Content-Range",
                        "bytes " + from + "-" + (all.length - 1) + "/" + all.length);
            exchange.sendResponseHeaders(range == null ? 200 : 206, all.length - from);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(all, from, all.length - from);
            }
        } else if (method.equals("POST") && part[4].equals("progress")) {
            // A report that arrives after the ack leaves the transfer received.
            if (!transfer.status.equals("received")) transfer.status = "receiving";
            reply(exchange, 200, out);
        } else if (method.equals("POST") && part[4].equals("ack")) {
            if (!in.get("sha256").getAsString().equals(transfer.sha256)
                    || in.get("size").getAsLong() != transfer.size) {
                reply(exchange, 409, out);
                return;
            }
            transfer.status = "received";
            reply(exchange, 200, out);
        } else {
            reply(exchange, 404, out);
        }
    }

    static void reply(HttpExchange exchange, int code, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
