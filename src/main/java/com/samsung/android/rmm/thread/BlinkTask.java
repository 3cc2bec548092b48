/*
 * Carries out blink requests off the main thread and keeps the blink state in preferences, where
 * BlinkActivity reads it back. A start request stores its extras under the rmm_blk_* keys plus
 * rlcStatus, opens BlinkActivity and posts a notification. A stop request sets the enable flag to
 * N and the status to Normal, then cancels the blink notification. Timeout and qualifying
 * emergency-state changes only call BlinkActivity.startBlinkActivity.
 */
package com.samsung.android.rmm.thread;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.rlc.util.Log;
import com.samsung.android.rmm.activitys.BlinkActivity;
import com.samsung.android.rmm.notification.RLCNotification;
import com.samsung.android.rmm.util.PreferencesUtil;
import com.samsung.android.rmm.vo.NotificationVO;

public class BlinkTask implements Runnable{
    private static final String EM_REASON 					= "reason";
	private static final String TAG = BlinkTask.class.getName();

	private Context mContext;
	private Intent mIntent = null;
	
	public BlinkTask(Context context, Intent intent) {
		mContext = context;
		mIntent = intent;
	}
	
	@Override
	public void run() {
		operateBlink();		
	}
	
	/**
	 * Each branch matches one action literal, and unknown actions do nothing; the literals equal
	 * the constants that RmmReceiver and SystemReceiver route here.
	 */
	private void operateBlink(){
		String action = mIntent.getAction();

		Log.d(TAG, "Intent Action :" + action);

		if("com.samsung.android.rmm.blink".equals(action)){
			String msg = mIntent.getStringExtra("blinkMsg");
			String tel = mIntent.getStringExtra("reqTel");
			String interval = mIntent.getStringExtra("interval");
			String requestor = mIntent.getStringExtra("requestor");
			String iconUrl = mIntent.getStringExtra("iconUrl");
			String status = mIntent.getStringExtra("status");

			Intent runBlinkActivity = new Intent (mContext, BlinkActivity.class);
			runBlinkActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			runBlinkActivity.putExtra("blinkMsg", msg);
			runBlinkActivity.putExtra("reqTel", tel);
			runBlinkActivity.putExtra("requestor", requestor);
			// interval must hold a decimal integer, since parseInt throws for null or other text
			// and ends run before any preference is written; "30" becomes the int 30 for the
			// activity, while the preference keeps the string.
			runBlinkActivity.putExtra("interval", Integer.parseInt(interval));
			
			PreferencesUtil.setString(mContext, "rmm_blk_interval", interval);
			PreferencesUtil.setString(mContext, "rmm_blk_tel", tel);
			PreferencesUtil.setString(mContext, "rmm_blk_msg", msg);
			PreferencesUtil.setString(mContext, "rmm_blk_req", requestor);
			PreferencesUtil.setString(mContext, "rmm_blk_icon_url", iconUrl);
			PreferencesUtil.setString(mContext, "rmm_blk_enable", "Y");
			PreferencesUtil.setString(mContext, "rlcStatus", status);
			// Started once the enable flag is stored, since BlinkActivity closes without it.
			mContext.startActivity(runBlinkActivity);
			
			// The notification data is copied into a fresh intent under shorter keys (msg, tel),
			// and setNotiData saves it with the same false flag given to NotificationVO.
			Intent alarmIntent = new Intent();

			alarmIntent.putExtra("msg", msg);
			alarmIntent.putExtra("requestor", requestor);
			alarmIntent.putExtra("tel", tel);
			alarmIntent.putExtra("iconUrl", iconUrl);
			
			NotificationVO vo = new NotificationVO(mContext, alarmIntent, false);
			RLCNotification.startNotification(vo, mContext);
			PreferencesUtil.setNotiData(mContext, alarmIntent, false);
		}else if("com.samsung.android.rmm.blink_timeout".equals(action)){
			BlinkActivity.startBlinkActivity(mContext);			
		}else if ("com.samsung.android.rmm.blink_stop".equals(action)){
			PreferencesUtil.setString(mContext, "rmm_blk_enable", "N");
			PreferencesUtil.setString(mContext, "rlcStatus", "Normal");
			// A cancel failure is only logged, so the N and Normal values already written stay in
			// place.
			try{
		        NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		        nm.cancel(RLCNotification.BLINK_NOTI_ID); 
			}catch(Exception e){
				Log.d(TAG, "Exception :" + e.toString());	
			}	
		}else if("com.samsung.intent.action.EMERGENCY_STATE_CHANGED".equals(action)){
			
			int reason = mIntent.getIntExtra(EM_REASON, -1);
			Log.d(TAG, "reason :" + reason);
			
			// Only reason values 3 and 5 reopen the blink screen; a missing extra yields -1 and
			// does nothing.
			if(reason == 3 || reason == 5){
				BlinkActivity.startBlinkActivity(mContext);			
			}
		}
	}
}
