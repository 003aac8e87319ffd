package com.selnorio.sfdc.util;

import java.io.IOException;
import java.nio.file.*;
import java.util.concurrent.ExecutionException;

/** The app folder, ~/.sfdc_exporter, and the message shown for a failure. */
public class d {

    public static Path a() {
        return Path.of(System.getProperty("user.home"), ".sfdc_exporter");
    }

    public static void b() throws IOException {
        Files.createDirectories(a().resolve("logs"));
    }

    /** The cause's message for an ExecutionException, else the message, else the class name. */
    public static String a(Throwable failure) {
        if (failure instanceof ExecutionException) failure = failure.getCause();
        return failure.getMessage() != null ? failure.getMessage() : failure.getClass().getSimpleName();
    }
}
