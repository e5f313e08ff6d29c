/*
 * Checks LogHelper's file log under Robolectric. Writes go to a looper thread named "log_manager",
 * so each step queues lines with logToFile and then runs that looper with idle() before reading
 * yysdk/udbauth.txt. The storage state, the file length and quit() are each set before the check
 * that depends on them.
 */
package com.yy.udbauth.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.HandlerThread;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LogFileTest {

    @Test
    public void linesAreAppendedDatedAndTheFileRestartsPastOneMegabyteUntilQuit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        LogHelper log = LogHelper.getInstance();
        log.init(app);
        // The thread is found by name among all live threads, and get() throws if init started
        // none called "log_manager".
        HandlerThread thread = (HandlerThread) Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("log_manager")).findFirst().get();
        ShadowLooper logLooper = shadowOf(thread.getLooper());
        File file = new File(Environment.getExternalStorageDirectory(), "yysdk/udbauth.txt");

        log.logToFile("dropped");
        // While storage is unmounted the queued write runs but neither creates the file nor writes
        // the line.
        logLooper.idle();
        assertFalse(file.exists());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        log.logToFile("first");
        log.logToFile("second");
        logLooper.idle();
        assertTrue(lines(file).get(0).endsWith(" first"));
        // Each line is the date, the time to the millisecond, one space and then the message, and
        // lines keep the order of the calls.
        assertTrue(lines(file).get(1).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} second"));

        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // 1024 * 1024 = 1,048,576 bytes. A file already this long is started again on the next
            // write, so afterwards it holds just the new line.
            raf.setLength(1024 * 1024);
        }
        log.logToFile("third");
        logLooper.idle();
        assertEquals(1, lines(file).size());
        assertTrue(lines(file).get(0).endsWith(" third"));

        log.quit();
        // Waits at most 5000 ms for the looper thread to end after quit().
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(w -> w.broadcastReceiver instanceof LogHelper.MyBroadcastReceiver));
    }

    private static List<String> lines(File file) throws Exception {
        return Files.readAllLines(file.toPath());
    }
}
