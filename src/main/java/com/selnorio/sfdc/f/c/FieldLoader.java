/*
 * Fetches one object's fields with owner.b off the event thread, then on the event thread stores
 * the full list in owner.g_3, rebuilds the list model owner.m.a, calls owner.m.b.a(), clears
 * owner.i, enables owner.k and calls owner.b(). Any failure only changes owner.k's text.
 */
package com.selnorio.sfdc.f.c;

import javax.swing.SwingWorker;

/**
     * Loads the fields of the given object and fills the field list model,
     * leaving out fields of type {@code base64}.
     */
    final class FieldLoader extends SwingWorker<java.util.List<com.selnorio.sfdc.b.b.b_2>, Void> {
         private String objectName;
        private h owner;

         FieldLoader(h owner, String objectName) {
            this.owner = owner;
            this.objectName = objectName;
        }

        @Override
        protected java.util.List<com.selnorio.sfdc.b.b.b_2> doInBackground() throws Exception {
            return owner.b(objectName);
        }

        @Override
        protected void done() {
            try {
                java.util.List<com.selnorio.sfdc.b.b.b_2> fields = get();
                // g_3 keeps every field, including base64 ones, while the visible model leaves
                // them out.
                owner.g_3.clear();
                owner.g_3.addAll(fields);

                owner.i.clear();
                owner.m.a.removeAllElements();
                fields.stream()
                        .filter(f -> !"base64".equals(f.c))
                        .forEach(owner.m.a::addElement);
                owner.m.b.a();

                owner.k.setEnabled(true);
                owner.b();
            } catch (Exception e) {
                // On failure the earlier lists are left as they were, and owner.k is not
                // re-enabled.
                owner.k.setText("Failed to load fields");
            }
        }
    }
