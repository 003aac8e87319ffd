package com.selnorio.sfdc.d;

import java.io.IOException;
import java.nio.file.*;

import org.json.JSONObject;

/** The export history: one JSON line a record in history.jsonl in the app folder. */
public class b {

    public void a(com.selnorio.sfdc.b.b record) throws IOException {
        JSONObject line = new JSONObject().put("label", record.c).put("kind", record.m).put("trigger", record.l)
                .put("outputFolder", record.n).put("start", record.j).put("end", record.k).put("status", record.d)
                .put("records", record.e).put("rows", record.f).put("error", record.i);
        Files.writeString(com.selnorio.sfdc.util.d.a().resolve("history.jsonl"), line + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
