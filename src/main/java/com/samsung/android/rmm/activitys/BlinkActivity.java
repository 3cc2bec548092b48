/*
 * Shows a full-screen lock notice over the keyguard with the requester's name, phone number and
 * message, and lets the user dismiss it, call the number, or switch to a keypad to type a
 * passcode. startBlinkActivity launches it only while the stored blink flag is "Y" and the lock
 * status is "Blink". onCreate fills the text from intent extras, falling back to preferences read
 * through the context saved by that launcher. Keypad keys are CircleRelativeLayout views whose
 * trigger callback builds the passcode, and OK broadcasts the code instead of checking it here.
 * Leaving through OK or the okay button, and pausing or destroying while the lock service still
 * reports "Blink", all arm a one-shot alarm through RegisterRepeatingAlarmTime.
 */
package com.samsung.android.rmm.activitys;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.samsung.android.rlc.R;
import com.samsung.android.rlc.util.Log;
import com.samsung.android.rmm.util.PreferencesUtil;
import com.samsung.android.service.RemoteLockControl.RemoteLockControlException;
import com.samsung.android.service.RemoteLockControl.RemoteLockControlManager;

import java.security.MessageDigest;

import org.json.JSONObject;

public class BlinkActivity extends Activity {
    private static final String TAG = BlinkActivity.class.getName();
    private static final String BLINK_PASS = "blinkPass";
    /**
     * Receivers of the passcode broadcast must hold this permission, so apps without it do not
     * receive the entered code.
     */
    private static final String INTENT_PERMISSION = "com.samsung.android.permission.RMM_INIT";

    /**
     * True while the keypad is shown; showPinCode flips it at the end of each toggle, and
     * onKeyDown uses it to decide whether Back closes the keypad or the screen.
     */
    boolean bPinMode = false;
    String bankName = null;
    String telNumber = null;
    String message = null;

    /**
     * Filled by getLocationOnScreen as {x, y} on the first showPinCode call; only index 1, the y
     * value, is used, as the target when sliding the views back.
     */
    int[] orgContentWindowTop = new int[2];
    int[] orgNumberPanelTop = new int[2];

    private Object m_Sync = new Object();

    Vibrator vibrate;
    /**
     * Holds the context passed to the latest startBlinkActivity call; onCreate reads the
     * preference fallbacks through it.
     */
    static Context mContext;

    /**
     * Order matters: getNum turns an id's index into its key value, so the first nine entries are
     * digits 1 to 9, the tenth is 0, then Back and OK.
     */
    int[] number = new int[]{R.id.one, R.id.two, R.id.three
                            ,R.id.four, R.id.five, R.id.six
                            ,R.id.seven, R.id.eight, R.id.nine
                            ,R.id.ten ,R.id.back, R.id.numok };


    /*
     * circleLayoutListener
     */
    CircleRelativeLayout.OnTriggerListener onTriggerListener =
            new CircleRelativeLayout.OnTriggerListener() {

        // Gets the key value from getNum: 0 to 9 append a digit, 11 deletes the last character and
        // 12 submits. Ids not in the array give -1 and are ignored, with no vibration.
        @Override
        public void onTrigger(View v, int whichHandle) {
            int numId = getNum(v.getId());
            if(numId > -1) {
                TextView tv = (TextView) findViewById(R.id.passCode);

                if(numId <= 10) {
                    tv.setText(tv.getText() + String.valueOf(numId));
                } else if(numId == 11) { //Back
                    String code = tv.getText().toString();
                    if(!code.isEmpty()) {
                        tv.setText(code.substring(0, code.length()-1));
                    }
                } else if(numId == 12) { //OK
                    // An empty code is not sent; returning here also skips the okay-text update
                    // and the vibration below.
                    if(tv.getText().toString().isEmpty())
                        return;
                    // The code is handed off in a broadcast rather than compared here; it goes to
                    // a single package, as the owner user, and only to receivers holding
                    // INTENT_PERMISSION.
                    Intent intentOK = new Intent("com.samsung.android.action.RMM_BLINK_UNLOCK");

                    intentOK.putExtra("passcode",
                            tv.getText().toString());
                    intentOK.setPackage("com.samsung.android.rlc");
                    getApplicationContext().sendBroadcastAsUser(intentOK, UserHandle.OWNER,
                                INTENT_PERMISSION);

                    // Arms the timeout alarm with the stored interval in seconds before closing
                    // the screen.
                    RegisterRepeatingAlarmTime(
                            getApplicationContext(),
                            Integer.parseInt(PreferencesUtil.getString(getApplicationContext(), "rmm_blk_interval")));

                    finish();
                }
                //Enable Okay Button
                TextView okayButton = (TextView)findViewById(R.id.okayText);
                // The okay text is enabled only while some code is typed, so a Back that empties
                // the field turns it back to the dimmer color.
                okayButton.setEnabled(tv.getText().toString().length() > 0);
                okayButton.setTextColor(
                        okayButton.isEnabled()?
                                Color.parseColor("#fffafafa"):Color.parseColor("#4dfafafa"));

                // A 1 ms pulse, given after the 2 ms one that CircleRelativeLayout plays before
                // calling this listener.
                vibrate.vibrate(1);
            }
        }
    };

    /**
     * Guards showPinCode so the original positions are recorded once, before any slide has moved
     * the views.
     */
    boolean bFirst = false;

    /**
     * Launches only when the blink flag is "Y" and the saved lock status is exactly "Blink". A
     * null context does nothing, and any exception is logged rather than passed to the caller.
     */
    public static void startBlinkActivity(Context context) {
        if(context != null) {
            mContext = context;
            try {
                String orgState = PreferencesUtil.getString(context, "rlcStatus");
                String blkMode = PreferencesUtil.getString(context, "rmm_blk_enable");
                if("Y".equals(blkMode) && !TextUtils.isEmpty(orgState) && orgState.equals("Blink")) {
                    Intent dialogIntent = new Intent(context, BlinkActivity.class);
                    // NEW_TASK lets a receiver's context start it. SINGLE_TOP reuses a top instance,
                    // and onNewIntent does not re-read the extras, so the text from the first launch stays.
                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(dialogIntent);
                }
            } catch (Exception e) {
                Log.d(TAG, "Error in RMM Function");
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        String orgState = PreferencesUtil.getString(getApplicationContext(), "rlcStatus");
        String blkMode = PreferencesUtil.getString(getApplicationContext(), "rmm_blk_enable");

        // Only the blink flag is checked here; if it is not "Y" the activity closes before any
        // view is set up.
        if(!"Y".equals(blkMode)) {
            Log.d(TAG, "Not blink status");
            finish();
            return;
        }

        Window window = getWindow();

        // Shows above the lock screen and turns the display on, so the notice appears even while
        // the device is locked with the screen off.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        WindowManager.LayoutParams lp = window.getAttributes();
        window.setAttributes(lp);

        setContentView(R.layout.main_window);

        vibrate =(Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Extras take priority, and each missing one is filled from its own saved preference.
        // startBlinkActivity passes no extras, so a launch from it shows the stored text.
        bankName = intent.getStringExtra("requestor");
        telNumber = intent.getStringExtra("reqTel");
        message = intent.getStringExtra("blinkMsg");

        if(bankName == null) {
            bankName = PreferencesUtil.getString(mContext, "rmm_blk_req");
        }

        if(telNumber == null) {
            telNumber = PreferencesUtil.getString(mContext, "rmm_blk_tel");
        }

        if(message == null) {
            message = PreferencesUtil.getString(mContext, "rmm_blk_msg");
        }

        // The requester name goes into both the title and the bank field; any view missing from
        // the layout is skipped.
        TextView tv = (TextView)findViewById(android.support.v4.R.id.title);
        if(tv != null) {
            tv.setText(bankName);
        }

        tv = (TextView)findViewById(R.id.detail);
        if(tv != null) {
            tv.setText(message);
        }

        tv = (TextView)findViewById(R.id.bank);
        if(tv != null) {
            tv.setText(bankName);
        }

        tv = (TextView)findViewById(R.id.callnumber);
        if(tv != null) {
            tv.setText(telNumber);
        }

        // Dismisses without a passcode, but still arms the timeout alarm before finishing.
        Button btn = (Button)findViewById(R.id.okay);
        if(btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                vibrate.vibrate(1);
                   RegisterRepeatingAlarmTime(
                    getApplicationContext(),
                    Integer.parseInt(PreferencesUtil.getString(getApplicationContext(), "rmm_blk_interval")));
                    finish();
                }
            });
        }

        // Switches between the message and the keypad through showPinCode.
        btn = (Button)findViewById(R.id.pin);
        if(btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    vibrate.vibrate(1);
                    showPinCode();
                }
            });
        }

        ImageView iv = (ImageView)findViewById(R.id.call);
        if(iv != null) {
            iv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    vibrate.vibrate(1);
                    // ACTION_CALL dials the stored number directly instead of opening the dialer,
                    // which requires the call permission.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telNumber));
                    startActivity(intent);
                }
            });
        }

        // Each key id found in the layout becomes clickable and reports to onTriggerListener; ids
        // absent from the layout are skipped.
        for(int num : number) {
            CircleRelativeLayout circleLayout = (CircleRelativeLayout)findViewById(num);
            if(circleLayout != null) {
                circleLayout.setClickable(true);
                circleLayout.setOnTriggerListener(onTriggerListener);
            }
        }
    }

    /**
     * Maps an id to its key value through its index: indices 0 to 8 give 1 to 9, index 9 gives 0,
     * index 10 (back) gives 11 and index 11 (ok) gives 12. For example R.id.ten sits at index 9
     * and yields 0; an id not in the array yields -1.
     */
    int getNum(int id) {
        for(int i=0; i<number.length; i++) {
            if(number[i] == id) {
                return (i==9)?0:i+1;
            }
        }
        return -1;
    }

    /**
     * Toggles between the message and the keypad. Entering fades the pin panel out, disables the
     * okay and pin buttons, slides the content window up 87 dp and moves the number panel to 50 dp
     * above the pin panel's visible top. Leaving fades it back, re-enables the buttons and returns
     * both views to the saved y positions. The typed code is cleared either way.
     */
    private void showPinCode() {

        if(!bFirst) {
            bFirst = true;

            RelativeLayout layout = (RelativeLayout)findViewById(R.id.content_window);
            RelativeLayout layout2 = (RelativeLayout)findViewById(R.id.numberPanel);

            layout.getLocationOnScreen(orgContentWindowTop);
            layout2.getLocationOnScreen(orgNumberPanelTop);
       }

        Animation afOut;
        if(!bPinMode) {
            afOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        } else {
            afOut = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        }

        RelativeLayout panel = (RelativeLayout)findViewById(R.id.pinPanel);
        panel.startAnimation(afOut);

        Button btn = (Button)findViewById(R.id.okay);
        // bPinMode still holds the state before this toggle, so the buttons are disabled on the
        // way into the keypad and enabled on the way out.
        btn.setEnabled(bPinMode);

        btn = (Button)findViewById(R.id.pin);
        btn.setEnabled(bPinMode);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int height = metrics.heightPixels;
        Log.d(TAG, "Hehight : " + height);

        // toEdit is the state before this toggle; bPinMode is flipped only at the end.
        boolean toEdit = bPinMode;
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.content_window);
        if(!toEdit) {
            // At density 2.0, 87 dp is 174 px, so a window first seen at y 600 animates to y 426
            // over 500 ms.
            layout.animate().y(orgContentWindowTop[1] - getPxFromDp(87))
            .setDuration(500);
        } else {
            layout.animate().y(orgContentWindowTop[1])
            .setDuration(500);
        }

        layout = (RelativeLayout)findViewById(R.id.numberPanel);
        if(!toEdit) {

            Rect r = new Rect();
            // The number panel's target comes from where the pin panel is visible now, not from a
            // saved value.
            panel.getGlobalVisibleRect(r);

            layout.animate().y(r.top - getPxFromDp(50))
            .setDuration(400);
        } else {
            layout.animate().y(orgNumberPanelTop[1])
            .setDuration(400);
        }

        TextView tv = (TextView)findViewById(R.id.passCode);
        tv.setText("");

        bPinMode=!bPinMode;
    }

    /**
     * Multiplies by the display density and truncates toward zero: 87 dp at density 2.625 gives
     * 228.375, so 228 px.
     */
    public int getPxFromDp(float dp) {
        float scale = getResources().getDisplayMetrics().density;
        int pixel = (int) (dp * scale);
        return pixel;
    }

    /**
     * A first Back press in keypad mode returns to the message view and is consumed. Otherwise the
     * default handling runs, which for Back normally finishes the activity and so reaches onPause
     * and onDestroy.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "KeyCode : " +keyCode);
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if ((event.getRepeatCount() == 0) && bPinMode) {
                showPinCode();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Re-arms the timeout alarm whenever the screen leaves the foreground while the lock service
     * still reports "Blink", including a switch to another app. A failed query is printed and no
     * alarm is set.
     */
    @Override
    protected void onPause() {

        super.onPause();

        try {
            Log.d(TAG, "onPause");
            RemoteLockControlManager manager = new RemoteLockControlManager(getApplicationContext());
            String qRet = manager.query();
            if("Blink".equals(qRet)) {
                RegisterRepeatingAlarmTime(
                    getApplicationContext(),
                    Integer.parseInt(PreferencesUtil.getString(getApplicationContext(), "rmm_blk_interval")));
            }

        } catch (RemoteLockControlException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does the same check as onPause. The alarm's PendingIntent is the same each time, so this
     * second call moves the existing alarm rather than adding another.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            RemoteLockControlManager manager = new RemoteLockControlManager(getApplicationContext());
            String qRet = manager.query();
            if("Blink".equals(qRet)) {
                RegisterRepeatingAlarmTime(
                    getApplicationContext(),
                    Integer.parseInt(PreferencesUtil.getString(getApplicationContext(), "rmm_blk_interval")));
            }

        } catch (RemoteLockControlException e) {
            e.printStackTrace();
        }
    }

    /**
     * Despite its name, schedules a single exact alarm intervalSec seconds from now; for example,
     * 300 gives elapsedRealtime() plus 300000 ms. ELAPSED_REALTIME does not wake a sleeping
     * device, so a due alarm is delivered on the next wake.
     */
    public static void RegisterRepeatingAlarmTime(Context context, int intervalSec) {
        try {
            if (context == null) {
                Log.d(TAG, "[RegisterRepeatingAlarmTime] Context is null");
                return;
            }
            Log.d(TAG, "[RegisterRepeatingAlarmTime]");
            Intent intent = new Intent("com.samsung.android.rmm.blink_timeout");
            // Request code 0 and the same action give an equal PendingIntent on every call, so
            // each call replaces the earlier alarm instead of stacking.
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The 1000L makes the multiplication long, so large intervals do not overflow int.
            am.setExact(AlarmManager.ELAPSED_REALTIME,
                    (SystemClock.elapsedRealtime() + (intervalSec * 1000L)), sender);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("null")
    private boolean checkBlinkPasscode(Context context, String passcode) {
        Log.d(TAG, "[checkBlinkPasscode]");
        RemoteLockControlManager manager = new RemoteLockControlManager(context);

        try {
            JSONObject retJson = new JSONObject(manager.getClientData());

            String jsonPass = retJson.getString(BLINK_PASS);

            synchronized (m_Sync) {
                if (retJson == null || TextUtils.isEmpty(jsonPass)) {
                    return false;
                }

                Log.d(TAG, "[checkBlinkPasscode] check hashcode");

                boolean retChk = jsonPass.equals(new String(getSHA256Passcode(passcode)));
                if (retChk)
                    return true;
                else
                    return false;
            }

        } catch (Exception e) {
            Log.d(TAG, "[checkBlinkPasscode] Exception :  " + e.toString());
            e.printStackTrace();
        }

        return false;
    }

    private byte[] getSHA256Passcode(String pass) {
        byte[] hash = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            hash = md.digest(pass.getBytes("UTF-8"));
        } catch (Exception ex) {
            Log.d(TAG, "[getSHA256Passcode] Exception :  " + ex.toString());
            ex.printStackTrace();
        }
        return hash;
    }
}
