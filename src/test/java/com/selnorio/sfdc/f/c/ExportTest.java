package com.selnorio.sfdc.f.c;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.poi.xssf.extractor.XSSFExcelExtractor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.selnorio.sfdc.Stand;

class ExportTest implements com.selnorio.sfdc.f.b.a {

    private final List<Object> seen = new CopyOnWriteArrayList<>();

    // A panel logged in to the stand-in, with the objects loaded and so the fields of Note.
    private static h panel() throws Exception {
        Stand.home();
        com.selnorio.sfdc.d.a conn = new com.selnorio.sfdc.d.a();
        conn.b(Stand.url, "demo@example.com", "demo1234TOKEN");
        h panel = new h(conn, null, null);
        panel.c(conn.c());
        Stand.until(panel.k::isEnabled);
        return panel;
    }

    // Runs one export of Note; the text of the file it wrote, or null.
    private String export(h panel, boolean all, String parent, String parentFilter, String filter) throws Exception {
        Path file = Files.createTempDirectory("out").resolve("export.xlsx");
        new ExportWorker(panel, all, "Note", parent, file.getParent(), file, this, panel.g_3, List.of(), parentFilter, filter).run();
        return Files.exists(file) ? new XSSFExcelExtractor(new XSSFWorkbook(file.toFile())).getText() : null;
    }

    public void a(int rows) {
        seen.add(rows);
    }

    public void d(String message) {
        seen.add(message);
    }

    private static String history() throws Exception {
        return Files.readString(com.selnorio.sfdc.util.d.a().resolve("history.jsonl"));
    }

    @Test
    void fieldLoaderLeavesOutBase64FieldsAndSaysWhenItFails() throws Exception {
        h panel = panel();
        new FieldLoader(panel, "Attachment").run();
        Stand.until(() -> panel.g_3.size() == 4 && panel.m.a.size() == 3);
        new FieldLoader(panel, "Nope").run();
        Stand.until(() -> panel.k.getText().equals("Failed to load fields"));
    }

    @Test
    void exportsOneParentsRecordsThroughBothFiltersPageByPageAndRecordsAFailure() throws Exception {
        h panel = panel();
        String text = export(panel, false, "Account", "Name = 'Acme'", "Title LIKE 'Call%'");
        assertEquals(List.of(2, 3), seen);
        assertTrue(text.contains("Call follow-up") && text.contains("Call notes"));
        assertTrue(history().contains("\"status\":\"SUCCESS\""));
        // A parent that the object has no lookup to fails: no file, history EXCEPTION, the callback told.
        assertNull(export(panel, false, "Attachment", "", ""));
        Stand.until(() -> seen.contains("Note has no lookup to Attachment"));
        assertTrue(history().contains("\"status\":\"EXCEPTION\""));
    }

    @Test
    void exportsTheObjectForAllParentsWithDeletedRecordsOnlyWhenAsked() throws Exception {
        h panel = panel();
        export(panel, true, null, "", "");
        panel.f.setSelected(true);
        export(panel, true, null, "", "");
        // One note is deleted: only the second export has it.
        assertEquals(List.of(2, 4, 6, 2, 4, 6, 7), seen);
    }
}
