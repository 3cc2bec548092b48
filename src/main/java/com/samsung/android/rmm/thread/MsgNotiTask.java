/*
 * Shows, reopens and restores the message notification on the shared executor. A notification
 * request saves the intent with setNotiData and posts it. A cancel action clears that saved data
 * and opens DialogActivity with the intent's extras. Boot completion rebuilds the saved
 * notification and posts it again. Each call here passes true where BlinkTask passes false to the
 * same helpers.
 */
package com.samsung.android.rmm.thread;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.samsung.android.rlc.util.Log;
import com.samsung.android.rmm.activitys.DialogActivity;
import com.samsung.android.rmm.notification.RLCNotification;
import com.samsung.android.rmm.util.PreferencesUtil;
import com.samsung.android.rmm.vo.NotificationVO;

public class MsgNotiTask implements Runnable{

	private static final String TAG = MsgNotiTask.class.getName();
	
	public static final String INTENT_NOTI_CANCELED 	= "com.samsung.android.rmm.NOTI_CANCELED";
	private static final String INTENT_RMM_NOTI 	= "com.samsung.android.rmm.notification";

 	private static final String INTENT_BOOT_COMPLETE		= Intent.ACTION_BOOT_COMPLETED;

	
	private Context mContext;
	private Intent mIntent = null;
	
	public MsgNotiTask(Context context, Intent intent){
		mContext = context;
		mIntent = intent;
	}
	
	@Override
	public void run() {
		operateMsgNotification();		
	}	
	
	private void operateMsgNotification(){
		String action = mIntent.getAction();
		Log.i(TAG, "[onReceive] - "+action);
		
		if(INTENT_RMM_NOTI.equals(action)){
			// Saved before posting, so that the boot branch can rebuild the same notification
			// after a restart.
			PreferencesUtil.setNotiData(mContext, mIntent, true);
			NotificationVO vo = new NotificationVO(mContext, mIntent, true);
			RLCNotification.startNotification(vo, mContext);
		} else if(INTENT_NOTI_CANCELED.equals(action)){
			Log.d(TAG, "Notification Clicked");
			
			PreferencesUtil.resetNotiData(mContext, true);

			Bundle bundle = mIntent.getExtras();
			
			Intent showDialogIntent = new Intent (mContext, DialogActivity.class);
			showDialogIntent.putExtras(bundle);
			showDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(showDialogIntent);
		}else if(INTENT_BOOT_COMPLETE.equals(action)){
			NotificationVO vo = PreferencesUtil.getNotiData(mContext, true);
			// TextUtils.isEmpty is true for null or "", so nothing is posted when no title was
			// saved.
			if(!TextUtils.isEmpty(vo.getTitleMsg())){
				RLCNotification.startNotification(vo, mContext);
			}
		}
	}


}
