/*
 * Tests UpdateHelper's cache folder and its file log. The log tests poll with idleUntil because
 * written lines show up in the file only later, and they check both the line format and rotation
 * once the file passes 5 MB.
 */
package com.belnenex.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateHelperTest {

    /** The log file, fixed when UpdateHelper was first loaded, in whichever test that was. */
    private final File logFile = new File((String) ReflectionHelpers.getStaticField(UpdateHelper.class, "logFilePath"));

    /**
     * A log not yet created reads as no lines, so polling can begin before the first write.
     */
    private List<String> logLines() {
        try {
            return Files.readAllLines(logFile.toPath());
        } catch (IOException e) {
            return List.of();
        }
    }

    @Test
    public void cacheDirIsMadeUnderExternalStorage() {
        // The folder is the app's own Android/data/.../cache path under external storage, and
        // getCacheDir creates it.
        File expected = new File(Environment.getExternalStorageDirectory(), "Android/data/com.acer.belnenex/cache");

        assertEquals(expected, UpdateHelper.getCacheDir(RuntimeEnvironment.getApplication()));
        assertTrue(expected.isDirectory());
    }

    @Test
    public void logAppendsTimedLinesToTheFile() throws Exception {
        assertTrue(logFile.getPath().endsWith("/UpdateLog/UpdateLog.txt"));
        UpdateHelper.logInfo("first line");
        UpdateHelper.logWarn("second line");
        TestServer.idleUntil(() -> String.join("\n", logLines()).endsWith("second line"));

        List<String> lines = logLines();
        // Each line's tag joins _AppUpdate with this process's id.
        String tag = "_AppUpdate(" + android.os.Process.myPid() + ")";
        assertTrue(lines.get(lines.size() - 2).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\[I/\\Q" + tag + "\\E] first line"));
        assertTrue(lines.get(lines.size() - 1).endsWith(" [W/" + tag + "] second line"));
    }

    @Test
    public void logPast5MbIsCopiedAsideAndStartedAgain() throws Exception {
        logFile.getParentFile().mkdirs();
        // Grows the log to one byte past 5 MB, 5242881 bytes, without writing any lines.
        try (RandomAccessFile file = new RandomAccessFile(logFile, "rw")) {
            file.setLength(5 * 1024 * 1024 + 1);
        }

        // The next write finds the file over the limit.
        UpdateHelper.logInfo("after rotation");
        TestServer.idleUntil(() -> String.join("\n", logLines()).endsWith("after rotation"));

        // The full 5242881 bytes now sit in the .1 file, and the log has started again small,
        // holding little more than the new line.
        assertEquals(5 * 1024 * 1024 + 1, new File(logFile.getPath() + ".1").length());
        assertTrue(logFile.length() < 1024);
    }
}
