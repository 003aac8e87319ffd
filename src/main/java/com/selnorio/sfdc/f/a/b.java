package com.selnorio.sfdc.f.a;

import java.awt.event.*;
import java.util.List;

import javax.swing.*;

import com.selnorio.sfdc.b.b.b_2;

/** A list whose rows are check boxes, ticked for the fields in the checked list. */
public class b extends JList<b_2> {

    public b(DefaultListModel<b_2> model, List<b_2> checked, Runnable changed) {
        super(model);
        JCheckBox box = new JCheckBox();
        setCellRenderer((list, field, index, selected, focused) -> {
            box.setText(field.toString());
            box.setSelected(checked.contains(field));
            return box;
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int index = locationToIndex(e.getPoint());
                if (index < 0) return;
                if (!checked.remove(model.get(index))) checked.add(model.get(index));
                changed.run();
                repaint();
            }
        });
    }

    /** Resets the view after the model is refilled. */
    public void a() {
        clearSelection();
        ensureIndexIsVisible(0);
    }
}
