package com.selnorio.sfdc.d;

import java.nio.file.Path;

/** The application state that the windows share. */
public class c {

    private final com.selnorio.sfdc.util.b settings;

    public c(com.selnorio.sfdc.util.b settings) {
        this.settings = settings;
    }

    public Path a() {
        return settings.c();
    }
}
