package com.selnorio.sfdc.f;

import java.awt.*;
import java.util.List;

import javax.swing.*;

/** The launcher: the "Salesforce Login" and "Notes / Excel Export" tabs. Closing it ends the program. */
public class c_2 extends JFrame {

    final JTabbedPane a = new JTabbedPane();
    final JTextField b = new JTextField("https://login.salesforce.com", 20);
    final JTextField c = new JTextField(20);
    final JPasswordField d = new JPasswordField(20);
    final JButton e = new JButton("Log in");
    final JLabel g = new JLabel(" ");
    private final com.selnorio.sfdc.d.a connection;
    private final com.selnorio.sfdc.f.c.h panel;

    public c_2(com.selnorio.sfdc.util.b cfg, com.selnorio.sfdc.d.a conn, com.selnorio.sfdc.d.c state,
            com.selnorio.sfdc.c.a sched) {
        super("SFDC File Exporter (Bulk Download Salesforce Files)");
        connection = conn;
        panel = new com.selnorio.sfdc.f.c.h(conn, state, sched);
        setIconImage(com.selnorio.sfdc.util.a.b());
        JPanel login = new JPanel();
        login.add(f(new JLabel("Login URL"), b, new JLabel("Username"), c, new JLabel("Password + security token"), d, e, g));
        e.addActionListener(event -> load(true));
        a.addTab("Salesforce Login", login);
        a.addTab("Notes / Excel Export", panel);
        add(a);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(900, 650);
        setVisible(true);

        // A launcher rebuilt while the connection has a session loads the objects at once.
        try {
            conn.a();
            load(false);
        } catch (IllegalStateException notLoggedIn) {
            // The objects load after the login.
        }
    }

    /** A two-column grid of the parts, as the forms use. */
    public static JPanel f(Component... parts) {
        JPanel form = new JPanel(new GridLayout(0, 2, 8, 8));
        for (Component part : parts) form.add(part);
        return form;
    }

    // Logs in when asked, then loads the object names into the export tab, off the EDT.
    private void load(boolean login) {
        String url = b.getText().trim();
        String username = c.getText().trim();
        String password = new String(d.getPassword());
        if (login && (username.isEmpty() || password.isEmpty())) {
            g.setText("Enter the username and the password.");
            return;
        }
        g.setText("Loading…");
        new SwingWorker<List<String>, Void>() {
            @Override
            protected List<String> doInBackground() throws Exception {
                if (login) connection.b(url, username, password);
                return connection.c();
            }

            @Override
            protected void done() {
                try {
                    panel.c(get());
                    g.setText("Logged in");
                    a.setSelectedComponent(panel);
                } catch (Exception failure) {
                    g.setText("Login failed: " + com.selnorio.sfdc.util.d.a(failure));
                }
            }
        }.execute();
    }
}
