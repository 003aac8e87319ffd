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
        c_2[] window = new c_2[1];
        SwingUtilities.invokeAndWait(() -> {
            window[0] = new c_2(cfg, new com.selnorio.sfdc.d.a(), new com.selnorio.sfdc.d.c(cfg), new com.selnorio.sfdc.c.a());
            window[0].b.setText(Stand.url());
            window[0].c.setText("demo@example.com");
            window[0].d.setText("wrong");
            window[0].e.doClick();
        });
        assertEquals("Salesforce Login", window[0].a.getTitleAt(0));
        assertEquals("Notes / Excel Export", window[0].a.getTitleAt(1));
        Stand.until(() -> window[0].g.getText().startsWith("Login failed: INVALID_LOGIN"));
        SwingUtilities.invokeAndWait(window[0]::dispose);
    }

    @Test
    void registrationAsksForBothFieldsShowsTheRefusalAndCancelGivesFalse() throws Exception {
        com.selnorio.sfdc.util.b cfg = Stand.home();
        d dialog = new d(null, new com.selnorio.sfdc.d.c(cfg), cfg);
        CompletableFuture<Boolean> registered = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> registered.complete(dialog.a()));
        Stand.until(dialog::isShowing);
        SwingUtilities.invokeAndWait(dialog.g::doClick);
        assertEquals("Please enter your name and e-mail.", dialog.e.getText());
        SwingUtilities.invokeAndWait(() -> {
            dialog.b.setText("Ann");
            dialog.c.setText("ann@example.com");
            dialog.g.doClick();
        });
        // The empty form sent nothing, so the first request seen is this one.
        assertTrue(Stand.next("/license/activate.php").contains("ann@example.com"));
        assertEquals("Licence refused by the stand-in.", dialog.e.getText());
        assertTrue(dialog.isShowing());
        SwingUtilities.invokeAndWait(dialog.h::doClick);
        assertFalse(registered.get(10, TimeUnit.SECONDS));
    }
}
