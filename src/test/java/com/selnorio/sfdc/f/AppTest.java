package com.selnorio.sfdc.f;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.*;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.selnorio.sfdc.*;

class AppTest {

    @Test
    void deactivateSendsTheStoredIdAndKeepsItWhenRefused() throws Exception {
        // Without an id nothing is sent, so the first request seen is the second run's.
        Stand.home();
        // The first home has no activation id, so this run sends nothing.
        Main.main(new String[] {"--deactivate"});
        Stand.home("activation_id=ACT-7");
        Main.main(new String[] {"--deactivate"});
        assertTrue(Stand.next("/license/").contains("\"activation_id\":\"ACT-7\""));
        // Re-reading the settings file shows the id kept after the server refused the
        // deactivation.
        assertEquals("ACT-7", com.selnorio.sfdc.util.b.a().d());
    }

    @Test
    void startupFailureWaitsForItsMessageToBeClosed() throws Exception {
        // A file as the home folder fails the start; its message must keep the process up.
        Process app = Stand.java("-Duser.home=pom.xml", "com.selnorio.sfdc.Main");
        // waitFor returns false when the process is still alive after five seconds.
        assertFalse(app.waitFor(5, TimeUnit.SECONDS));
        app.destroy();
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
        // Called twice to show that the second call adds no second FileHandler.
        Main.enableFileLogging();
        Logger root = Logger.getLogger("");
        List<Handler> files = Arrays.stream(root.getHandlers()).filter(h -> h instanceof FileHandler).toList();
        // The handlers are removed so later tests do not log into this test's folder.
        files.forEach(root::removeHandler);
        assertEquals(1, files.size());
        assertTrue(Files.exists(com.selnorio.sfdc.util.d.a().resolve("logs/sfdc_exporter.log.0")));
    }

    @Test
    void schedulerRunsJobsInOrderOnlyAfterItStarts() throws Exception {
        com.selnorio.sfdc.c.a scheduler = new com.selnorio.sfdc.c.a();
        List<Integer> done = new CopyOnWriteArrayList<>();
        for (int job : new int[] {1, 2, 3}) scheduler.b(() -> done.add(job));
        Thread.sleep(200);
        // Jobs queued before a() stay queued.
        assertTrue(done.isEmpty());
        scheduler.a();
        Stand.until(() -> done.size() == 3);
        assertEquals(List.of(1, 2, 3), done);
    }

    @Test
    void launcherOpensItsTwoTabsAndShowsALoginFault() throws Exception {
        com.selnorio.sfdc.util.b cfg = Stand.home();
        // The scheduler is null because this test never clicks Export.
        c_2 window = new c_2(cfg, new com.selnorio.sfdc.d.a(), new com.selnorio.sfdc.d.c(cfg), null);
        assertEquals("Notes / Excel Export", window.a.getTitleAt(1));
        window.b.setText(Stand.url);
        window.c.setText("demo@example.com");
        window.d.setText("wrong");
        window.e.doClick();
        // done() sets the label later on the EDT, so the test polls for it.
        Stand.until(() -> window.g.getText().startsWith("Login failed: INVALID_LOGIN"));
        window.dispose();
    }

    @Test
    void registrationAsksForBothFieldsShowsTheRefusalAndCancelGivesFalse() throws Exception {
        com.selnorio.sfdc.util.b cfg = Stand.home();
        d dialog = new d(null, null, cfg);
        // a() blocks until the dialog is disposed, so it runs on the EDT through invokeLater while
        // the test thread clicks.
        Future<Boolean> registered = CompletableFuture.supplyAsync(dialog::a, SwingUtilities::invokeLater);
        Stand.until(dialog::isShowing);
        dialog.g.doClick();
        assertEquals("Please enter your name and e-mail.", dialog.e.getText());
        dialog.b.setText("Ann");
        dialog.c.setText("ann@example.com");
        dialog.g.doClick();
        // The empty form sent nothing, so the first request seen is this one.
        assertTrue(Stand.next("/license/activate.php").contains("ann@example.com"));
        // register runs inside doClick, so the label already holds the refusal.
        assertEquals("Licence refused by the stand-in.", dialog.e.getText());
        dialog.h.doClick();
        // Cancel disposes the dialog, which lets a() return false.
        assertFalse(registered.get(10, TimeUnit.SECONDS));
    }
}
