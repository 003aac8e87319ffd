/*
 * Starts the desktop application, or, when the first argument is "--deactivate", sends the stored
 * activation id and this machine's fingerprint to "/license/deactivate.php" and returns without
 * opening any window. Normal startup runs in a fixed order: rendering properties, taskbar icon,
 * console logging, directories, configuration, optional file logging, services, analytics
 * listeners, and then the Swing setup and launcher window on the event thread. Any failure before
 * the event-thread step goes through fatalError, which exits with status 1. The four static
 * service fields are assigned before the launcher is first built, so restartUi can later rebuild
 * the window from the same instances.
 */
package com.selnorio.sfdc;

import com.selnorio.sfdc.d.a;
import com.selnorio.sfdc.d.c;
import com.selnorio.sfdc.f.c_2;
import com.selnorio.sfdc.util.b;
import com.selnorio.sfdc.util.d;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Taskbar;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/*
 * Application entry point. Handles the "--deactivate" command, then sets up
 * logging, configuration and the shared services, and opens the launcher window.
 */
public class Main {

    private static final Logger LOG = Logger.getLogger(Main.class.getName());

    /**
     * Written once by main just before the launcher opens and read by restartUi. If restartUi runs
     * before that assignment, c_2 receives nulls.
     */
    private static b settings;

    private static a connection;

    private static c appState;

    private static com.selnorio.sfdc.c.a jobScheduler;

    /**
     * Existing services are reused, not rebuilt, so whatever they hold carries over into the new
     * launcher. The work is queued with invokeLater, so it runs on the event thread after the
     * caller returns.
     */
    public static void restartUi() {
        SwingUtilities.invokeLater(() -> {

            // Close all open frames
            // Frame.getFrames also returns frames that are already disposed, so only displayable
            // ones are closed. Disposing a frame also disposes the windows it owns.
            for (Frame frame : Frame.getFrames()) {
                if (frame.isDisplayable()) {
                    frame.dispose();
                }
            }

            // Recreate launcher
            new c_2(
                    settings,
                    connection,
                    appState,
                    jobScheduler);
        });
    }

    /**
     * Each return after fatalError ends main explicitly, which also keeps cfg, conn and sched
     * definitely assigned for the code that follows.
     */
    public static void main(String[] args) {
        // Deactivate this machine's license activation and exit
        if (args.length > 0 && "--deactivate".equals(args[0])) {
            // Logging is not configured yet on this path, and every exception is swallowed, so a
            // failed deactivation exits silently.
            try {
                d.b();
                b cfg = b.a();
                String activationId = cfg.d();
                // When no activation is stored, nothing is sent and no configuration call is made.
                if (activationId == null || activationId.isBlank()) {
                    return;
                }
                String fingerprint = com.selnorio.sfdc.util.c.a();
                com.selnorio.sfdc.a.a api = new com.selnorio.sfdc.a.a();
                org.json.JSONObject body = new org.json.JSONObject();
                body.put("activation_id", activationId);
                body.put("machine_fingerprint", fingerprint);
                api.a("/license/deactivate.php", body);
                // This call is reached only if api.a returns without throwing.
                cfg.e();
            } catch (Exception ignored) {
            }
            return;
        }
        // ── Rendering and macOS application properties ────────────────────
        System.setProperty("awt.useSystemAAFontSettings", "lcd");
        // These properties are set before the first Toolkit or Taskbar use below, so the toolkit
        // sees them when it initializes.
        System.setProperty("swing.aatext", "true");
        System.setProperty("sun.java2d.uiScale.enabled", "true");
        System.setProperty("sun.java2d.dpiaware", "true");
        System.setProperty("apple.awt.application.name", "SFDC File Exporter (Bulk Download Salesforce Files)");
        System.setProperty("apple.laf.useScreenMenuBar", "true");

        // ── Set application icon (Dock / taskbar) ─────────────────────────
        try {
            // Taskbar icons are not supported on every platform. Any failure is logged at FINE,
            // which the default root level of INFO still in force here does not print.
            if (Taskbar.isTaskbarSupported()) {
                Taskbar taskbar = Taskbar.getTaskbar();
                if (taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) {
                    taskbar.setIconImage(com.selnorio.sfdc.util.a.b());
                }
            }
        } catch (Exception e) {
            LOG.fine("Could not set Dock/taskbar icon: " + e.getMessage());
        }

        // ── Logger ────────────────────────────────────────────────────────
        try {
            // Replaces the root logger's default console handler, so every logger's records print once.
            Logger root = Logger.getLogger("");
            // The root logger and the console handler both filter at INFO. The formatter prints,
            // for example, "[INFO   ] Main — Starting ...": the level is padded to 7 characters,
            // and everything up to the last dot is stripped from the class name, so
            // "com.selnorio.sfdc.Main" becomes "Main".
            root.setLevel(Level.INFO);
            ConsoleHandler console = new ConsoleHandler();
            console.setLevel(Level.INFO);
            console.setFormatter(new SimpleFormatter() {
                @Override
                public String format(java.util.logging.LogRecord r) {
                    return String.format("[%-7s] %s — %s%n",
                            r.getLevel().getName(),
                            r.getSourceClassName().replaceAll(".*\\.", ""),
                            r.getMessage());
                }
            });
            for (Handler h : root.getHandlers()) root.removeHandler(h);
            root.addHandler(console);
        } catch (Exception e) {
            System.err.println("Failed to configure logging: " + e.getMessage());
        }

        // The version text here matches the "1.0.0" passed to analytics below.
        LOG.info("Starting SFDC File Exporter (Bulk Download Salesforce Files) v1.0.0");

        // ── Bootstrap directory structure ─────────────────────────────────
        try {
            // The directories are created before configuration loads. Failure is fatal, like every
            // other startup step up to the launcher.
            d.b();
        } catch (Exception e) {
            fatalError("Failed to create app directories: " + e.getMessage());
            return;
        }

        // ── Load config ───────────────────────────────────────────────────
        b cfg;
        try {
            cfg = b.a();
        } catch (Exception e) {
            fatalError("Failed to load configuration: " + e.getMessage());
            return;
        }

        // ── Enable file logging if user has persisted the preference ──────
        if (cfg.l()) {
            // The file handler is added after the console handler, so from here on records go to
            // both.
            enableFileLogging();
        }

        // ── Connection service ────────────────────────────────────────────
        a conn;
        try {
            conn = new a();
        } catch (Exception e) {
            fatalError("Failed to initialize connection service: " + e.getMessage());
            return;
        }

        // ── Application state ─────────────────────────────────────────────
        c state = new c(cfg);

        // ── Analytics — app_open ──────────────────────────────────────────
        com.selnorio.sfdc.d.d.a(cfg.d(), "1.0.0");
        com.selnorio.sfdc.d.d.a().a("APP_OPEN", null, null);

        // ── Analytics — button_click (global AWTEvent listener) ───────────
        Toolkit.getDefaultToolkit().addAWTEventListener(ev -> {
            if (!(ev instanceof ActionEvent ae)) return;
            Object src = ae.getSource();
            if (!(src instanceof AbstractButton btn)) return;
            String label = btn.getText();
            if (label == null || label.isBlank()) label = btn.getActionCommand();
            if (label == null || label.isBlank()) return;
            com.selnorio.sfdc.d.d t = com.selnorio.sfdc.d.d.a();
            if (t != null) t.a("BUTTON_CLICK", label.trim(), null);
        }, AWTEvent.ACTION_EVENT_MASK);

        // ── Analytics — tab_switch (global AWTEvent listener) ─────────────
        Toolkit.getDefaultToolkit().addAWTEventListener(ev -> {
            if (!(ev instanceof MouseEvent me)) return;
            if (me.getID() != MouseEvent.MOUSE_PRESSED) return;
            Object src = me.getSource();
            if (!(src instanceof JTabbedPane tp)) return;
            int idx = tp.indexAtLocation(me.getX(), me.getY());
            if (idx < 0) return;
            String label = tp.getTitleAt(idx);
            com.selnorio.sfdc.d.d t = com.selnorio.sfdc.d.d.a();
            if (t != null) t.a("TAB_SWITCH", label, null);
        }, AWTEvent.MOUSE_EVENT_MASK);

        // ── Job scheduler ─────────────────────────────────────────────────
        com.selnorio.sfdc.c.a sched;
        try {
            // The scheduler is constructed here but started only after the launcher window exists.
            sched = new com.selnorio.sfdc.c.a();
        } catch (Exception e) {
            fatalError("Failed to initialize job scheduler: " + e.getMessage());
            return;
        }

        // ── Finalize services ─────────────────────────────────────────────
        // restartUi rebuilds from these fields, so they are set before the first launcher exists.
        Main.settings = cfg;
        Main.connection = conn;
        Main.appState = state;
        Main.jobScheduler = sched;

        // Read outside the lambda so it can be captured as a final value. A false result from
        // cfg.f() means registration is needed.
        final boolean needsRegistration = !cfg.f();

        // ── Open launcher on EDT ──────────────────────────────────────────
        SwingUtilities.invokeLater(() -> {
            // Every UI setup step shares this try block, so any exception ends in the error dialog
            // and exit status 1.
            try {
                // ── Global font: Tahoma 15 (plain), 13 for menus, 15 bold for titles ──
                FontUIResource f15   = new FontUIResource(new Font("Tahoma", Font.PLAIN, 15));
                FontUIResource f13   = new FontUIResource(new Font("Tahoma", Font.PLAIN, 13));
                FontUIResource f15B  = new FontUIResource(new Font("Tahoma", Font.BOLD,  15));
                String[] dialogKeys  = {
                        "Button.font",
                        "CheckBox.font",
                        "CheckBoxMenuItem.font",
                        "ComboBox.font",
                        "EditorPane.font",
                        "FormattedTextField.font",
                        "Label.font",
                        "List.font",
                        "Panel.font",
                        "PasswordField.font",
                        "ProgressBar.font",
                        "RadioButton.font",
                        "RadioButtonMenuItem.font",
                        "ScrollPane.font",
                        "Slider.font",
                        "Spinner.font",
                        "TabbedPane.font",
                        "Table.font",
                        "TextArea.font",
                        "TextField.font",
                        "TextPane.font",
                        "ToggleButton.font",
                        "ToolBar.font",
                        "Tree.font",
                        "Viewport.font"
                };
                String[] menuKeys = {
                        "Menu.font",
                        "MenuBar.font",
                        "MenuItem.font",
                        "PopupMenu.font",
                        "TableHeader.font",
                        "ToolTip.font",
                        "TitledBorder.font"
                };
                String[] titleKeys = {
                        "InternalFrame.titleFont",
                        "OptionPane.messageFont",
                        "OptionPane.buttonFont"
                };
                // The three key groups get the 15 plain, 13 plain and 15 bold fonts respectively.
                for (String key : dialogKeys)  UIManager.put(key, f15);
                for (String key : menuKeys)    UIManager.put(key, f13);
                for (String key : titleKeys)   UIManager.put(key, f15B);

                // ── Custom checkbox/radio icons ──────────────────────────────────
                UIManager.put("CheckBox.icon",      new com.selnorio.sfdc.f.a.c.a());
                UIManager.put("RadioButton.icon", new com.selnorio.sfdc.f.a.c.b());

                // ── Global mouse-wheel scroll: minimum unit increment of 16px ────
                // Walks up from the wheel event's component to the enclosing
                // JScrollPane and raises its scroll bar increments to at least 16.
                Toolkit.getDefaultToolkit().addAWTEventListener(ev -> {
                    // Increments are only ever raised. A pane at 4 goes to 16, one at 20 stays at
                    // 20. The walk stops at the first enclosing JScrollPane, so outer panes are
                    // untouched until a wheel event reaches them directly.
                    if (!(ev instanceof MouseWheelEvent)) return;
                    Component c = ((MouseWheelEvent) ev).getComponent();
                    while (c != null) {
                        if (c instanceof JScrollPane sp) {
                            if (sp.getVerticalScrollBar().getUnitIncrement() < 16)
                                sp.getVerticalScrollBar().setUnitIncrement(16);
                            if (sp.getHorizontalScrollBar().getUnitIncrement() < 16)
                                sp.getHorizontalScrollBar().setUnitIncrement(16);
                            break;
                        }
                        c = c.getParent();
                    }
                }, AWTEvent.MOUSE_WHEEL_EVENT_MASK);

                // Create the launcher first; the registration dialog is parented to it.
                c_2 window = new c_2(
                        cfg, conn, state, sched);

                // ── Start background scheduler now that UI is ready ───────
                sched.a();

                // The scheduler is already running and the same instances are reused when the
                // launcher is rebuilt after registration.
                if (needsRegistration) {
                    LOG.info("First run — showing registration popup");
                    com.selnorio.sfdc.f.d dlg =
                            new com.selnorio.sfdc.f.d(
                                    window, state, cfg);
                    boolean registered = dlg.a();
                    if (!registered) {
                        LOG.warning("Registration was not completed. Exiting.");
                        // An unfinished registration exits with status 0, unlike the status 1 used
                        // for failures.
                        System.exit(0);
                    }
                    // Reinitialise the launcher now that registration is done
                    LOG.info("Registration complete — reinitializing main window");
                    // The first window served as the dialog's parent. It is replaced by a fresh
                    // launcher built from the same cfg, conn, state and sched.
                    window.dispose();
                    new c_2(
                            cfg, conn, state, sched);
                }

                LOG.info("UI launched successfully");

            } catch (Exception e) {
                LOG.severe("UI launch failed: " + e.getMessage());
                JOptionPane.showMessageDialog(null,
                        "Failed to launch UI:\n" + e.getMessage(),
                        "Launch Error", JOptionPane.ERROR_MESSAGE);
                // The dialog has no parent because the launcher may not exist when the failure
                // happens.
                System.exit(1);
            }
        });
    }

    /**
     * invokeAndWait blocks the calling thread until the dialog is dismissed, so the message is
     * seen before System.exit(1) ends the process.
     */
    private static void fatalError(String msg) {
        LOG.severe(msg);
        try {
            SwingUtilities.invokeAndWait(() ->
                    JOptionPane.showMessageDialog(null, msg, "Fatal Error", JOptionPane.ERROR_MESSAGE));
        } catch (Exception e) {
            // Without a display the log holds the message.
        }
        System.exit(1);
    }

    /**
     * Adds a rotating {@link java.util.logging.FileHandler} that writes everything
     * (ALL level) to {@code logs/sfdc_exporter.log} in the application directory.
     * Safe to call multiple times — duplicate handlers are never added.
     * Called at startup when {@link com.selnorio.sfdc.util.b#l()} is {@code true}.
     */
    public static void enableFileLogging() {
        Logger root = Logger.getLogger("");
        // Any FileHandler on the root logger stops the method, including one added by other code.
        for (Handler h : root.getHandlers()) {
            if (h instanceof FileHandler) return;   // already enabled — skip
        }
        try {
            d.b(); // ensure logs dir exists
            String pattern = d.a()
                    .resolve("logs")
                    .resolve("sfdc_exporter.log")
                    .toString();
            // With a count of 3 and no %g in the pattern, FileHandler appends the generation
            // number, giving sfdc_exporter.log.0 through .2. Each file holds up to 5,242,880
            // bytes.
            FileHandler fh = new FileHandler(pattern,
                    5 * 1024 * 1024, // 5 MB per file
                    3,               // keep 3 rotated files
                    true);           // append
            // The handler accepts ALL levels, but the root level of INFO set in main still drops
            // FINE records before they reach any handler.
            fh.setLevel(Level.ALL);
            fh.setFormatter(new SimpleFormatter());
            root.addHandler(fh);
            LOG.info("File logging enabled — writing to " + pattern);
        } catch (Exception e) {
            // A failure here only logs a warning, and startup continues with console logging
            // alone.
            LOG.warning("Could not enable file logging: " + e.getMessage());
        }
    }
}
