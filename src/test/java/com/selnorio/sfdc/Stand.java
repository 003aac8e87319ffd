package com.selnorio.sfdc;

import java.io.*;
import java.net.ServerSocket;
import java.nio.file.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

/**
 * Starts stubs/StandIn.java once for all tests, on a free port with pages of 2 records, and keeps
 * the lines it prints.
 */
public final class Stand {

    private static final BlockingQueue<String> LINES = new LinkedBlockingQueue<>();
    private static String url;

    /** The stand-in's URL; the first call starts it. */
    public static synchronized String url() {
        if (url != null) return url;
        try (ServerSocket socket = new ServerSocket(0)) {
            int port = socket.getLocalPort();
            socket.close();
            Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                    System.getProperty("java.class.path"), "stubs/StandIn.java", "" + port, "2").redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            Thread reader = new Thread(() -> out.lines().forEach(LINES::add));
            reader.setDaemon(true);
            reader.start();
            next("listening");
            return url = "http://127.0.0.1:" + port;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next printed line that holds the text; the lines before it are dropped. */
    public static String next(String text) throws InterruptedException {
        for (String line; (line = LINES.poll(60, TimeUnit.SECONDS)) != null; ) {
            if (line.contains(text)) return line;
        }
        throw new AssertionError("The stand-in printed no line with " + text);
    }

    /** Waits up to 30 s for the condition. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            if (tries == 300) throw new AssertionError("Timed out");
            Thread.sleep(100);
        }
    }

    /** A new app folder whose settings point at the stand-in, with the given lines added. */
    public static com.selnorio.sfdc.util.b home(String... settings) throws IOException {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        com.selnorio.sfdc.util.d.b();
        Files.writeString(com.selnorio.sfdc.util.d.a().resolve("config.properties"), "api_url=" + url() + "\n" + String.join("\n", settings));
        return com.selnorio.sfdc.util.b.a();
    }
}
