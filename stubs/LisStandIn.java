/*
 * Stand-in for the laboratory information system (LIS) that the program posts results to.
 * It is not the LIS: it only accepts what the program sends and serves a few test parameters.
 * Listens on 127.0.0.1 only.
 *
 *   java stubs/LisStandIn.java [port] [parameters-file] [received-folder]
 *   defaults: 8088  stubs/lis-test-parameters.json  lis-received (beside the parameters file)
 *
 * Point the program at it with the setting ALIS_IP = 127.0.0.1:<port>.
 *
 *   POST /api/machine-results                      JSON body, appended to results.jsonl; answers {"status":"ok"}
 *   POST /api/machine-results/upload               multipart/form-data, each file[] part saved under uploads/
 *   GET  /api/machines/{machineId}/test-parameters JSON array of the rows of the parameters file whose
 *                                                  machine_id is machineId (rows are flat JSON objects)
 * Everything received is also printed to stdout.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LisStandIn {

    static Path received;
    static Path parametersFile;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        parametersFile = Path.of(args.length > 1 ? args[1] : "stubs/lis-test-parameters.json").toAbsolutePath();
        received = args.length > 2 ? Path.of(args[2]) : parametersFile.getParent().resolve("lis-received");
        Files.createDirectories(received.resolve("uploads"));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/machine-results", LisStandIn::results);
        server.createContext("/api/machine-results/upload", LisStandIn::upload);
        server.createContext("/api/machines/", LisStandIn::testParameters);
        server.start();
        System.out.println("LIS stand-in listening on http://127.0.0.1:" + port + ", keeping what it receives in " + received);
    }

    static void results(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) { answer(ex, 405, "{\"status\":\"method not allowed\"}"); return; }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Files.writeString(received.resolve("results.jsonl"), body.replace("\r", "").replace("\n", " ") + System.lineSeparator(),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        System.out.println(LocalDateTime.now() + " results received: " + body);
        answer(ex, 200, "{\"status\":\"ok\"}");
    }

    static void upload(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) { answer(ex, 405, "{\"status\":\"method not allowed\"}"); return; }
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        int saved = 0;
        for (String part : b.find() ? body.split(Pattern.quote("--" + b.group(1))) : new String[0]) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"file\\[\\]\"; filename=\"([^\"]*)\"").matcher(part);
            if (split < 0 || !name.find()) continue;
            String content = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            String fileName = System.currentTimeMillis() + "-" + Path.of(name.group(1)).getFileName();
            Files.write(received.resolve("uploads").resolve(fileName), content.getBytes(StandardCharsets.ISO_8859_1));
            System.out.println(LocalDateTime.now() + " file received: " + name.group(1) + System.lineSeparator()
                    + new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            saved++;
        }
        answer(ex, saved > 0 ? 200 : 400, "{\"status\":\"" + (saved > 0 ? "ok" : "no file[] part") + "\",\"files\":" + saved + "}");
    }

    static void testParameters(HttpExchange ex) throws IOException {
        Matcher path = Pattern.compile("/api/machines/([^/]+)/test-parameters/?").matcher(ex.getRequestURI().getPath());
        if (!ex.getRequestMethod().equals("GET") || !path.matches()) { answer(ex, 404, "{\"status\":\"not found\"}"); return; }
        List<String> rows = new ArrayList<>();
        Matcher row = Pattern.compile("\\{[^{}]*\\}").matcher(Files.readString(parametersFile));
        while (row.find()) {
            Matcher id = Pattern.compile("\"machine_id\"\\s*:\\s*\"?([^\",}]*)\"?").matcher(row.group());
            if (id.find() && id.group(1).trim().equals(path.group(1))) rows.add(row.group());
        }
        System.out.println(LocalDateTime.now() + " test parameters of machine " + path.group(1) + ": " + rows.size() + " rows");
        answer(ex, 200, "[" + String.join(",", rows) + "]");
    }

    static void answer(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
