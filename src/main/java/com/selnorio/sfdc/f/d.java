/*
 * Collects a name and an e-mail, sends them with the machine fingerprint to /license/activate.php,
 * and stores the returned activation id in the settings. The dialog is application modal, so a()
 * blocks in setVisible until success, Cancel or closing disposes it, and then reports whether the
 * id was stored.
 */
package com.selnorio.sfdc.f;

import java.awt.*;

import javax.swing.*;

import org.json.JSONObject;

/** The first-run registration dialog: the maker's server answers name, e-mail and fingerprint with an activation id. */
public class d extends JDialog {

    final JTextField b = new JTextField(24);
    final JTextField c = new JTextField(24);
    final JLabel e = new JLabel(" ");
    final JButton g = new JButton("Register");
    final JButton h = new JButton("Cancel");
    /**
     * Set only after the settings have saved the id; a() reads it once the modal show returns.
     */
    private boolean registered;

    public d(Window owner, com.selnorio.sfdc.d.c state, com.selnorio.sfdc.util.b cfg) {
        super(owner, "Register SFDC File Exporter", ModalityType.APPLICATION_MODAL);
        add(c_2.f(new JLabel("Name"), b, new JLabel("E-mail"), c, g, h));
        add(e, BorderLayout.SOUTH);
        g.addActionListener(event -> register(cfg));
        h.addActionListener(event -> dispose());
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(owner);
    }

    /** Shows the dialog and returns whether registration completed. */
    public boolean a() {
        setVisible(true);
        return registered;
    }

    private void register(com.selnorio.sfdc.util.b cfg) {
        // A blank field sends no request.
        if (b.getText().isBlank() || c.getText().isBlank()) {
            e.setText("Please enter your name and e-mail.");
            return;
        }
        try {
            JSONObject body = new JSONObject().put("name", b.getText().trim()).put("email", c.getText().trim())
                    .put("machine_fingerprint", com.selnorio.sfdc.util.c.a());
            // A refusal, a status of 400 or more, or an answer without activation_id throws here
            // and leaves registered false.
            cfg.g(new com.selnorio.sfdc.a.a().a("/license/activate.php", body).getString("activation_id"));
            registered = true;
            dispose();
        } catch (Exception failure) {
            // For an ExecutionException this shows the cause's message, and for a failure with no
            // message its class name.
            e.setText(com.selnorio.sfdc.util.d.a(failure));
        }
    }
}
