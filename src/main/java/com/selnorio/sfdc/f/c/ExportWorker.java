/*
 * Runs one manual export off the event thread and records its outcome. It fills a run record with
 * a label, paths, start time and RUNNING status, then calls one of three owner export methods: two
 * for all objects, chosen by whether owner.f is selected, and one for a single parent and object.
 * The returned count is stored as the result. The record is always finished and passed to
 * owner.c_3.a in the finally block, and done() reports any failure through callback.d on the event
 * thread.
 */
package com.selnorio.sfdc.f.c;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import javax.swing.SwingWorker;

final class ExportWorker extends SwingWorker<Void, Void> {
     private boolean          allObjects;
    private String           objectName;
    private String           parentName;
    private Path             outputDir;
    private boolean          cancelled;
    private Path             outputFile;
    private com.selnorio.sfdc.f.b.a callback;
    private List             fields;
    private List             selectedFields;
    private String           queryText;
    private String           queryFilter;
    private h owner;

     ExportWorker(h owner,
                         boolean allObjects, String objectName,
                         String parentName, Path outputDir,
                         Path outputFile,
                         com.selnorio.sfdc.f.b.a cb,
                         List fields, List selectedFields,
                         String queryText, String queryFilter) {
        this.owner           = owner;
        this.allObjects      = allObjects;
        this.objectName      = objectName;
        this.parentName      = parentName;
        this.outputDir       = outputDir;
        this.cancelled       = false;
        this.outputFile      = outputFile;
        this.callback        = cb;
        this.fields          = fields;
        this.selectedFields  = selectedFields;
        this.queryText       = queryText;
        this.queryFilter     = queryFilter;
    }

    @Override
    protected Void doInBackground() throws Exception {
        com.selnorio.sfdc.b.b rec = new com.selnorio.sfdc.b.b();
        // The label has the form "All Objects → Contact" or "Account → Contact", depending on
        // allObjects.
        rec.c   = allObjects ? "All Objects → " + objectName : parentName + " → " + objectName;
        rec.m   = "Notes / Excel Export";
        rec.l   = "MANUAL";
        rec.n    = outputDir.toString();
        rec.j = Instant.now();
        rec.d    = com.selnorio.sfdc.b.b.a.RUNNING;
        try {
            owner.b_3.a();
            int count;
            if (allObjects) {
                if (owner.f.isSelected())
                    count = owner.b(cancelled, outputFile, callback);
                else
                    count = owner.a(cancelled, outputFile, callback);
            } else {
                count = owner.a(parentName, objectName, fields,
                        selectedFields, queryText, queryFilter,
                        cancelled, outputFile, callback);
            }
            // The one count is stored in both f and e.
            rec.f = count;
            rec.e = count;
            rec.d    = com.selnorio.sfdc.b.b.a.SUCCESS;
        } catch (Exception ex) {
            rec.d    = com.selnorio.sfdc.b.b.a.EXCEPTION;
            rec.i = ex.getMessage();
            // Rethrowing makes get() in done() fail, which is how the callback learns of the
            // error.
            throw ex;
        } finally {
            // Still RUNNING here only when a Throwable that is not an Exception escaped, for
            // example an Error. Such runs are recorded as EXCEPTION as well.
            if (rec.d == com.selnorio.sfdc.b.b.a.RUNNING) rec.d = com.selnorio.sfdc.b.b.a.EXCEPTION;
            rec.k = Instant.now();
            // A failure to save the record is swallowed, so it cannot replace the export's own
            // result or exception.
            try { owner.c_3.a(rec); } catch (Exception ignored) {}
        }
        return null;
    }

    @Override
    protected void done() {
        // get() rethrows a background failure wrapped in ExecutionException, or throws
        // CancellationException if the worker was cancelled. Either goes through util.d.a to
        // callback.d, and success reports nothing here.
        try { get(); } catch (Exception e) { callback.d(com.selnorio.sfdc.util.d.a(e)); }
    }
}
