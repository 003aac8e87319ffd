/*
 * Stand-in for Salesforce (login, describeGlobal, describe, query, queryAll: stubs/salesforce.json
 * in H2) and the maker's server (refuses /license/, accepts /analytics/; prints those requests).
 * Arguments: the port (8787; 0 for a free one) and the records a page (2000).
 */

import com.sun.net.httpserver.*;
import java.net.*;
import java.nio.file.*;
import java.sql.*;
import java.util.*;
import org.json.*;

public class StandIn {

    static final String API = "/services/data/v59.0";
    static JSONObject data, objects;
    static Connection db;
    static String base;
    static int pageSize;
    static final Set<String> sessions = new HashSet<>();
    // The records of each query run so far, for nextRecordsUrl.
    static final List<List<JSONObject>> cursors = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        pageSize = args.length > 1 ? Integer.parseInt(args[1]) : 2000;
        data = new JSONObject(Files.readString(Path.of("stubs", "salesforce.json")));
        objects = data.getJSONObject("objects");

        // Each object is a table (for queryAll) and a view in LIVE without the deleted records (for
        // query). Identifiers keep their case, so the columns come back with the field names.
        db = DriverManager.getConnection("jdbc:h2:mem:sf;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        db.createStatement().execute("CREATE SCHEMA LIVE");
        for (String name : objects.keySet()) {
            List<String> columns = new ArrayList<>();
            for (Object item : objects.getJSONObject(name).getJSONArray("fields")) {
                JSONObject field = (JSONObject) item;
                columns.add(field.getString("name"));
                // Each label is set to the field's API name, whereas Salesforce's describe gives a
                // separate display label.
                field.put("label", field.get("name")).put("referenceTo", field.optJSONArray("referenceTo", new JSONArray()));
            }
            db.createStatement().execute("CREATE TABLE " + name + " (" + String.join(" VARCHAR, ", columns) + " VARCHAR)");
            db.createStatement().execute("CREATE VIEW LIVE." + name + " AS SELECT * FROM " + name
                    + (columns.contains("IsDeleted") ? " WHERE NOT IsDeleted" : ""));
            PreparedStatement insert = db.prepareStatement("INSERT INTO " + name + " VALUES (" + "?, ".repeat(columns.size() - 1) + "?)");
            for (Object record : objects.getJSONObject(name).getJSONArray("records")) {
                for (int i = 0; i < columns.size(); i++) insert.setObject(i + 1, ((JSONObject) record).opt(columns.get(i)));
                insert.executeUpdate();
            }
        }

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8787), 0);
        server.createContext("/", StandIn::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.out.println("StandIn listening on " + base);
    }

    static void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes());
        String session = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", "");
        String[] parts = path.split("/");
        if (path.startsWith("/license/") || path.equals("/analytics/event.php")) {
            System.out.println(path + " " + body);
            boolean licence = parts[1].equals("license");
            send(exchange, licence ? 403 : 200, new JSONObject().put("success", !licence).put("message", licence ? "Licence refused by the stand-in." : "OK"));
        } else if (path.startsWith("/services/Soap/")) {
            boolean known = tag(body, "password").equals(data.getJSONObject("users").optString(tag(body, "username"), null));
            session = UUID.randomUUID().toString();
            if (known) sessions.add(session);
            send(exchange, known ? 200 : 500, "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                    + (known ? "<loginResponse><result><serverUrl>" + base + "/services/Soap/u/59.0</serverUrl><sessionId>" + session
                            + "</sessionId></result></loginResponse>"
                            : "<soapenv:Fault><faultstring>INVALID_LOGIN: Invalid username or password.</faultstring></soapenv:Fault>")
                    + "</soapenv:Body></soapenv:Envelope>");
        } else if (!sessions.contains(session)) {
            send(exchange, 401, error("INVALID_SESSION_ID", "Session expired or invalid"));
        } else if (path.equals(API + "/sobjects")) {
            JSONArray names = new JSONArray();
            for (String name : objects.keySet()) names.put(new JSONObject().put("name", name).put("label", name));
            // Each entry carries only name and label, unlike Salesforce's describeGlobal, which
            // returns many more attributes per object.
            send(exchange, 200, new JSONObject().put("sobjects", names));
        } else if (path.endsWith("/describe") && objects.has(parts[5])) {
            send(exchange, 200, new JSONObject().put("fields", objects.getJSONObject(parts[5]).get("fields")));
        } else if (path.matches(API + "/query(All)?")) {
            List<JSONObject> records = new ArrayList<>();
            try {
                db.setSchema(path.endsWith("All") ? "PUBLIC" : "LIVE");
                // The text after "q=" runs as H2 SQL as it stands rather than being parsed as SOQL
                // the way Salesforce does, so only queries that are also valid SQL here succeed.
                ResultSet result = db.createStatement().executeQuery(URLDecoder.decode(exchange.getRequestURI().getRawQuery().substring(2), "UTF-8"));
                while (result.next()) {
                    JSONObject record = new JSONObject();
                    for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
                        record.put(result.getMetaData().getColumnLabel(i), Objects.requireNonNullElse(result.getObject(i), JSONObject.NULL));
                    }
                    records.add(record);
                }
            } catch (SQLException e) {
                send(exchange, 400, error("MALFORMED_QUERY", e.getMessage()));
                return;
            }
            // Cursors are kept for the life of the process, whereas Salesforce query locators
            // expire.
            cursors.add(records);
            send(exchange, 200, page(cursors.size() - 1 + "-0"));
        } else if (path.startsWith(API + "/query/")) {
            send(exchange, 200, page(parts[5]));
        } else {
            send(exchange, 404, error("NOT_FOUND", "Not found"));
        }
    }

    static void send(HttpExchange exchange, int status, Object answer) throws java.io.IOException {
        byte[] bytes = answer.toString().getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    // The page of a query's records at "cursor-offset", with the URL of the next page while there is one.
    static JSONObject page(String at) {
        String[] cursor = at.split("-");
        List<JSONObject> records = cursors.get(Integer.parseInt(cursor[0]));
        int from = Integer.parseInt(cursor[1]), to = Math.min(records.size(), from + pageSize);
        // The page has no totalSize and the records carry no attributes object, though
        // Salesforce's query responses include both.
        JSONObject page = new JSONObject().put("done", to == records.size())
                .put("records", records.subList(from, to));
        return to < records.size() ? page.put("nextRecordsUrl", API + "/query/" + cursor[0] + "-" + to) : page;
    }

    static JSONArray error(String code, String message) {
        return new JSONArray().put(new JSONObject().put("errorCode", code).put("message", message));
    }

    // The unescaped text of the element with this name, whatever its namespace prefix.
    static String tag(String xml, String name) {
        return xml.replaceAll("(?s).*<(?:\\w+:)?" + name + ">(.*?)</.*", "$1").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
