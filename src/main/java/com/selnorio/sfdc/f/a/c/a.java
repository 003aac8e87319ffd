package com.selnorio.sfdc.f.a.c;

import java.awt.*;

import javax.swing.*;

/** The check box icon: a 16 px box with a tick when selected, greyed when disabled. */
public class a implements Icon {

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        ButtonModel model = ((AbstractButton) c).getModel();
        Graphics2D g2 = (Graphics2D) g.create(x, y, 16, 16);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(model.isEnabled() ? Color.DARK_GRAY : Color.LIGHT_GRAY);
        b(g2, model.isSelected());
        g2.dispose();
    }

    /** Draws the outline, and the mark when selected. */
    protected void b(Graphics2D g2, boolean selected) {
        g2.drawRect(1, 1, 13, 13);
        g2.setStroke(new BasicStroke(2));
        if (selected) g2.drawPolyline(new int[] {4, 7, 12}, new int[] {8, 11, 4}, 3);
    }

    @Override
    public int getIconWidth() {
        return 16;
    }

    @Override
    public int getIconHeight() {
        return 16;
    }
}
