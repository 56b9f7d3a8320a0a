/*
 * Tests the CrashUtils helpers for MD5 hex, file-name cleanup, meminfo lookup, unit parsing and
 * recursive delete, and checks how FileZipper.addToZip names its entries. Each test works only on
 * temp files or folders it creates.
 */
package com.mm.rifle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** CrashUtils and FileZipper. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void md5AndFileNames() {
        // The empty string gives an empty result, not the digest of zero bytes.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CrashUtils.md5("abc"));
        assertEquals("", CrashUtils.md5(""));
        // Spaces and colons become underscores, and so does each of \ / * ? " < > |.
        assertEquals("2026-12-17_10_11_12", CrashUtils.sanitizeFileName("2026-12-17 10:11:12"));
        assertEquals("a_b_c_d_e_f_g_h_i", CrashUtils.sanitizeFileName("a\\b/c*d?e\"f<g>h|i"));
    }

    @Test
    public void memInfoValuesAndUnits() throws Exception {
        File memInfo = File.createTempFile("meminfo", null);
        CrashUtils.writeFile(memInfo, "MemFree:  512 kB\nMemTotal:       16384 kB\n");

        // A key's value is the text after its colon with the leading spaces removed, unit
        // included; a key that is absent gives null.
        assertEquals("16384 kB", CrashUtils.readMemInfoValue(memInfo, "MemTotal"));
        assertNull(CrashUtils.readMemInfoValue(memInfo, "SwapTotal"));
        // parseMemValue removes the given unit and multiplies: 16384 KB with 1024 gives 16777216,
        // and 2 GB with 1073741824 gives 2147483648, which only fits in a long.
        assertEquals(16384L * 1024, CrashUtils.parseMemValue("16384 KB", "KB", 1024));
        assertEquals(2L * 1073741824, CrashUtils.parseMemValue("2 GB", "GB", 1073741824));
    }

    @Test
    public void deleteRecursivelyRemovesNestedFolders() throws Exception {
        File root = Files.createTempDirectory("root").toFile();
        new File(root, "a/b").mkdirs();
        CrashUtils.writeFile(new File(root, "a/b/c.txt"), "c");

        // Files and nested folders must go first, because File.delete cannot remove a folder that
        // still has content.
        CrashUtils.deleteRecursively(root);
        assertFalse(root.exists());
    }

    @Test
    public void zipEntriesKeepPathsOnlyForDirs() throws Exception {
        File root = Files.createTempDirectory("record").toFile();
        new File(root, "logs").mkdir();
        new File(root, "empty").mkdir();
        CrashUtils.writeFile(new File(root, "logs/log_1.txt"), "line");
        CrashUtils.writeFile(new File(root, "basic.json"), "{}");

        // With isDir true, names keep their folder path under the "crash" prefix and an empty
        // folder gets its own entry ending in "/". With isDir false, files are flattened to bare
        // names and empty folders produce no entry.
        assertEquals(Arrays.asList("crash/basic.json", "crash/empty/", "crash/logs/log_1.txt"), zip(root, true));
        assertEquals(Arrays.asList("basic.json", "log_1.txt"), zip(root, false));
    }

    private static List<String> zip(File root, boolean isDir) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // Closing the stream in try-with-resources writes the zip's central directory before
            // the bytes are read back.
            FileZipper.addToZip(root, out, "crash", isDir);
        }
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                names.add(entry.getName());
            }
        }
        // Sorted because the order entries are written in follows File.listFiles, which promises
        // no order.
        names.sort(null);
        return names;
    }
}
