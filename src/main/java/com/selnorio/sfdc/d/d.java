package com.selnorio.sfdc.d;

import java.util.concurrent.*;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Usage analytics, sent to the maker's server on one background daemon thread so the EDT never
 * waits; a failure is only logged.
 */
public class d {

    private static final Logger LOG = Logger.getLogger(d.class.getName());

    private static d instance;

    private final String activationId;
    private final String version;
    private final ExecutorService sender = Executors.newSingleThreadExecutor(job -> {
        Thread thread = new Thread(job, "analytics");
        thread.setDaemon(true);
        return thread;
    });

    private d(String activationId, String version) {
        this.activationId = activationId;
        this.version = version;
    }

    public static void a(String activationId, String version) {
        instance = new d(activationId, version);
    }

    /** The one instance, or null before a(activationId, version). */
    public static d a() {
        return instance;
    }

    public void a(String event, String label, String value) {
        JSONObject body = new JSONObject().put("event", event).put("label", label).put("value", value)
                .put("activation_id", activationId).put("version", version);
        sender.execute(() -> {
            try {
                new com.selnorio.sfdc.a.a().a("/analytics/event.php", body);
            } catch (Exception e) {
                LOG.fine("Analytics event not sent: " + e.getMessage());
            }
        });
    }
}
