/*
 * Stand-in for two servers that cannot be had here (see README):
 * - Salesforce: partner SOAP login, describeGlobal, describe, query and queryAll over the users and
 *   objects of stubs/salesforce.json, the SOQL run as it is on an in-memory H2 database.
 * - The maker's licence and analytics server: every /license/ request is refused, always;
 *   /analytics/event.php is accepted. Each such request is printed as one line.
 * Arguments: the port (8787) and the records a query page (2000).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.*;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

public class StandIn {

    static final String API = "/services/data/v59.0";
    static JSONObject data;
    static Connection db;
    static String base;
    static int pageSize;
    static final Set<String> sessions = new HashSet<>();
    // The records of each query run so far, by cursor id, for nextRecordsUrl.
    static final List<List<JSONObject>> cursors = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        pageSize = args.length > 1 ? Integer.parseInt(args[1]) : 2000;
        base = "http://127.0.0.1:" + port;
        data = new JSONObject(Files.readString(Path.of("stubs", "salesforce.json")));

        // Each object is a table (for queryAll) and a view in LIVE without the deleted records (for query).
        // Identifiers keep their case, so the columns come back with the field names.
        db = DriverManager.getConnection("jdbc:h2:mem:salesforce;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        db.createStatement().execute("CREATE SCHEMA LIVE");
        for (String name : objects().keySet()) {
            List<String> columns = new ArrayList<>();
            List<String> types = new ArrayList<>();
            for (JSONObject field : list(objects().getJSONObject(name), "fields")) {
                String column = field.getString("name");
                columns.add(column);
                types.add(column + (field.getString("type").equals("boolean") ? " BOOLEAN" : " VARCHAR"));
            }
            db.createStatement().execute("CREATE TABLE " + name + " (" + String.join(", ", types) + ")");
            db.createStatement().execute("CREATE VIEW LIVE." + name + " AS SELECT * FROM " + name
                    + (columns.contains("IsDeleted") ? " WHERE NOT IsDeleted" : ""));
            PreparedStatement insert = db.prepareStatement("INSERT INTO " + name + " (" + String.join(", ", columns)
                    + ") VALUES (" + "?, ".repeat(columns.size() - 1) + "?)");
            for (JSONObject record : list(objects().getJSONObject(name), "records")) {
                for (int i = 0; i < columns.size(); i++) insert.setObject(i + 1, record.opt(columns.get(i)));
                insert.executeUpdate();
            }
        }

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StandIn::handle);
        server.start();
        System.out.println("StandIn listening on " + base);
    }

    static void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        int status = 200;
        Object answer;
        try {
            if (path.startsWith("/license/") || path.equals("/analytics/event.php")) {
                System.out.println(path + " " + body);
                boolean licence = path.startsWith("/license/");
                status = licence ? 403 : 200;
                answer = new JSONObject().put("success", !licence).put("message", licence ? "Licence refused by the stand-in." : "OK");
            } else if (path.startsWith("/services/Soap/")) {
                String password = data.getJSONObject("users").optString(tag(body, "username"), null);
                if (tag(body, "password").equals(password)) {
                    String session = UUID.randomUUID().toString();
                    sessions.add(session);
                    answer = soap("<loginResponse><result><serverUrl>" + base + "/services/Soap/u/59.0</serverUrl><sessionId>"
                            + session + "</sessionId></result></loginResponse>");
                } else {
                    status = 500;
                    answer = soap("<soapenv:Fault><faultcode>INVALID_LOGIN</faultcode><faultstring>INVALID_LOGIN: Invalid username, "
                            + "password, security token; or user locked out.</faultstring></soapenv:Fault>");
                }
            } else if (!sessions.contains(auth.replace("Bearer ", ""))) {
                status = 401;
                answer = error("INVALID_SESSION_ID", "Session expired or invalid");
            } else if (path.equals(API + "/sobjects")) {
                JSONArray names = new JSONArray();
                for (String name : objects().keySet()) names.put(new JSONObject().put("name", name).put("label", name));
                answer = new JSONObject().put("sobjects", names);
            } else if (path.endsWith("/describe") && objects().has(path.split("/")[5])) {
                JSONArray fields = new JSONArray();
                for (JSONObject field : list(objects().getJSONObject(path.split("/")[5]), "fields")) {
                    fields.put(new JSONObject(field.toMap()).put("label", field.get("name"))
                            .put("referenceTo", field.optJSONArray("referenceTo", new JSONArray())));
                }
                answer = new JSONObject().put("fields", fields);
            } else if (path.equals(API + "/query") || path.equals(API + "/queryAll")) {
                db.setSchema(path.endsWith("All") ? "PUBLIC" : "LIVE");
                String soql = URLDecoder.decode(exchange.getRequestURI().getRawQuery().substring(2), StandardCharsets.UTF_8);
                List<JSONObject> records = new ArrayList<>();
                try (ResultSet result = db.createStatement().executeQuery(soql)) {
                    while (result.next()) {
                        JSONObject record = new JSONObject();
                        for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
                            Object value = result.getObject(i);
                            record.put(result.getMetaData().getColumnLabel(i), value == null ? JSONObject.NULL : value);
                        }
                        records.add(record);
                    }
                }
                cursors.add(records);
                answer = page(cursors.size() - 1, 0);
            } else if (path.startsWith(API + "/query/")) {
                String[] cursor = path.substring(API.length() + 7).split("-");
                answer = page(Integer.parseInt(cursor[0]), Integer.parseInt(cursor[1]));
            } else {
                status = 404;
                answer = error("NOT_FOUND", "The requested resource does not exist");
            }
        } catch (SQLException e) {
            status = 400;
            answer = error("MALFORMED_QUERY", e.getMessage());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // One page of a query's records from the given offset, with the URL of the next page while there is one.
    static JSONObject page(int cursor, int from) {
        List<JSONObject> records = cursors.get(cursor);
        int to = Math.min(records.size(), from + pageSize);
        JSONObject page = new JSONObject().put("totalSize", records.size()).put("done", to == records.size())
                .put("records", records.subList(from, to));
        return to < records.size() ? page.put("nextRecordsUrl", API + "/query/" + cursor + "-" + to) : page;
    }

    static JSONObject objects() {
        return data.getJSONObject("objects");
    }

    static List<JSONObject> list(JSONObject object, String key) {
        List<JSONObject> items = new ArrayList<>();
        for (Object item : object.getJSONArray(key)) items.add((JSONObject) item);
        return items;
    }

    static JSONArray error(String code, String message) {
        return new JSONArray().put(new JSONObject().put("errorCode", code).put("message", message));
    }

    static String soap(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "xmlns=\"urn:partner.soap.sforce.com\"><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
    }

    // The unescaped text of the first element with this name, whatever its namespace prefix.
    static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + ">(.*?)</", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : "";
    }
}
