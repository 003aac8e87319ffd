package com.selnorio.sfdc.f.c;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.apache.poi.ss.extractor.ExcelExtractor;
import org.apache.poi.xssf.extractor.XSSFExcelExtractor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.selnorio.sfdc.Stand;

class ExportTest {

    private final List<Object> seen = new CopyOnWriteArrayList<>();

    // A panel logged in to the stand-in, with the objects loaded and so the fields of Note.
    private static h panel() throws Exception {
        com.selnorio.sfdc.util.b cfg = Stand.home();
        com.selnorio.sfdc.d.a conn = new com.selnorio.sfdc.d.a();
        conn.b(Stand.url(), "demo@example.com", "demo1234TOKEN");
        h panel = new h(conn, new com.selnorio.sfdc.d.c(cfg), new com.selnorio.sfdc.c.a());
        List<String> names = conn.c();
        SwingUtilities.invokeAndWait(() -> panel.c(names));
        Stand.until(panel.k::isEnabled);
        return panel;
    }

    // Runs one export and returns the text of the file it wrote.
    private String export(h panel, boolean all, String parent, String parentFilter, String filter) throws Exception {
        Path file = Files.createTempDirectory("out").resolve("export.xlsx");
        new ExportWorker(panel, all, "Note", parent, file.getParent(), file, new com.selnorio.sfdc.f.b.a() {
            public void a(int rows) {
                seen.add(rows);
            }

            public void d(String message) {
                seen.add(message);
            }
        }, panel.g_3, List.of(), parentFilter, filter).run();
        if (!Files.exists(file)) return null;
        try (XSSFWorkbook book = new XSSFWorkbook(file.toFile())) {
            return new XSSFExcelExtractor(book).getText();
        }
    }

    private static String history() throws Exception {
        return Files.readString(com.selnorio.sfdc.util.d.a().resolve("history.jsonl"));
    }

    @Test
    void fieldLoaderLeavesOutBase64FieldsAndSaysWhenItFails() throws Exception {
        h panel = panel();
        SwingUtilities.invokeAndWait(() -> new FieldLoader(panel, "Attachment").execute());
        Stand.until(() -> panel.g_3.size() == 4);
        Stand.until(() -> panel.m.a.size() == 3);
        assertEquals("Export all fields", panel.k.getText());
        SwingUtilities.invokeAndWait(() -> new FieldLoader(panel, "Nope").execute());
        Stand.until(() -> panel.k.getText().equals("Failed to load fields"));
    }

    @Test
    void exportsOneParentsRecordsThroughBothFiltersPageByPage() throws Exception {
        String text = export(panel(), false, "Account", "Name = 'Acme'", "Title LIKE 'Call%'");
        assertEquals(List.of(2, 3), seen);
        assertTrue(text.contains("Call summary") && text.contains("Call follow-up") && text.contains("Call notes"), text);
        assertFalse(text.contains("Renewal") || text.contains("Globex") || text.contains("Lee"), text);
        assertTrue(history().contains("\"status\":\"SUCCESS\""));
    }

    @Test
    void exportsTheObjectForAllParentsWithDeletedRecordsOnlyWhenAsked() throws Exception {
        h panel = panel();
        String live = export(panel, true, null, "", "");
        assertEquals(6, seen.get(seen.size() - 1));
        panel.f.setSelected(true);
        String all = export(panel, true, null, "", "");
        assertEquals(7, seen.get(seen.size() - 1));
        assertFalse(live.contains("Old call"));
        assertTrue(all.contains("Old call"));
    }

    @Test
    void aFailureIsRecordedAndReachesTheCallback() throws Exception {
        assertNull(export(panel(), false, "Attachment", "", ""));
        Stand.until(() -> seen.contains("Note has no lookup to Attachment"));
        assertTrue(history().contains("\"status\":\"EXCEPTION\""));
    }
}
