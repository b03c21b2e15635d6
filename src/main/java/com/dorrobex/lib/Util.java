package com.dorrobex.lib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Util {

    /** Writes all of in to the file at path, making its parent folders, and closes both. */
    public static void WriteFileByInputStream(String path, InputStream in) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        // in sits in the try header, so it is closed even when the output file cannot be opened.
        try (in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[2048];
            int len;
            // read gives -1 only at end of stream.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
    }
}
