/*
 * Turns a launch URI into a broadcast. It reads the oprtType query parameter as an integer and
 * sends it, as a string under the same key, in an initialize broadcast. That broadcast is limited
 * to a fixed package and a receiver permission. The activity has no UI and finishes at once in
 * every case.
 */
package com.samsung.android.rmm.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.samsung.android.rlc.util.Log;

public class InitializeActivity extends Activity {

	public static final String OPRT_QUERY_PARAM = "oprtType";
	private static final String TAG = InitializeActivity.class.getName();
	private static final String INTENT_INIT_DVC = "com.samsung.android.rmm.initialize";
	private static final String INTENT_PERMISSION = "com.samsung.android.permission.RMM_INIT";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "[onCreate]");

		Intent intent = getIntent();
		if(intent != null && intent.getData() != null) {
			// For example "…?oprtType=3" sends "3", while "…?oprtType=x" or a missing parameter
			// sends "-1".
			String encodedQuery = intent.getData().getQueryParameter(OPRT_QUERY_PARAM);
			// If the URI has no oprtType or not a number, -1 is sent, so receivers always get a value.
			int oprtType = -1;
			if(!TextUtils.isEmpty(encodedQuery)) {
				try {
					oprtType = Integer.parseInt(encodedQuery);
				} catch (NumberFormatException e) {
					Log.w(TAG, "oprtType is not a number : " + encodedQuery);
				}
			}

			Log.d(TAG, "Operation Type in URI : "+oprtType);

			Intent sendIntent = new Intent(INTENT_INIT_DVC);
			Bundle bundle = new Bundle();
			// The value travels as a string, so receivers read it with getString, not getInt.
			bundle.putString(OPRT_QUERY_PARAM, String.valueOf(oprtType));
			sendIntent.putExtras(bundle);
			sendIntent.setPackage("com.samsung.android.rlc");
			// Only receivers holding INTENT_PERMISSION in the target package get this broadcast.
			getApplicationContext().sendBroadcast(sendIntent, INTENT_PERMISSION);
			finish();
		} else {
			Log.d(TAG, "intent is null");
			finish();
		}
	}
}
