package com.selnorio.sfdc;

import java.nio.file.Files;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import com.selnorio.sfdc.util.d;

/** Starts stubs/StandIn.java once, on a free port with pages of 2 records, and keeps what it prints. */
public final class Stand {

    private static final BlockingQueue<String> LINES = new LinkedBlockingQueue<>();
    public static String url;

    /** A new app folder whose settings point at the stand-in, which the first call starts. */
    public static com.selnorio.sfdc.util.b home(String... settings) throws Exception {
        if (url == null) {
            Process process = java("stubs/StandIn.java", "0", "2");
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            new Thread(() -> process.inputReader().lines().forEach(LINES::add)).start();
            url = next("StandIn listening on ").substring(21);
        }
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        d.b();
        Files.writeString(d.a().resolve("config.properties"), "api_url=" + url + "\n" + String.join("\n", settings));
        return com.selnorio.sfdc.util.b.a();
    }

    /** Starts java on the test class path with these arguments. */
    public static Process java(String... args) throws Exception {
        return new ProcessBuilder(Stream.concat(Stream.of(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path")), Stream.of(args)).toList()).redirectErrorStream(true).start();
    }

    /** The next printed line that holds the text; the lines before it are dropped. */
    public static String next(String text) throws InterruptedException {
        String[] line = new String[1];
        until(() -> (line[0] = LINES.poll()) != null && line[0].contains(text));
        return line[0];
    }

    /** Waits up to a minute for the condition. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            if (tries == 600) throw new AssertionError("Timed out");
            Thread.sleep(100);
        }
    }
}
