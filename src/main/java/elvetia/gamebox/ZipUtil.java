/*
 * Streams a zip archive entry by entry into a target directory through one shared instance; each
 * entry's bytes are read into memory and written in one go, and the archive stream is closed on
 * every path.
 */
package elvetia.gamebox;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {
    private static final ZipUtil instance = new ZipUtil();

    /**
     * Returns the same eagerly built instance whatever context is passed.
     */
    public static ZipUtil getInstance(Context context) {
        return instance;
    }

    /**
     * Extracts every file entry of zipFile into destDir. Returns false on any read or write
     * failure.
     */
    public boolean unzip(File zipFile, String destDir) {
        ZipInputStream in = null;
        try {
            in = new ZipInputStream(new FileInputStream(zipFile));
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Entry names are resolved against destDir, so "a/b.txt" lands in destDir/a/b.txt.
                File out = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parent folders are created because an archive may list a file without a
                // directory entry before it.
                out.getParentFile().mkdirs();
                FileOutputStream fos = new FileOutputStream(out);
                try {
                    // ZipInputStream reports end of stream at the end of the current entry, so
                    // reading it whole yields only this entry's data.
                    fos.write(StreamUtils.readAll(in));
                } finally {
                    StreamUtils.closeQuietly(fos);
                }
            }
            return true;
        } catch (IOException e) {
            Logger.errorWithException("ZipUtil", "unzip " + zipFile, e);
            return false;
        } finally {
            StreamUtils.closeQuietly(in);
        }
    }
}
