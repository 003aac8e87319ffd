package com.selnorio.sfdc.d;

import java.util.logging.Logger;

import org.json.JSONObject;

/** Usage analytics, sent to the maker's server by a job scheduler of its own; failures are only logged. */
public class d {

    private static final Logger LOG = Logger.getLogger(d.class.getName());

    private static d instance;

    private String activationId;
    private String version;
    private final com.selnorio.sfdc.c.a sender = new com.selnorio.sfdc.c.a();
    // Made by the first event, on the sender's thread, and kept for the rest.
    private com.selnorio.sfdc.a.a client;

    public static void a(String activationId, String version) {
        instance = new d();
        instance.activationId = activationId;
        instance.version = version;
        instance.sender.a();
    }

    public static d a() {
        return instance;
    }

    public void a(String event, String label, String value) {
        JSONObject body = new JSONObject().put("event", event).put("label", label).put("value", value)
                .put("activation_id", activationId).put("version", version);
        sender.b(() -> {
            try {
                if (client == null) client = new com.selnorio.sfdc.a.a();
                client.a("/analytics/event.php", body);
            } catch (Exception e) {
                LOG.fine("Analytics event not sent: " + e.getMessage());
            }
        });
    }
}
