/*
 * Drives LogHelper's database log against the local ReportServer over HTTPS. Uploads finish on
 * other threads, so the test polls with await instead of asserting at once. Stopping the server
 * makes a record stay in the "log" table, and the retry raises its attempt count. With the network
 * gone, new records are kept even when the server is up. Restoring the network and broadcasting
 * CONNECTIVITY_ACTION sends the kept rows. The server sits in a field so @After stops it even when
 * an assertion fails midway.
 */
package com.yy.udbauth.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.yy.udbauth.AuthSDK;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.ReportServer;

/** A log record's way: uploaded while the report server answers, kept in SQLite while it can't, sent again later. */
@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {
    private ReportServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Polls up to 200 times, 50 ms apart (about 10 s). The final assertTrue turns a timeout into a
     * test failure.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Counts only report uploads, not cloud-log posts. The count covers only the current server,
     * so after the restart at 164 it begins again from zero.
     */
    private long reports() {
        return server.received().stream().filter(r -> r.path.equals("/report.do")).count();
    }

    private static long rows(DBLogManager db) {
        return DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "log");
    }

    /**
     * group_concat joins the attempt_times of all rows with commas. With one row that was tried
     * once this reads "1", and with no rows it is null.
     */
    private static String attempts(DBLogManager db) {
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT group_concat(attempt_times) FROM log", null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void recordsAreUploadedEncryptedOrKeptUntilTheServerTakesThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(AuthSDK.init(app, "5060", "key-1", "0", false));
        LogHelper log = LogHelper.getInstance();
        DBLogManager db = new DBLogManager(app);
        assertEquals(0, rows(db)); // creates the table before LogHelper's own helper opens the file
        server = ReportServer.start();

        // Five records through five different logging overloads. While the server answers, each
        // one is uploaded as its own report.do request, hence the wait for 5.
        log.logToDB(LogHelper.LEVEL_INFO, "5060", "user", "1", "ctx", "online");
        log.logToDBWithDeviceError(LogHelper.LEVEL_ERROR, "dev", "5060", "", "", "", "device");
        log.logToDBForCommon(LogHelper.LOG_TYPE_UI, LogHelper.LEVEL_INFO, "5060", "u", "1", "ctx", "10", "common");
        log.logToDBForCommon(LogHelper.LOG_TYPE_REG, LogHelper.LEVEL_INFO, "5060", "u", "1", "login", "16", "ctx", "10", "req");
        log.logToDBForCommon(LogHelper.LEVEL_WARN, "5060", "u", 0, "1", "login", "10", 7, "open");
        await(() -> reports() == 5);
        ReportServer.Received first = server.received().get(0);
        assertEquals("act=webudbauthsdk", first.query);
        assertEquals("webudbauthsdk", first.form().get("act"));
        // p is upper-case hex in whole 128-character blocks, that is 64 bytes per block.
        assertTrue(first.form().get("p").matches("([0-9A-F]{128})+"));

        // refused: the server is down; the uploaded records above were not kept
        server.stop();
        log.logToDBOnError("5060", "server down");
        await(() -> rows(db) == 1);
        log.uploadDB();
        // The retry fails while the server is stopped, so the row stays and its attempt_times
        // becomes 1.
        await(() -> "1".equals(attempts(db)));

        // offline
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Having no active network makes the next record go straight to the table (2 rows).
        shadowOf(cm).setActiveNetworkInfo(null);
        log.logToDB(LogHelper.LEVEL_INFO, "5060", "user", "1", "ctx", "offline");
        await(() -> rows(db) == 2);

        server = ReportServer.start();
        log.uploadDB();
        // A fixed sleep rather than await, because the point is that nothing changes: while
        // offline, uploadDB leaves both rows in place.
        Thread.sleep(300);
        assertEquals(2, rows(db));

        // back online: the kept rows go up and are deleted
        shadowOf(cm).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Running the main looper delivers the broadcast to LogHelper's receiver, which uploads
        // the two kept rows and deletes them. The new server therefore counts exactly 2 reports.
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> rows(db) == 0);
        assertEquals(2, reports());
    }

    @Test
    public void cloudLogIsPostedAsJson() throws Exception {
        server = ReportServer.start();
        CloudLogHelper.sendLog("crash", "stack");
        await(() -> server.received().size() == 1);
        ReportServer.Received put = server.received().get(0);
        assertEquals("/api/log/put", put.path);
        // The body doubles as the failure message. The content array holds one object mapping the
        // first argument to the second.
        assertTrue(put.body, put.body.contains("\"content\":[{\"crash\":\"stack\"}]"));
    }
}
