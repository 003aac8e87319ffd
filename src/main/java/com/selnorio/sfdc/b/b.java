package com.selnorio.sfdc.b;

import java.time.Instant;
import java.util.List;

/** One export in the history: c label, m kind, l trigger, n folder, j start, k end, d status, e f counts, i error. */
public class b {

    public String c, m, l, n, i;
    public Instant j, k;
    public a d;
    public int e, f;

    public enum a { RUNNING, SUCCESS, EXCEPTION }

    /** A field of an object: a name, b label, c type, d the objects it refers to. */
    public static class b_2 {
        public String a, b, c;
        public List<Object> d;

        @Override
        public String toString() {
            return b + " (" + a + ")";
        }
    }
}
