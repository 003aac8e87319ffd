package com.selnorio.sfdc.f.a.c;

import java.awt.Graphics2D;

/** The radio button icon: a 16 px circle with a dot when selected, greyed when disabled. */
public class b extends a {

    @Override
    protected void b(Graphics2D g2, boolean selected) {
        g2.drawOval(1, 1, 13, 13);
        if (selected) g2.fillOval(5, 5, 6, 6);
    }
}
