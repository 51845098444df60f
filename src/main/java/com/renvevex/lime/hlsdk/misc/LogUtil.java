package com.renvevex.lime.hlsdk.misc;

import android.content.Context;
import android.os.Build;
import android.os.Process;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Collects this process's log for a diagnostic upload.
 */
public final class LogUtil {

    private LogUtil() {
    }

    /**
     * Dumps this process's logcat buffer and returns it as a ZIP archive holding one text entry
     * named after the package, or null when the log is empty.
     */
    public static byte[] getLogArchiveData(Context context) throws IOException {
        // Apps read only their own log lines; from Android 7 on, --pid also drops lines of earlier
        // processes of this app.
        List<String> command = new ArrayList<>(Arrays.asList("logcat", "-d", "-v", "threadtime"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            command.add("--pid=" + Process.myPid());
        }
        java.lang.Process logcat = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try (InputStream in = logcat.getInputStream()) {
            byte[] chunk = new byte[8192];
            int read;
            while ((read = in.read(chunk)) != -1) {
                log.write(chunk, 0, read);
            }
        } finally {
            logcat.destroy();
        }
        if (log.size() == 0) {
            return null;
        }

        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(archive)) {
            zip.putNextEntry(new ZipEntry(context.getPackageName() + ".log"));
            log.writeTo(zip);
            zip.closeEntry();
        }
        return archive.toByteArray();
    }
}
