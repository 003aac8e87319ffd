package com.selnorio.sfdc;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.*;

import org.junit.jupiter.api.Test;

class AppTest {

    @Test
    void deactivateSendsTheStoredIdAndKeepsItWhenRefused() throws Exception {
        // Without an id nothing is sent, so the first request seen is the second run's.
        Stand.home();
        Main.main(new String[] {"--deactivate"});
        Stand.home("activation_id=ACT-7");
        Main.main(new String[] {"--deactivate"});
        assertTrue(Stand.next("/license/").contains("\"activation_id\":\"ACT-7\""));
        assertEquals("ACT-7", com.selnorio.sfdc.util.b.a().d());
    }

    @Test
    void analyticsEventReachesTheServer() throws Exception {
        Stand.home();
        com.selnorio.sfdc.d.d.a("ACT-9", "1.0.0");
        com.selnorio.sfdc.d.d.a().a("APP_OPEN", null, null);
        String line = Stand.next("/analytics/event.php");
        assertTrue(line.contains("APP_OPEN") && line.contains("ACT-9"));
    }

    @Test
    void fileLoggingWritesTheLogWithOneHandler() throws Exception {
        Stand.home();
        Main.enableFileLogging();
        Main.enableFileLogging();
        Logger root = Logger.getLogger("");
        List<Handler> files = Arrays.stream(root.getHandlers()).filter(h -> h instanceof FileHandler).toList();
        files.forEach(root::removeHandler);
        files.forEach(Handler::close);
        assertEquals(1, files.size());
        assertTrue(Files.exists(com.selnorio.sfdc.util.d.a().resolve("logs/sfdc_exporter.log.0")));
    }

    @Test
    void schedulerRunsJobsInOrderOnlyAfterItStarts() throws Exception {
        com.selnorio.sfdc.c.a scheduler = new com.selnorio.sfdc.c.a();
        List<Integer> done = new CopyOnWriteArrayList<>();
        for (int job = 1; job <= 3; job++) {
            int number = job;
            scheduler.b(() -> done.add(number));
        }
        Thread.sleep(200);
        assertTrue(done.isEmpty());
        scheduler.a();
        Stand.until(() -> done.size() == 3);
        assertEquals(List.of(1, 2, 3), done);
    }
}
