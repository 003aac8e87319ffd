package com.selnorio.sfdc.f;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.*;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.selnorio.sfdc.Stand;

class WindowsTest {

    @Test
    void launcherOpensItsTwoTabsAndShowsALoginFault() throws Exception {
        com.selnorio.sfdc.util.b cfg = Stand.home();
        c_2 window = new c_2(cfg, new com.selnorio.sfdc.d.a(), new com.selnorio.sfdc.d.c(cfg), null);
        assertEquals("Salesforce Login", window.a.getTitleAt(0));
        assertEquals("Notes / Excel Export", window.a.getTitleAt(1));
        window.b.setText(Stand.url);
        window.c.setText("demo@example.com");
        window.d.setText("wrong");
        window.e.doClick();
        Stand.until(() -> window.g.getText().startsWith("Login failed: INVALID_LOGIN"));
        window.dispose();
    }

    @Test
    void registrationAsksForBothFieldsShowsTheRefusalAndCancelGivesFalse() throws Exception {
        com.selnorio.sfdc.util.b cfg = Stand.home();
        d dialog = new d(null, null, cfg);
        Future<Boolean> registered = CompletableFuture.supplyAsync(dialog::a, SwingUtilities::invokeLater);
        Stand.until(dialog::isShowing);
        dialog.g.doClick();
        assertEquals("Please enter your name and e-mail.", dialog.e.getText());
        dialog.b.setText("Ann");
        dialog.c.setText("ann@example.com");
        dialog.g.doClick();
        // The empty form sent nothing, so the first request seen is this one.
        assertTrue(Stand.next("/license/activate.php").contains("ann@example.com"));
        assertEquals("Licence refused by the stand-in.", dialog.e.getText());
        dialog.h.doClick();
        assertFalse(registered.get(10, TimeUnit.SECONDS));
    }
}
