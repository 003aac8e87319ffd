/*
 * Lets the user pick a parent object, an object and some of its fields, then export the matching
 * records to an .xlsx file. Choosing an object starts a FieldLoader and disables Export until it
 * is done; clicking Export builds a timestamped file path in the export folder and queues an
 * ExportWorker on the shared scheduler. The a and b methods each build a WHERE clause and hand it
 * to write, which queries through the connection, follows nextRecordsUrl page by page, reports the
 * running row count to the callback and saves the workbook.
 */
package com.selnorio.sfdc.f.c;

import java.awt.*;
import java.io.OutputStream;
import java.nio.file.*;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.List;

import javax.swing.*;

import org.apache.poi.ss.usermodel.*;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;

import com.selnorio.sfdc.b.b.b_2;

/** The "Notes / Excel Export" panel. Export queues an ExportWorker, which writes one .xlsx file. */
public class h extends JPanel {

    /**
     * The connection used for the describe calls and for every query page.
     */
    final com.selnorio.sfdc.d.a b_3;
    final com.selnorio.sfdc.d.b c_3 = new com.selnorio.sfdc.d.b();
    /**
     * The fields write falls back on when none is checked.
     */
    final List<b_2> g_3 = new ArrayList<>();
    /**
     * The checked fields, shared with the check list, which adds or removes one on each click; b_2
     * keeps Object's equals, so a field matches only the same instance.
     */
    final List<b_2> i = new ArrayList<>();
    /**
     * Passing this::b makes each click relabel the Export button.
     */
    final com.selnorio.sfdc.f.a.a m = new com.selnorio.sfdc.f.a.a(i, this::b);
    final JButton k = new JButton("Export");
    final JCheckBox f = new JCheckBox("Include deleted records");
    private final JRadioButton allObjects = new JRadioButton("All objects");
    private final JComboBox<String> parents = new JComboBox<>();
    private final JComboBox<String> objects = new JComboBox<>();
    private final JTextField parentFilter = new JTextField();
    private final JTextField filter = new JTextField();
    private final JLabel status = new JLabel(" ");

    public h(com.selnorio.sfdc.d.a conn, com.selnorio.sfdc.d.c state, com.selnorio.sfdc.c.a sched) {
        super(new BorderLayout(8, 8));
        b_3 = conn;
        // The parent scope is selected at start.
        JRadioButton parentObject = new JRadioButton("Parent object", true);
        ButtonGroup scope = new ButtonGroup();
        scope.add(allObjects);
        scope.add(parentObject);
        add(com.selnorio.sfdc.f.c_2.f(allObjects, parentObject, new JLabel("Parent object"), parents, new JLabel("Object"), objects,
                new JLabel("Parent filter"), parentFilter, new JLabel("Filter"), filter, f, k), BorderLayout.NORTH);
        add(new JScrollPane(m.b));
        add(status, BorderLayout.SOUTH);
        k.setEnabled(false);

        // Choosing an object loads its fields; Export waits for them.
        objects.addActionListener(event -> {
            // Disabled again on each change, so an export cannot run with the previous object's
            // fields.
            k.setEnabled(false);
            new FieldLoader(this, (String) objects.getSelectedItem()).execute();
        });

        // Export writes {Parent or All}_{Object}_{time}.xlsx in the export folder, after the jobs before it.
        k.addActionListener(event -> {
            boolean all = allObjects.isSelected();
            String objectName = (String) objects.getSelectedItem();
            String parentName = (String) parents.getSelectedItem();
            try {
                Path folder = Files.createDirectories(state.a());
                // With All chosen and object Note, the name is All_Note_ followed by 8 date
                // digits, a dash and 6 time digits; two exports in the same second resolve to the
                // same file.
                Path file = folder.resolve((all ? "All" : parentName) + "_" + objectName + "_"
                        + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + ".xlsx");
                // The field lists are copied and the filters trimmed now, so edits made after the
                // click do not change the queued export.
                sched.b(new ExportWorker(this, all, objectName, parentName, folder, file, new com.selnorio.sfdc.f.b.a() {
                    @Override
                    public void a(int rows) {
                        // The job calls this off the EDT, so the label update is posted to it.
                        SwingUtilities.invokeLater(() -> status.setText(rows + " rows written to " + file));
                    }

                    @Override
                    public void d(String message) {
                        status.setText("Export failed: " + message);
                    }
                }, new ArrayList<>(g_3), new ArrayList<>(i), parentFilter.getText().trim(), filter.getText().trim()));
            } catch (Exception e) {
                // Only errors from creating the folder or queueing land here; errors during the
                // export arrive through d.
                status.setText("Export failed: " + e.getMessage());
            }
        });
    }

    /** Fills both object lists, choosing Note if there is one. */
    public void c(List<String> names) {
        // names must not be empty, because items[0] is read when there is no Note.
        String[] items = names.toArray(new String[0]);
        parents.setModel(new DefaultComboBoxModel<>(items));
        objects.setModel(new DefaultComboBoxModel<>(items));
        // setSelectedItem fires the combo's action event, so the listener above loads the chosen
        // object's fields.
        objects.setSelectedItem(names.contains("Note") ? "Note" : items[0]);
    }

    void b() {
        // Three checked fields give "Export 3 fields"; none gives "Export all fields", matching
        // write's fallback.
        k.setText(i.isEmpty() ? "Export all fields" : "Export " + i.size() + " fields");
    }

    List<b_2> b(String objectName) throws Exception {
        return b_3.d(objectName);
    }

    /** Exports the records under the parents that queryText picks, through the first lookup to the parent. */
    int a(String parentName, String objectName, List<b_2> fields, List<b_2> selected, String queryText,
            String queryFilter, boolean cancelled, Path file, com.selnorio.sfdc.f.b.a cb) throws Exception {
        // Only the first reference field whose referenceTo lists the parent counts; when there is
        // none, the export throws before any query.
        b_2 lookup = fields.stream()
                .filter(field -> "reference".equals(field.c) && field.d.contains(parentName))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(objectName + " has no lookup to " + parentName));
        // With lookup ParentId, parent Account, queryText Name = 'X' and filter IsPrivate = false,
        // this builds " WHERE ParentId IN (SELECT Id FROM Account WHERE Name = 'X') AND (IsPrivate
        // = false)".
        return write(fields, selected, objectName, " WHERE " + lookup.a + " IN (SELECT Id FROM " + parentName
                + (queryText.isBlank() ? "" : " WHERE " + queryText) + ")"
                + (queryFilter.isBlank() ? "" : " AND (" + queryFilter + ")"), false, cancelled, file, cb);
    }

    /** Exports the chosen object for every parent; b() takes the deleted records too. */
    int a(boolean cancelled, Path file, com.selnorio.sfdc.f.b.a cb) throws Exception {
        return write(g_3, i, (String) objects.getSelectedItem(), where(), false, cancelled, file, cb);
    }

    int b(boolean cancelled, Path file, com.selnorio.sfdc.f.b.a cb) throws Exception {
        return write(g_3, i, (String) objects.getSelectedItem(), where(), true, cancelled, file, cb);
    }

    private String where() {
        // A filter of A = 1 OR B = 2 becomes " WHERE (A = 1 OR B = 2)", with the brackets keeping
        // the OR together; a blank filter adds no clause.
        return filter.getText().isBlank() ? "" : " WHERE (" + filter.getText() + ")";
    }

    /*
     * Queries the checked fields (every field but the base64 ones when none is checked) and writes
     * a header row and a row a record, page by page. Returns the number of rows.
     */
    private int write(List<b_2> fields, List<b_2> selected, String objectName, String where, boolean deleted,
            boolean cancelled, Path file, com.selnorio.sfdc.f.b.a cb) throws Exception {
        // Base64 fields are dropped even when checked; the columns keep the order of the list.
        List<String> columns = (selected.isEmpty() ? fields : selected).stream()
                .filter(field -> !"base64".equals(field.c))
                .map(field -> field.a)
                .toList();
        // The file is written only after the last page, and the workbook is closed even when a
        // query throws.
        try (Workbook book = new XSSFWorkbook()) {
            Sheet sheet = book.createSheet(objectName);
            Row header = sheet.createRow(0);
            // Row 0 holds the API names of the fields.
            for (int col = 0; col < columns.size(); col++) header.createCell(col).setCellValue(columns.get(col));
            int rows = 0;
            // deleted selects queryAll.
            JSONObject page = b_3.e("SELECT " + String.join(", ", columns) + " FROM " + objectName + where, deleted);
            while (!cancelled) {
                for (Object item : page.getJSONArray("records")) {
                    JSONObject record = (JSONObject) item;
                    // The pre-increment puts the records in rows 1 to n under the header, so two
                    // pages of 2 records fill rows 1 to 4 and return 4.
                    Row row = sheet.createRow(++rows);
                    for (int col = 0; col < columns.size(); col++) {
                        // isNull is also true for a missing key, so absent and null values both
                        // leave the cell empty; any other value is stored as its toString text.
                        if (!record.isNull(columns.get(col))) row.createCell(col).setCellValue(record.get(columns.get(col)).toString());
                    }
                }
                // Called once for each page, with the total so far.
                cb.a(rows);
                if (page.getBoolean("done")) break;
                // The next page comes from the nextRecordsUrl path, which f resolves against the
                // instance URL.
                page = b_3.f(page.getString("nextRecordsUrl"));
            }
            // By default newOutputStream replaces any file already at this path.
            try (OutputStream out = Files.newOutputStream(file)) {
                book.write(out);
            }
            return rows;
        }
    }
}
