package com.samsung.android.rlc;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.samsung.android.rlc.db.MGRegDBHandler;
import com.samsung.android.rlc.service.RmmTask;
import com.samsung.android.rlc.util.PreferencesUtil;
import com.samsung.android.rlc.util.RLCUtil;
import com.samsung.android.rmm.activitys.BlinkActivity;
import com.samsung.android.rmm.thread.RmmThreadExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import stub.host.Phone;
import stub.server.DmServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone of stub.host.Phone.prepare() with its own DM/MG stand-in. Each test gets a new
 * Application, so the process-wide singletons that keep the first Context start again.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneBase {
    protected Application app;
    protected DmServer server;

    @Before
    public void setUpPhone() throws Exception {
        // These statics keep state across tests in one process; cleared before the new Application
        // is taken, so no task queue, database handler or Context of an earlier test is reused.
        ReflectionHelpers.setStaticField(RmmTask.class, "rmmTask", null);
        ReflectionHelpers.setStaticField(RmmTask.class, "connReceiver", null);
        ReflectionHelpers.setStaticField(RmmTask.class, "connRegTime", -1L);
        ReflectionHelpers.setStaticField(MGRegDBHandler.class, "mInstance", null);
        ReflectionHelpers.setStaticField(BlinkActivity.class, "mContext", null);
        app = RuntimeEnvironment.getApplication();
        server = Phone.prepare();
    }

    /** Lets the task queue's worker finish, so nothing of this test runs on in the next one. */
    @After
    public void tearDownPhone() throws Exception {
        // At most 400 waits of 50 ms, 20 s in all; after that the server is stopped anyway and the
        // test does not fail.
        for (int i = 0; i < 400 && !tasksIdle(); i++) {
            Thread.sleep(50);
        }
        server.stop();
    }

    protected RLCUtil rlc() {
        return RLCUtil.getInstance(app);
    }

    protected String pref(String key) {
        return PreferencesUtil.getString(app, key);
    }

    /** Boot of a phone enrolled at the server, until it is checked in and push-registered. */
    protected DmServer.Device registered() throws Exception {
        DmServer.Device d = server.enrol(Phone.IMEI1, "Bank");
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Both the server's token and the app's FCM registration flag must be set.
        await("push registration", () -> d.token != null && PreferencesUtil.isMGRegistered(app, "FCM"));
        return d;
    }

    protected void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Runs the receivers queued on the main looper before returning; work they pass to other
        // threads may still be running, hence await.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The broadcasts sent so far with this action. */
    protected List<Intent> sent(String action) {
        List<Intent> list = new ArrayList<>();
        // All broadcasts of the test so far, so counts grow with each send.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                list.add(i);
            }
        }
        return list;
    }

    /** The alarm scheduled for this action, null when none. */
    protected ScheduledAlarm alarm(String action) {
        for (ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // The first alarm whose intent has this action; a second one for it is never returned.
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        return null;
    }

    /** Fires the alarm scheduled for this action. */
    protected void fire(String action) {
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the server has answered a request to each of these paths since its log was taken. */
    protected void awaitRequests(String... paths) {
        List<String> log = new ArrayList<>();
        await("requests to " + Arrays.toString(paths), () -> {
            // Entries are gathered across polls, so the paths may be answered at different polls
            // and in any order; each is matched as a substring, e.g. "check5 -> 200".
            log.addAll(server.takeLog());
            return Arrays.stream(paths).allMatch(p -> log.stream().anyMatch(l -> l.contains(p)));
        });
    }

    /** Waits for the app to start an activity of this class and returns its intent. */
    protected Intent started(Class<?> cls) {
        Intent[] found = new Intent[1];
        await(cls.getSimpleName() + " started", () -> {
            // Each started activity is consumed; those of other classes seen before the match are
            // dropped, so a later call cannot find them.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Waits for the screens' tasks (RmmThreadExecutor) to end; the next task gets a new executor. */
    protected void executorDone() throws Exception {
        ExecutorService last = ReflectionHelpers.getStaticField(RmmThreadExecutor.class, "threadService");
        last.shutdown();
        // The result is ignored: a task still running after 20 s does not fail the test.
        last.awaitTermination(20, TimeUnit.SECONDS);
        ReflectionHelpers.setStaticField(RmmThreadExecutor.class, "threadService", null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The posted notification with this id, null when none. */
    protected Notification notification(int id) {
        for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (n.getId() == id) {
                return n.getNotification();
            }
        }
        return null;
    }

    /** Polls cond for up to 20 s, running the main looper in between (broadcasts, receivers). */
    protected static void await(String what, Callable<Boolean> cond) {
        // nanoTime, so a wall-clock change does not move the deadline.
        long end = System.nanoTime() + 20_000_000_000L;
        try {
            while (System.nanoTime() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (cond.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    /** True when no task is queued or running. */
    private boolean tasksIdle() {
        Object task = ReflectionHelpers.getStaticField(RmmTask.class, "rmmTask");
        if (task == null) {
            return true;
        }
        // Reflects on the fields rmmTask, queue and thread; renaming them breaks this check.
        Object queue = ReflectionHelpers.getField(task, "queue");
        BlockingQueue<?> items = ReflectionHelpers.getField(queue, "queue");
        Thread worker = ReflectionHelpers.getField(queue, "thread");
        if (!items.isEmpty()) {
            return false;
        }
        if (worker == null || !worker.isAlive()) {
            return true;
        }
        // A worker parked in PriorityBlockingQueue.poll is waiting for a task, so with nothing
        // queued it counts as idle; this reads one moment of its stack.
        for (StackTraceElement e : worker.getStackTrace()) {
            if ("poll".equals(e.getMethodName()) && e.getClassName().endsWith("PriorityBlockingQueue")) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper until no task is queued or running. */
    protected void settle() {
        // Both must hold at once, since work can pass between the tasks and the main looper.
        await("tasks done", () -> tasksIdle() && shadowOf(Looper.getMainLooper()).isIdle());
    }
}
