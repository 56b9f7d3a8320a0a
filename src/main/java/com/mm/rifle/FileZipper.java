/*
 * Writes a file or a directory tree into an open ZipOutputStream by recursing on directory
 * children. With isDir true, entry names keep the path under basePath; with isDir false, each file
 * is named by its own name alone, so nested folders are flattened. I/O errors are logged and
 * skipped, not thrown, and the caller owns and closes the stream.
 */
package com.mm.rifle;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileZipper {

    public static void addToZip(File file, ZipOutputStream zos, String basePath, boolean isDir) {
        FileInputStream in = null;
        byte[] buf = new byte[1024 * 2];
        if (file.isFile()) {
            try {
                // An empty basePath falls back to the file name; the file is copied in 2 KB
                // chunks.
                ZipEntry ze = new ZipEntry(TextUtils.isEmpty(basePath) ? file.getName() : basePath);
                zos.putNextEntry(ze);

                in = new FileInputStream(file);
                int len;
                while ((len = in.read(buf)) != -1) {
                    zos.write(buf, 0, len);
                }
            } catch (IOException e) {
                Logger.printError(e);
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    // closeEntry runs in finally so the next putNextEntry starts a fresh entry
                    // even after a failed copy.
                    zos.closeEntry();
                } catch (IOException e) {
                    Logger.printError(e);
                }
            }
        } else {
            File[] files = file.listFiles();
            // listFiles also returns null for a path that does not exist, so in isDir mode such a
            // path is written as an empty folder entry "basePath/".
            if (files == null || files.length == 0) {
                if (isDir) {
                    try {
                        zos.putNextEntry(new ZipEntry(basePath + "/"));
                        zos.closeEntry();
                    } catch (IOException e1) {
                        Logger.printError(e1);
                    }
                }
            } else {
                for (File child : files) {
                    if (isDir) {
                        // Example: dir "logs" with basePath "logs" and a file "sub/b.txt" gives
                        // the entry "logs/sub/b.txt" here, while isDir false gives just "b.txt".
                        addToZip(child, zos, basePath + "/" + child.getName(), true);
                    } else {
                        addToZip(child, zos, child.getName(), false);
                    }
                }
            }
        }
    }

}
