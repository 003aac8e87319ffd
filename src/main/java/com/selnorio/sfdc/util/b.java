package com.selnorio.sfdc.util;

import java.io.*;
import java.nio.file.*;
import java.util.Properties;

/** The settings, kept as config.properties in the app folder; a missing file gives the defaults. */
public class b {

    private final Properties props = new Properties();

    public static b a() throws IOException {
        b cfg = new b();
        if (Files.exists(file())) {
            try (Reader in = Files.newBufferedReader(file())) {
                cfg.props.load(in);
            }
        }
        return cfg;
    }

    /** The URL of the maker's licence and analytics server. */
    public String b() {
        return props.getProperty("api_url", "http://localhost:8787");
    }

    /** The folder the exports are written to. */
    public Path c() {
        String dir = props.getProperty("export_dir");
        return dir != null ? Path.of(dir) : d.a().resolve("exports");
    }

    public String d() {
        return props.getProperty("activation_id");
    }

    /** Forgets the activation once it is released. */
    public void e() throws IOException {
        props.remove("activation_id");
        props.remove("registered");
        save();
    }

    public boolean f() {
        return Boolean.parseBoolean(props.getProperty("registered"));
    }

    /** Stores the activation id that registration returned. */
    public void g(String activationId) throws IOException {
        props.setProperty("activation_id", activationId);
        props.setProperty("registered", "true");
        save();
    }

    public boolean l() {
        return Boolean.parseBoolean(props.getProperty("file_logging"));
    }

    private void save() throws IOException {
        try (Writer out = Files.newBufferedWriter(file())) {
            props.store(out, null);
        }
    }

    private static Path file() {
        return d.a().resolve("config.properties");
    }
}
