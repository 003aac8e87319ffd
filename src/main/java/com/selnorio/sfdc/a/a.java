package com.selnorio.sfdc.a;

import java.io.IOException;
import java.net.URI;
import java.net.http.*;

import org.json.JSONObject;

/** The client of the maker's licence and analytics server, at the api_url setting. */
public class a {

    private final HttpClient http = HttpClient.newHttpClient();
    private final String baseUrl;

    public a() throws IOException {
        baseUrl = com.selnorio.sfdc.util.b.a().b();
    }

    /** POSTs the body as JSON; a status of 400 or more, or "success": false, throws the server's message. */
    public JSONObject a(String path, JSONObject body) throws Exception {
        HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(baseUrl + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build(), HttpResponse.BodyHandlers.ofString());
        JSONObject answer = new JSONObject(response.body());
        if (response.statusCode() >= 400 || !answer.optBoolean("success", true)) {
            throw new IOException(answer.optString("message"));
        }
        return answer;
    }
}
