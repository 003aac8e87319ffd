package com.selnorio.sfdc.f.b;

/** What an export tells the panel. */
public interface a {

    /** Rows written so far. */
    void a(int rows);

    /** The export failed. */
    void d(String message);
}
