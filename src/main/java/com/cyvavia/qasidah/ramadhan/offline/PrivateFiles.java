/*
 * Moves whole text files between strings and the app's private files directory, always as UTF-8.
 * read collects every byte before decoding it. replace writes to a sibling .tmp file and then
 * renames it over the target.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads and writes the text files kept by name in the app's private files.
 */
final class PrivateFiles {
    private PrivateFiles() {
    }

    /** The whole file; a missing file throws FileNotFoundException. */
    static String read(Context context, String name) throws IOException {
        InputStream in = context.openFileInput(name);
        try {
            // Decoding once at the end keeps a multi-byte character intact when it is split across
            // two 4096-byte reads.
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((count = in.read(buffer)) > 0) {
                data.write(buffer, 0, count);
            }
            return data.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** Replaces the file whole, so a failed write leaves the old one. */
    static void replace(Context context, String name, String text) throws IOException {
        File target = context.getFileStreamPath(name);
        // Example: "playlist.json" is first written as "playlist.json.tmp" in the same folder.
        File temp = new File(target.getPath() + ".tmp");
        FileOutputStream out = new FileOutputStream(temp);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        // renameTo reports failure by returning false rather than throwing, so the failure is
        // turned into an exception here.
        if (!temp.renameTo(target)) {
            throw new IOException("Unable to replace " + target);
        }
    }
}
