/*
 * Stand-in for two servers that cannot be had here; arguments: port (8787), records a page (2000).
 * Salesforce: login, describeGlobal, describe, query and queryAll over stubs/salesforce.json, the
 * SOQL run as it is on H2. The maker's server: every /license/ request is refused, always, and
 * /analytics/event.php is accepted; each such request is printed as one line.
 */

import com.sun.net.httpserver.*;
import java.net.*;
import java.nio.file.*;
import java.sql.*;
import java.util.*;
import java.util.regex.*;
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
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        pageSize = args.length > 1 ? Integer.parseInt(args[1]) : 2000;
        base = "http://127.0.0.1:" + port;
        data = new JSONObject(Files.readString(Path.of("stubs", "salesforce.json")));
        objects = data.getJSONObject("objects");

        // Each object is a table (for queryAll) and a view in LIVE without the deleted records (for
        // query). Identifiers keep their case, so the columns come back with the field names.
        db = DriverManager.getConnection("jdbc:h2:mem:sf;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        db.createStatement().execute("CREATE SCHEMA LIVE");
        for (String name : objects.keySet()) {
            List<String> columns = new ArrayList<>(), types = new ArrayList<>();
            for (Object item : objects.getJSONObject(name).getJSONArray("fields")) {
                JSONObject field = (JSONObject) item;
                String column = field.getString("name");
                columns.add(column);
                types.add(column + (field.getString("type").equals("boolean") ? " BOOLEAN" : " VARCHAR"));
                field.put("label", column).put("referenceTo", field.optJSONArray("referenceTo", new JSONArray()));
            }
            db.createStatement().execute("CREATE TABLE " + name + " (" + String.join(", ", types) + ")");
            db.createStatement().execute("CREATE VIEW LIVE." + name + " AS SELECT * FROM " + name
                    + (columns.contains("IsDeleted") ? " WHERE NOT IsDeleted" : ""));
            PreparedStatement insert = db.prepareStatement("INSERT INTO " + name + " VALUES (" + "?, ".repeat(columns.size() - 1) + "?)");
            for (Object record : objects.getJSONObject(name).getJSONArray("records")) {
                for (int i = 0; i < columns.size(); i++) insert.setObject(i + 1, ((JSONObject) record).opt(columns.get(i)));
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
        String body = new String(exchange.getRequestBody().readAllBytes());
        String session = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", "");
        String[] parts = path.split("/");
        int status = 200;
        Object answer;
        try {
            if (path.startsWith("/license/") || path.equals("/analytics/event.php")) {
                System.out.println(path + " " + body);
                status = parts[1].equals("license") ? 403 : 200;
                answer = new JSONObject().put("success", status == 200).put("message", status == 200 ? "OK" : "Licence refused by the stand-in.");
            } else if (path.startsWith("/services/Soap/")) {
                if (tag(body, "password").equals(data.getJSONObject("users").optString(tag(body, "username"), null))) {
                    session = UUID.randomUUID().toString();
                    sessions.add(session);
                    answer = soap("<loginResponse><result><serverUrl>" + base + "/services/Soap/u/59.0</serverUrl><sessionId>"
                            + session + "</sessionId></result></loginResponse>");
                } else {
                    status = 500;
                    answer = soap("<soapenv:Fault><faultcode>INVALID_LOGIN</faultcode><faultstring>INVALID_LOGIN: Invalid username, "
                            + "password, security token; or user locked out.</faultstring></soapenv:Fault>");
                }
            } else if (!sessions.contains(session)) {
                status = 401;
                answer = error("INVALID_SESSION_ID", "Session expired or invalid");
            } else if (path.equals(API + "/sobjects")) {
                JSONArray names = new JSONArray();
                for (String name : objects.keySet()) names.put(new JSONObject().put("name", name).put("label", name));
                answer = new JSONObject().put("sobjects", names);
            } else if (path.endsWith("/describe") && objects.has(parts[5])) {
                answer = new JSONObject().put("fields", objects.getJSONObject(parts[5]).get("fields"));
            } else if (path.equals(API + "/query") || path.equals(API + "/queryAll")) {
                db.setSchema(path.endsWith("All") ? "PUBLIC" : "LIVE");
                List<JSONObject> records = new ArrayList<>();
                ResultSet result = db.createStatement().executeQuery(URLDecoder.decode(exchange.getRequestURI().getRawQuery().substring(2), "UTF-8"));
                while (result.next()) {
                    JSONObject record = new JSONObject();
                    for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
                        record.put(result.getMetaData().getColumnLabel(i), Objects.requireNonNullElse(result.getObject(i), JSONObject.NULL));
                    }
                    records.add(record);
                }
                cursors.add(records);
                answer = page(cursors.size() - 1 + "-0");
            } else if (path.startsWith(API + "/query/")) {
                answer = page(parts[5]);
            } else {
                status = 404;
                answer = error("NOT_FOUND", "The requested resource does not exist");
            }
        } catch (SQLException e) {
            status = 400;
            answer = error("MALFORMED_QUERY", e.getMessage());
        }
        byte[] bytes = answer.toString().getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    // The page of a query's records at "cursor-offset", with the URL of the next page while there is one.
    static JSONObject page(String at) {
        List<JSONObject> records = cursors.get(Integer.parseInt(at.split("-")[0]));
        int from = Integer.parseInt(at.split("-")[1]), to = Math.min(records.size(), from + pageSize);
        JSONObject page = new JSONObject().put("totalSize", records.size()).put("done", to == records.size())
                .put("records", records.subList(from, to));
        return to < records.size() ? page.put("nextRecordsUrl", API + "/query/" + at.split("-")[0] + "-" + to) : page;
    }

    static JSONArray error(String code, String message) {
        return new JSONArray().put(new JSONObject().put("errorCode", code).put("message", message));
    }

    static String soap(String body) {
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>" + body
                + "</soapenv:Body></soapenv:Envelope>";
    }

    // The unescaped text of the first element with this name, whatever its namespace prefix.
    static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + ">(.*?)</", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : "";
    }
}
