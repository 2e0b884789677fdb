/*
 * Exercises log upload: LogCollector and LogHandler store each log as an UploadInfo row, post rows
 * to a local LogCollectorServer and delete them once handled. The collector host is redirected to
 * that server. The test opens the LogCollector database itself to seed, count and read rows. Most
 * tests create a LogHandler, then wait with Await until the server holds the expected posts and
 * the table is empty.
 */
package com.elvano.sdk.log;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elvano.android.framework.DbUtils;
import com.elvano.android.framework.HttpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.server.LogCollectorServer;
import testing.Await;
import testing.Sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogCollectorTest {
    /**
     * One day in milliseconds, 86400000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Throwables the handlers pass on rather than swallow.
     */
    private final List<Throwable> passedOn = new ArrayList<Throwable>();
    private Application app;
    private LogCollectorServer server;
    private DbUtils db;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new LogCollectorServer();
        HttpUtils.redirect("https://sdkstat.collector.example", server.getUrl());
        // Opens the LogCollector database at version 2 so the test can seed, count and read its
        // rows.
        db = DbUtils.create(app, "LogCollector", 2, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private LogHandler newHandler() {
        LogHandler handler = new LogHandler(app, (t, e) -> passedOn.add(e), false);
        handler.setUrl(server.getUrl() + "/report");
        return handler;
    }

    private static LogInfo log(LogType type, String event) {
        LogInfo info = new LogInfo(type);
        info.setEvent(event);
        return info;
    }

    /**
     * An empty table means each row was either posted or dropped.
     */
    private void awaitEmptyTable() throws Exception {
        Await.until("an empty table", () -> db.count(UploadInfo.class) == 0);
    }

    @Test
    public void crashesAndAllowedLogsArePostedThenDeleted() throws Exception {
        // Installed first so the handler set by init has a previous one to pass the crash to, as
        // asserted below.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        LogCollector.init(app);
        LogCollector.changeUrl(server.getUrl() + "/report");
        IllegalStateException crash = new IllegalStateException("boom");
        // Simulates an uncaught crash by calling the handler now installed.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(crash, passedOn.get(0));

        // The DEBUG log is never posted: only two posts arrive, the crash first with its stack
        // text, then level_up at the path set by changeUrl.
        LogCollector.save(log(LogType.DEBUG, "ignored"));
        LogCollector.save(log(LogType.EXTERNAL_NORMAL, "level_up"));
        Await.until("two posts", () -> server.getPosts().size() == 2);
        awaitEmptyTable();
        assertEquals("crash", server.getPosts().get(0).form.get("event_id"));
        assertTrue(server.getPosts().get(0).form.get("stack").startsWith("Exception: java.lang.IllegalStateException: boom"));
        assertEquals("level_up", server.getPosts().get(1).form.get("event_id"));
        assertEquals("/report", server.getPosts().get(1).path);
    }

    @Test
    public void aFailedPostIsRetriedUntilItsFifthFailure() throws Exception {
        // With every post failing, the row is sent five times in all and then removed.
        server.setFailing(true);
        newHandler().save(log(LogType.INTERNAL_NORMAL, "retry"));
        Await.until("five posts", () -> server.getPosts().size() == 5);
        awaitEmptyTable();
        assertEquals(5, server.getPosts().size());
    }

    @Test
    public void rowsTwoDaysOldAreDroppedUnsent() throws Exception {
        // A row stamped two days back is deleted as soon as a handler is created, without any
        // post.
        UploadInfo old = UploadInfo.create(log(LogType.INTERNAL_NORMAL, "old"));
        old.setTs(System.currentTimeMillis() - 2 * DAY);
        db.saveOrUpdate(old);
        newHandler();
        awaitEmptyTable();
        assertTrue(server.getPosts().isEmpty());
    }

    @Test
    public void pastTheDailyCapOtherRowsWaitForANewDay() throws Exception {
        SharedPreferences pf = PreferenceManager.getDefaultSharedPreferences(app);
        // A send count of 1000 on today's date means the cap is reached, so the new CRASH row
        // stays stored and unsent through a second of idle looper time.
        pf.edit().putInt("max_send_count", 1000).putLong("send_date", System.currentTimeMillis()).commit();
        LogHandler handler = newHandler();
        handler.save(log(LogType.CRASH, "capped"));
        Await.idle(1000);
        assertEquals(1, db.count(UploadInfo.class));
        assertTrue(server.getPosts().isEmpty());

        // Moving the send date to yesterday lets flush post the row, after which the count
        // restarts at 1.
        pf.edit().putLong("send_date", System.currentTimeMillis() - DAY).commit();
        handler.flush();
        Await.until("a post", () -> server.getPosts().size() == 1);
        awaitEmptyTable();
        assertEquals(1, pf.getInt("max_send_count", 0));
    }

    @Test
    public void aFullTableDropsItsOldestRowForTheNewLog() throws Exception {
        Sdk.network(-1, 0);
        // Fills the table with 100 rows, row0 first, so the new log has to push one out.
        for (int i = 0; i < 100; i++) {
            db.saveOrUpdate(UploadInfo.create(log(LogType.INTERNAL_NORMAL, "row" + i)));
        }
        newHandler().save(log(LogType.INTERNAL_NORMAL, "newest"));
        // The table stays at 100 while row0 is gone; deleting the first 99 rows then leaves the
        // new log as the last row.
        Await.until("the oldest row replaced", () -> db.count(UploadInfo.class) == 100
                && !"row0".equals(db.findFirst(UploadInfo.class).getEvent()));
        for (int i = 1; i < 100; i++) {
            db.delete(db.findFirst(UploadInfo.class));
        }
        assertEquals("newest", db.findFirst(UploadInfo.class).getEvent());
    }

    @Test
    public void cmdRowsGoToTheCmdAddress() throws Exception {
        // CMD logs go to /cmdReport rather than the /report path set on the handler.
        newHandler().save(log(LogType.CMD, "command"));
        Await.until("a post", () -> server.getPosts().size() == 1);
        assertEquals("/cmdReport", server.getPosts().get(0).path);
    }
}
