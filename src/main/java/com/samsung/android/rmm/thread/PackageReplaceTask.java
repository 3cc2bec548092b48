/*
 * After boot or an app update, checks whether the stored client id is too short and, if so, asks
 * for device re-initialization. It reads the lock status and client data through
 * RemoteLockControlManager and parses the client data as JSON. A short RID value triggers a
 * broadcast limited to one package and one permission, and any exception is caught and printed.
 */
package com.samsung.android.rmm.thread;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.samsung.android.rlc.util.Log;
import com.samsung.android.service.RemoteLockControl.RemoteLockControlManager;

import org.json.JSONObject;

public class PackageReplaceTask implements Runnable{
	
	private static final String TAG = PackageReplaceTask.class.getName();
	private static final String INTENT_INIT_DVC = "com.samsung.android.rmm.initialize";
	private static final String INTENT_PERMISSION = "com.samsung.android.permission.RMM_INIT";
	public final String RLC_ID = "RID";
	
	private Context mContext;
	private Intent mIntent = null;
	
	public PackageReplaceTask(Context context, Intent intent){
		mContext = context;
		mIntent = intent;
	}
	
	@Override
	public void run() {
		checkRlcID();
	}
	
	private void checkRlcID(){
		
		if(mIntent == null || TextUtils.isEmpty(mIntent.getAction())){
			Log.d(TAG, "Intent is null");
			return;
		}
		
		try{
			RemoteLockControlManager rmm = new RemoteLockControlManager(mContext);
			String data = rmm.query();

			// An empty status, like empty client data below, ends the check without broadcasting.
			if(TextUtils.isEmpty(data)){
				Log.d(TAG, "RMM Status is all zero");
				return;
			}else{
				Log.d(TAG, "Current Status : " + data);
			}
			
			data = rmm.getClientData();
			
			if(TextUtils.isEmpty(data)){
				Log.d(TAG, "clientData is empty");
				return;
			}
			
			JSONObject jObj = new JSONObject(data);
			// getString throws when RID is absent, which lands in the catch below.
			String rid = jObj.getString(RLC_ID);
			
			Log.d(TAG, "RLC ID lenght : " + rid.length());
			
			// A stored id shorter than 40 characters is treated as invalid and triggers re-initialization
			if(!TextUtils.isEmpty(rid) && rid.length() < 40){
				Log.d(TAG, "Invalid rlc id, start Initialize ");
				
				Intent initIntent = new Intent(INTENT_INIT_DVC);
				Bundle b = new Bundle();
				b.putString("oprtType", "4");
				initIntent.putExtras(b);
				// setPackage restricts delivery to that one package, and only receivers holding
				// the permission get the intent. For example, a 32-character RID sends it, while a
				// 40-character one does not.
				initIntent.setPackage("com.samsung.android.rlc");
				mContext.sendBroadcast(initIntent, INTENT_PERMISSION);				
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
