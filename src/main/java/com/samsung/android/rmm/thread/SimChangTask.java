/*
 * Reacts to a SIM change broadcast by asking RemoteLockControlManager for the lock status. When
 * that status is Normal, Locked or Blink, it opens DialogActivity with a SIM change message built
 * from string resources. Helpers also read a slot's subscriber id through reflection, save
 * per-slot ids in preferences, and read a requestor name from the stored client data JSON.
 */
package com.samsung.android.rmm.thread;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.samsung.android.rlc.R;
import com.samsung.android.rlc.util.Log;
import com.samsung.android.rmm.activitys.DialogActivity;
import com.samsung.android.rmm.util.PreferencesUtil;
import com.samsung.android.rmm.vo.NotificationVO;
import com.samsung.android.service.RemoteLockControl.RemoteLockControlException;
import com.samsung.android.service.RemoteLockControl.RemoteLockControlManager;

import org.json.JSONObject;

import java.lang.reflect.Method;

public class SimChangTask implements Runnable{

	private static final String TAG = SimChangTask.class.getName();

	public static final String SIM_CHANGE_ALERT = "com.samsung.action.SIM_ICCID_CHANGED";
	private static final String SIM_EXTRA_STATUS = "ss";
	private static final String SIMCHANGE_REQ = "simReq";
	private static final String SIM_STATUS_READY = "READY";

	private static final String RLC_LOCKED = "Locked";
	private static final String RLC_NORMAL = "Normal";
	private static final String RLC_BLINKED = "Blink";
	private static final String DEFAULT_STRING = "";

	private static final int SIM_SLOT_1 = 0;
	private static final int SIM_SLOT_2 = 1;

	private Context mContext;
	private Intent mIntent = null;
	
	private static final String predictedMethodName = "getSubscriberId";

	public SimChangTask(Context context, Intent intent){
		mContext = context;
		mIntent = intent;
	}
	
	@Override
	public void run() {
		operateSimChange();
	}
	
	private void operateSimChange(){
		String action = mIntent.getAction();
		Log.d(TAG, "Action : " + action);

		if(action.equals(SIM_CHANGE_ALERT)){
			try{
				RemoteLockControlManager rmm = new RemoteLockControlManager(mContext);
				String data = rmm.query();

				// Only these three exact status strings open the dialog; any other value,
				// including an empty one, is just logged.
				if(data.equals(RLC_NORMAL) || data.equals(RLC_LOCKED) || data.equals(RLC_BLINKED)){
					// The SIM status extra is read for logging only and does not gate the dialog.
					String SIM_STATUS = mIntent.getStringExtra(SIM_EXTRA_STATUS);
					Log.d(TAG, "SIM STATUS is ready : " + SIM_STATUS);

					startSimChangDialog(mContext);

				}else{
					Log.d(TAG, "Don't start sim change alert dialog");
				}
			}catch(RemoteLockControlException e){
				e.printStackTrace();
			}
		}else{
            Log.d(TAG, "Unknown action");
        }
	}

	/**
	 * Packs a NotificationVO into the dialog intent, serialized under the data key, with an empty
	 * telephone value and the title string as requestor.
	 */
	private void startSimChangDialog(Context context){
		Bundle bundle = new Bundle();
		NotificationVO vo= new NotificationVO();
		vo.setContentMsg(context.getString(R.string.sim_change_content));
		vo.setTelMsg(DEFAULT_STRING);
		vo.setRequestor(context.getString(R.string.sim_change_title));
		bundle.putSerializable("data", vo);

		Intent showDialogIntent = new Intent (context, DialogActivity.class);
		showDialogIntent.putExtras(bundle);
		showDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(showDialogIntent);
	}

	/**
	 * A null id is skipped, so any value previously saved for that slot stays; an empty string is
	 * still written.
	 */
	private void saveImsi(Context context, String imsi1, String imsi2){
		if(imsi1 != null){
			PreferencesUtil.setString(context, "imsi1", imsi1);
			Log.d(TAG, "Save Imsi for sim1 : " + imsi1);
		}

		if(imsi2 != null){
			PreferencesUtil.setString(context, "imsi2", imsi2);
			Log.d(TAG, "Save Imsi for sim2 : " + imsi2);
		}
	}

	// Calls the slot-indexed TelephonyManager method by reflection, since it is not public API
	private static String getImsiBySlot(Context context, String predictedMethodName, int slotID){

		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

		// Defaults to "", so a failed lookup or invocation, or a null result, returns an empty
		// string rather than null.
		String imsi = DEFAULT_STRING;
		try {
			Class<?> telephonyClass = Class.forName(telephonyManager.getClass().getName());

			Class<?>[] parameter = new Class[1];
			parameter[0] = int.class;

			// The method is looked up by name with one int parameter; with predictedMethodName and
			// slot SIM_SLOT_2 (1), this invokes getSubscriberId(1) on the manager.
			Method getSimID = telephonyClass.getMethod(predictedMethodName, parameter);

			Object[] obParameter = new Object[1];
			obParameter[0] = slotID;
			Object ob_phone = getSimID.invoke(telephonyManager, obParameter);

			if (ob_phone != null){
				imsi = ob_phone.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return imsi;
	}

	/**
	 * Returns the simReq value from the client data JSON, or "" when client data is empty or the
	 * key is missing, since getString throws and the catch keeps the default.
	 */
	public static String getBankName(Context context){

		String ret = DEFAULT_STRING;
		RemoteLockControlManager rmm = new RemoteLockControlManager(context);
		String clientData = DEFAULT_STRING;

		try {
			clientData = rmm.getClientData();
			if(!TextUtils.isEmpty(clientData)) {
				JSONObject jObj = new JSONObject(clientData);
                ret = jObj.getString(SIMCHANGE_REQ);
				Log.d(TAG, "Sim Change Requestor : " + ret);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}
}
