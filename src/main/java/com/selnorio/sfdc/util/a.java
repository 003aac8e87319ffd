package com.selnorio.sfdc.util;

import java.awt.*;

/** The app icon; icon.png is a blank placeholder until the real art is added. */
public class a {

    public static Image b() {
        return Toolkit.getDefaultToolkit().getImage(a.class.getResource("/icon.png"));
    }
}
