/*
 * Reads config.properties from the app folder once, in a(), into a Properties map. The getters
 * read that map with defaults, and g and e change the two activation keys and then rewrite the
 * whole file.
 */
package com.selnorio.sfdc.util;

import java.io.*;
import java.nio.file.*;
import java.util.Properties;

/** The settings in config.properties in the app folder: api_url, export_dir, file_logging, the activation. */
public class b {

    private final Properties props = new Properties();

    public static b a() throws IOException {
        b cfg = new b();
        // A missing file leaves the map empty, so every getter returns its default.
        if (Files.exists(file())) {
            try (Reader in = Files.newBufferedReader(file())) {
                cfg.props.load(in);
            }
        }
        return cfg;
    }

    public String b() {
        return props.getProperty("api_url", "http://localhost:8787");
    }

    public Path c() {
        // The default is the exports folder inside the app folder.
        return Path.of(props.getProperty("export_dir", d.a().resolve("exports").toString()));
    }

    public String d() {
        return props.getProperty("activation_id");
    }

    public void e() throws IOException {
        props.remove("activation_id");
        props.remove("registered");
        save();
    }

    public boolean f() {
        // Absent, or any value other than "true" in any case, gives false.
        return Boolean.parseBoolean(props.getProperty("registered"));
    }

    public void g(String activationId) throws IOException {
        props.setProperty("activation_id", activationId);
        props.setProperty("registered", "true");
        save();
    }

    public boolean l() {
        return Boolean.parseBoolean(props.getProperty("file_logging"));
    }

    /**
     * The store rewrites the file from the whole map; newBufferedWriter does not create folders,
     * so the app folder must already exist.
     */
    private void save() throws IOException {
        try (Writer out = Files.newBufferedWriter(file())) {
            props.store(out, null);
        }
    }

    private static Path file() {
        return d.a().resolve("config.properties");
    }
}
