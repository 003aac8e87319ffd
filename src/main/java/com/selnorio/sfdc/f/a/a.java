package com.selnorio.sfdc.f.a;

import java.util.List;

import javax.swing.DefaultListModel;

import com.selnorio.sfdc.b.b.b_2;

/** The field check list: a the fields, b the list; a click toggles a field in checked, then runs changed. */
public class a {

    public final DefaultListModel<b_2> a = new DefaultListModel<>();
    public final b b;

    public a(List<b_2> checked, Runnable changed) {
        b = new b(a, checked, changed);
    }
}
