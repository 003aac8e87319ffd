package com.selnorio.sfdc.d;

import java.io.IOException;
import java.net.*;
import java.net.http.*;
import java.util.*;

import org.json.*;

import com.selnorio.sfdc.b.b.b_2;

/** The Salesforce connection: the SOAP login, then the REST API; a status of 400 or more throws its message. */
public class a {

    private static final String API = "/services/data/v59.0";

    private final HttpClient http = HttpClient.newHttpClient();
    private String sessionId;
    private String instanceUrl;

    public void a() {
        if (sessionId == null) throw new IllegalStateException("Not logged in to Salesforce");
    }

    /** Logs in, keeping the session id and the instance URL; a SOAP fault throws its faultstring. */
    public void b(String loginUrl, String username, String password) throws Exception {
        String answer = http.send(HttpRequest.newBuilder(URI.create(loginUrl + "/services/Soap/u/59.0"))
                .header("Content-Type", "text/xml")
                .header("SOAPAction", "login")
                .POST(HttpRequest.BodyPublishers.ofString("<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                        + "<env:Body><login xmlns=\"urn:partner.soap.sforce.com\"><username>" + escape(username)
                        + "</username><password>" + escape(password) + "</password></login></env:Body></env:Envelope>"))
                .build(), HttpResponse.BodyHandlers.ofString()).body();
        if (answer.contains("<faultstring>")) throw new IOException(tag(answer, "faultstring"));
        String serverUrl = tag(answer, "serverUrl");
        instanceUrl = serverUrl.substring(0, serverUrl.indexOf("/services"));
        sessionId = tag(answer, "sessionId");
    }

    /** The object names (describeGlobal). */
    public List<String> c() throws Exception {
        List<String> names = new ArrayList<>();
        for (Object item : f(API + "/sobjects").getJSONArray("sobjects")) names.add(((JSONObject) item).getString("name"));
        return names;
    }

    /** An object's fields (describe). */
    public List<b_2> d(String objectName) throws Exception {
        List<b_2> fields = new ArrayList<>();
        for (Object item : f(API + "/sobjects/" + objectName + "/describe").getJSONArray("fields")) {
            JSONObject json = (JSONObject) item;
            b_2 field = new b_2();
            field.a = json.getString("name");
            field.b = json.getString("label");
            field.c = json.getString("type");
            field.d = json.getJSONArray("referenceTo").toList();
            fields.add(field);
        }
        return fields;
    }

    /** The first page of a SOQL query, through queryAll (deleted records too) when all is set. */
    public JSONObject e(String soql, boolean all) throws Exception {
        return f(API + (all ? "/queryAll?q=" : "/query?q=") + URLEncoder.encode(soql, "UTF-8"));
    }

    /** GETs a path of the instance, such as a query's nextRecordsUrl. */
    public JSONObject f(String path) throws Exception {
        a();
        HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(instanceUrl + path))
                .header("Authorization", "Bearer " + sessionId)
                .build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() >= 400) {
            throw new IOException(new JSONArray(response.body()).getJSONObject(0).getString("message"));
        }
        return new JSONObject(response.body());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // The text of the element with this name, whatever its namespace prefix.
    private static String tag(String xml, String name) {
        return xml.replaceAll("(?s).*<(?:\\w+:)?" + name + ">(.*?)</.*", "$1");
    }
}
