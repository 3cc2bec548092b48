package stub.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.samsung.android.rlc.receiver.fcm.RmmFirebaseMessagingService;
import com.samsung.android.rlc.util.PreferencesUtil;
import com.samsung.android.rlc.util.RLCUtil;
import com.samsung.android.service.RemoteLockControl.RemoteLockControlManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.server.DmServer;

/**
 * The start command: one phone under Robolectric with the app installed from its manifest and the
 * DM/MG stand-in (stub.server.DmServer) up. It boots the phone, then takes typed lines (README,
 * "Start") and prints the app's log, the requests the server answered and what the app shows.
 * prepare() and fcm() are the same set-up for the tests.
 */
public class Phone {

    public static final String IMEI1 = "356938035643809";
    public static final String IMEI2 = "356938035643817";
    public static final String REQUESTOR = "Demo Bank";
    private static final long QUIET_MS = 1500;
    private static final Pattern APP_LOG = Pattern.compile("(\\w)/RLCCLIENTTRACE_LOG_(?:[\\w$]+\\.)*([\\w$]+): (.*)", Pattern.DOTALL);
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.out.flush();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The Robolectric run that hosts the session. */
    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35)
    public static class Session {
        @Test
        public void run() throws Exception {
            new Phone().session();
        }
    }

    /**
     * Readies the Robolectric phone for the app and starts the stand-in server: the server's
     * certificate trusted, rlc.prop pointing at it, a debuggable build with the RMM properties
     * (vaultkeeper, CSC feature, sales code), two SIM slots with IMEI1 and IMEI2, pushes delivered
     * by fcm(). Enrols nothing. Call on the main thread of a Robolectric test; stop() the server
     * after.
     */
    public static DmServer prepare() throws Exception {
        DmServer server = new DmServer();
        server.trust();
        server.writeRlcProp();
        ShadowBuild.setDebuggable(true);
        ShadowSystemProperties.override("ro.security.vaultkeeper.feature", "1");
        ShadowSystemProperties.override("ro.csc.feature.CscFeature_Common_SupportRmm", "true");
        ShadowSystemProperties.override("ro.csc.sales_code", "KOO");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE,
                "android.permission.READ_PRIVILEGED_PHONE_STATE", com.samsung.android.rlc.Manifest.permission.RMM_INIT);
        ShadowTelephonyManager tm = shadowOf(app.getSystemService(TelephonyManager.class));
        tm.setPhoneCount(2);
        tm.setActiveModemCount(2);
        tm.setDeviceId(IMEI1);
        tm.setDeviceId(0, IMEI1);
        tm.setDeviceId(1, IMEI2);
        tm.setImei(0, IMEI1);
        tm.setImei(1, IMEI2);
        server.setFcm(fcm());
        return server;
    }

    /**
     * The FCM stand-in's way into the app: a data message for this install's token (the Firebase
     * stand-in's) goes to RmmFirebaseMessagingService.onMessageReceived, on the calling (main)
     * thread.
     */
    public static DmServer.Fcm fcm() {
        return (token, data) -> {
            if (!token.equals(FirebaseInstanceId.getInstance().getToken())) {
                System.out.println("[fcm] no app holds token " + token);
                return;
            }
            // Each push gets a fresh service on the caller's thread, unlike Firebase, which calls
            // onMessageReceived off the main thread.
            Robolectric.buildService(RmmFirebaseMessagingService.class).create().get()
                    .onMessageReceived(new RemoteMessage(data));
        };
    }

    // ---------------------------------------------------------------- the session

    private Application app;
    private DmServer server;
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private Dialog dialog;
    private volatile long lastOutput;

    private void session() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowLog.stream = new PrintStream(new Lines(this::appLog), true);
        PrintStream err = System.err;
        // Robolectric 4.18 prints each broadcast's receivers, and a lookup of resource 0 while
        // inflating, to System.err
        System.setErr(new PrintStream(new Lines(line -> {
            if (!line.startsWith("Intent = Intent {") && !line.startsWith("Invalid ID 0x00000000")) {
                err.println(line);
            }
        }), true));
        server = prepare();
        String phone = System.getProperty("phone", "enrolled");
        if (!"unknown".equals(phone)) {
            server.enrol(IMEI1, REQUESTOR);
            if ("refused".equals(phone)) {
                server.refuse();
            }
        }
        String secure = System.getProperty("secure");
        if (secure != null) {
            // the lock service's status as the phone comes with it (e.g. Prenormal: theft protection armed)
            new RemoteLockControlManager(app).setStatus(secure);
        }
        out("[host] DM/MG stand-in at https://localhost:" + server.port() + " (" + DmServer.RLC_PROP + ")");
        out("[host] phone IMEIs " + IMEI1 + ", " + IMEI2 + "; at the server: " + phone
                + (secure == null ? "" : "; lock service status " + secure) + "; type help for commands");
        out("[host] BOOT_COMPLETED");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception e) {
                // end of input
            }
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        boolean echo = System.console() == null;
        while (true) {
            System.out.print("> ");
            System.out.flush();
            String line = null;
            while (line == null) {
                line = lines.poll(100, TimeUnit.MILLISECONDS);
                step();
            }
            if (echo) {
                System.out.println(line);
            }
            try {
                if (!command(line.trim())) {
                    break;
                }
            } catch (Exception e) {
                out("[host] " + e);
            }
            settle();
        }
        server.stop();
        out("[host] bye");
    }

    private boolean command(String line) throws Exception {
        List<String> a = new ArrayList<>();
        for (Matcher m = TOKEN.matcher(line); m.find(); ) {
            a.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        String cmd = a.isEmpty() ? "" : a.get(0);
        switch (cmd) {
            case "": break;
            case "quit": return false;
            case "lock": server.lock(); break;
            case "unlock": server.unlock(); break;
            case "complete": server.complete(); break;
            case "activate": server.activate(); break;
            case "blink": server.blink(arg(a, 1), arg(a, 2), arg(a, 3), arg(a, 4)); break;
            case "message": server.message(arg(a, 1), arg(a, 2), arg(a, 3)); break;
            case "enrol": server.enrol(IMEI1, a.size() > 1 ? a.get(1) : REQUESTOR); out("[server] enrolled " + IMEI1); break;
            case "refuse": server.refuse(); out("[server] phone refused"); break;
            case "unenrol": server.unenrol(); out("[server] phone forgotten"); break;
            case "fail": server.fail("off".equals(arg(a, 1)) ? null : arg(a, 1)); out("[server] failing: " + arg(a, 1)); break;
            case "boot": out("[host] BOOT_COMPLETED"); app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); break;
            case "broadcast": broadcast(a); break;
            case "view": view(arg(a, 1)); break;
            case "tap": tap(arg(a, 1)); break;
            case "back": back(); break;
            case "screen": show(); break;
            case "notifications": notifications(null, 0); break;
            case "notification": notifications(arg(a, 1), a.size() > 2 ? Integer.parseInt(a.get(2)) : 0); break;
            case "alarms": alarms(-2); break;
            case "fire": alarms(a.size() > 1 ? Integer.parseInt(a.get(1)) : -1); break;
            case "status": status(); break;
            case "help": help(); break;
            default: out("[host] unknown command " + cmd + "; type help");
        }
        return true;
    }

    private static String arg(List<String> a, int i) {
        return i < a.size() ? a.get(i) : null;
    }

    private void help() {
        out("server:  lock | unlock | complete | activate | blink <msg> <tel> <interval s> <pin>");
        out("         message <text> [requestor] [tel] | enrol [requestor] | refuse | unenrol | fail <path part>|off");
        out("phone:   boot | broadcast <action> [key=value | key:int=1 | key:long=1 | key:bool=true ...]");
        out("         view <uri> | tap <id name> | back | screen | notifications | notification open|dismiss [n]");
        out("         alarms | fire [n] | status | quit        (quote words with spaces: \"two words\")");
    }

    // ---------------------------------------------------------------- the loop

    /** Runs what the app posted to the main thread and prints what changed. */
    private void step() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            open(started);
        }
        while (!screens.isEmpty() && screens.peek().get().isFinishing()) {
            ActivityController<? extends Activity> closed = screens.pop();
            try {
                closed.pause().stop().destroy();
            } catch (RuntimeException e) {
                // finished before it was resumed
            }
            out("[screen] closed " + closed.get().getClass().getSimpleName());
        }
        Dialog latest = ShadowDialog.getLatestDialog();
        if (latest != null && latest != dialog && latest.isShowing()) {
            dialog = latest;
            out("[dialog] shown");
            dump(dialog.getWindow().getDecorView());
        } else if (dialog != null && !dialog.isShowing()) {
            out("[dialog] closed");
            dialog = null;
        }
        serverLog();
    }

    private void serverLog() {
        for (String line : server.takeLog()) {
            out("[server] " + line);
        }
    }

    /** Steps until nothing was printed for QUIET_MS (a minute at most). */
    private void settle() throws Exception {
        long start = System.currentTimeMillis();
        lastOutput = start;
        while (System.currentTimeMillis() - lastOutput < QUIET_MS && System.currentTimeMillis() - start < 60000) {
            step();
            Thread.sleep(50);
        }
    }

    private void out(String line) {
        lastOutput = System.currentTimeMillis();
        System.out.println(line);
    }

    /** Keeps the app's own log lines (tag RLCCLIENTTRACE_LOG_<class>) of ShadowLog's stream. */
    private void appLog(String line) {
        Matcher m = APP_LOG.matcher(line);
        if (m.matches()) {
            serverLog();
            out("[app] " + m.group(1) + " " + m.group(2) + ": " + m.group(3));
        }
    }

    /** An output stream that hands each line written to it on. */
    private static class Lines extends OutputStream {
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();
        private final Consumer<String> sink;

        Lines(Consumer<String> sink) {
            this.sink = sink;
        }

        @Override
        public synchronized void write(int b) {
            if (b != '\n') {
                line.write(b);
                return;
            }
            String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
            line.reset();
            sink.accept(text);
        }
    }

    // ---------------------------------------------------------------- screens

    private void open(Intent intent) throws Exception {
        ComponentName c = intent.getComponent();
        if (c == null) {
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            c = ri == null ? null : new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        if (c == null || !app.getPackageName().equals(c.getPackageName())) {
            out("[phone] started outside the app: " + intent.getAction() + " " + intent.getDataString());
            return;
        }
        Class<? extends Activity> cls = Class.forName(c.getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> top = screens.peek();
        // Only the intent flag is checked, unlike Android, which also hands a new intent to an
        // activity on top whose manifest launch mode is singleTop.
        if (top != null && top.get().getClass() == cls && !top.get().isFinishing()
                && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            out("[screen] " + cls.getSimpleName() + " on top takes the new intent");
            top.newIntent(intent);
            return;
        }
        out("[screen] open " + cls.getSimpleName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        screens.push(controller);
        controller.setup();
        if (!controller.get().isFinishing()) {
            dump(controller.get().getWindow().getDecorView());
        }
    }

    private void show() {
        if (dialog != null) {
            out("[dialog]");
            dump(dialog.getWindow().getDecorView());
        }
        if (!screens.isEmpty()) {
            out("[screen] " + screens.peek().get().getClass().getSimpleName());
            dump(screens.peek().get().getWindow().getDecorView());
        } else if (dialog == null) {
            out("[screen] none of the app's");
        }
    }

    /** Prints the visible texts, and the ids of tappable views, one line each. */
    private void dump(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(v);
        String kind = v.getClass().getSimpleName();
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text.length() > 0 || id != null) {
                out("  " + kind + (id == null ? "" : " #" + id) + ": " + text + (v.isEnabled() ? "" : "  (disabled)"));
            }
        } else if (id != null && kind.equals("CircleRelativeLayout")) {
            // a key of the PIN pad: its id and its label on one line
            out("  key #" + id + ": " + texts(v));
            return;
        } else if (id != null && v.hasOnClickListeners()) {
            out("  " + kind + " #" + id);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    private static String texts(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText() + (v.isEnabled() ? "" : " (disabled)");
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private String idName(View v) {
        try {
            Resources res = app.getResources();
            String pkg = v.getId() == View.NO_ID || (v.getId() >>> 24) == 0 ? null : res.getResourcePackageName(v.getId());
            return app.getPackageName().equals(pkg) || "android".equals(pkg) ? res.getResourceEntryName(v.getId()) : null;
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    private void tap(String name) throws Exception {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) {
            id = app.getResources().getIdentifier(name, "id", "android");
        }
        View v = null;
        if (id != 0 && dialog != null) {
            v = dialog.getWindow().getDecorView().findViewById(id);
        }
        if (id != 0 && v == null && !screens.isEmpty()) {
            v = screens.peek().get().getWindow().getDecorView().findViewById(id);
        }
        if (v == null) {
            out("[host] no view #" + name + " on the screen");
            return;
        }
        out("[host] tap #" + name);
        if (v.hasOnClickListeners()) {
            v.performClick();
        } else {
            // a press and a release inside the view (the PIN pad's keys act on the release)
            long now = SystemClock.uptimeMillis();
            MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0);
            MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 0, 0, 0);
            v.dispatchTouchEvent(down);
            v.dispatchTouchEvent(up);
            down.recycle();
            up.recycle();
        }
        step();
        show();
    }

    private void back() throws Exception {
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        out("[host] back key");
        if (dialog != null) {
            dialog.dispatchKeyEvent(down);
            dialog.dispatchKeyEvent(up);
        } else if (!screens.isEmpty()) {
            screens.peek().get().dispatchKeyEvent(down);
            screens.peek().get().dispatchKeyEvent(up);
        }
        step();
        show();
    }

    private void view(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);
    }

    // ---------------------------------------------------------------- phone events

    private void broadcast(List<String> a) {
        Intent intent = new Intent(a.get(1));
        for (String kv : a.subList(2, a.size())) {
            int eq = kv.indexOf('=');
            String key = kv.substring(0, eq);
            String value = kv.substring(eq + 1);
            if (key.endsWith(":int")) {
                intent.putExtra(key.substring(0, key.length() - 4), Integer.parseInt(value));
            } else if (key.endsWith(":long")) {
                intent.putExtra(key.substring(0, key.length() - 5), Long.parseLong(value));
            } else if (key.endsWith(":bool")) {
                intent.putExtra(key.substring(0, key.length() - 5), Boolean.parseBoolean(value));
            } else {
                intent.putExtra(key, value);
            }
        }
        out("[host] broadcast " + intent.getAction() + " " + intent.getExtras());
        app.sendBroadcast(intent);
    }

    /** action null: list; else open (tap) or dismiss the n-th notification. */
    private void notifications(String action, int n) throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        StatusBarNotification[] active = nm.getActiveNotifications();
        if (action == null) {
            for (int i = 0; i < active.length; i++) {
                Notification no = active[i].getNotification();
                out("[notification " + i + "] " + no.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                        + no.extras.getCharSequence(Notification.EXTRA_BIG_TEXT) + "  (id " + active[i].getId() + ")");
            }
            if (active.length == 0) {
                out("[host] no notifications");
            }
            return;
        }
        if (n >= active.length) {
            out("[host] no notification " + n);
            return;
        }
        Notification no = active[n].getNotification();
        if ("open".equals(action)) {
            out("[host] tap notification " + n);
            if ((no.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                nm.cancel(active[n].getTag(), active[n].getId());
            }
            if (no.contentIntent != null) {
                no.contentIntent.send();
            }
        } else {
            out("[host] dismiss notification " + n);
            nm.cancel(active[n].getTag(), active[n].getId());
            if (no.deleteIntent != null) {
                no.deleteIntent.send();
            }
        }
    }

    /** n -2: list; -1: fire the next one; else fire the n-th. */
    private void alarms(int n) {
        ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));
        List<ShadowAlarmManager.ScheduledAlarm> list = am.getScheduledAlarms();
        if (n == -2) {
            for (int i = 0; i < list.size(); i++) {
                ShadowAlarmManager.ScheduledAlarm alarm = list.get(i);
                long now = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP
                        ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
                out("[alarm " + i + "] " + describe(alarm) + " in " + (alarm.triggerAtTime - now) / 1000 + " s");
            }
            if (list.isEmpty()) {
                out("[host] no alarms");
            }
            return;
        }
        ShadowAlarmManager.ScheduledAlarm alarm = n == -1 ? am.peekNextScheduledAlarm() : (n < list.size() ? list.get(n) : null);
        if (alarm == null) {
            out("[host] no such alarm");
            return;
        }
        out("[host] fire alarm " + describe(alarm));
        am.fireAlarm(alarm);
    }

    private static String describe(ShadowAlarmManager.ScheduledAlarm alarm) {
        if (alarm.operation == null) {
            return "(listener)";
        }
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        return intent.getAction() + (intent.getExtras() == null ? "" : " " + intent.getExtras());
    }

    private void status() {
        RLCUtil rlc = RLCUtil.getInstance(app);
        out("[phone] RLC status \"" + rlc.getRLCStatus() + "\", RLC id " + rlc.getRLCID() + ", registration "
                + rlc.getRegiStatus() + ", push registered " + PreferencesUtil.isMGRegistered(app, "FCM"));
        try {
            DmServer.Device d = server.device();
            out("[server] phone " + d.imei + " of " + d.requestor + (d.refused ? " (refused)" : "") + ": RLC id " + d.rlcId
                    + ", token " + d.token + ", state \"" + d.state + "\", operation "
                    + (d.op == null ? "none" : d.op.cmd + " " + d.op.oprtId + " result " + d.op.result));
            out("[server] reports " + d.reports);
        } catch (IllegalStateException e) {
            out("[server] no phone enrolled");
        }
    }
}
