/*
 * Shows a dialog built from the NotificationVO passed in the launching intent, and closes the
 * activity when the user presses a button. showDialog picks one of two layouts. If the VO has no
 * telephone text, it uses a notice layout with the content and the bank name from SimChangTask.
 * Otherwise it uses a message layout with the content and the number, and adds a call button when
 * the device reports a phone slot. mDialog holds the one dialog on screen so that re-showing or
 * destroying the activity dismisses it first.
 */
package com.samsung.android.rmm.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.samsung.android.rlc.R;
import com.samsung.android.rlc.util.Log;
import com.samsung.android.rmm.thread.SimChangTask;
import com.samsung.android.rmm.vo.NotificationVO;

public class DialogActivity extends Activity {

	private static final String TAG = DialogActivity.class.getName();
	private AlertDialog mDialog = null;
	private NotificationVO vo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "[onCreate]");

		Intent intent = getIntent();
		if(intent != null && intent.getExtras() != null) {
			// The key "data" is the same value as RLCNotification.NOTI_DATA, under which that
			// class packs the VO for its notification intent.
			vo = (NotificationVO) intent.getExtras().getSerializable("data");

			if(vo != null) {
				showDialog();
			}
		} else {
			Log.d(TAG, "intent is null");
			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the dialog window from outliving its activity.
		dismissDialog();
	}

	private void showDialog() {
		// Only one dialog is tracked, so any earlier one is closed before mDialog is overwritten.
		dismissDialog();

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(vo.getRequestor());
		// Back key and outside taps cannot close the dialog, so only its buttons end it, and each
		// of them finishes the activity.
		builder.setCancelable(false);

		// A null or empty telephone text selects the notice layout, which offers no call button.
		if (TextUtils.isEmpty(vo.getTelMsg())) {
			View view = inflater.inflate(R.layout.important_notice_dialog_layout, null);
			TextView sim_change_content = view.findViewById(R.id.sim_change_content);
			TextView sim_change_requestor = view.findViewById(R.id.sim_change_requestor);
			// Ordinary spaces become no-break spaces (U+00A0), so line wrapping cannot split the
			// text at them.
			sim_change_content.setText(vo.getContentMsg().replace(" ", Character.toString('\u00A0')));
			sim_change_requestor.setText(SimChangTask.getBankName(getApplicationContext()));
			builder.setView(view);
			builder.setPositiveButton(getApplicationContext().getString(R.string.btn_okay), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});

		} else {
			View view = inflater.inflate(R.layout.msg_notice_dialog_layout, null);
			TextView content = view.findViewById(R.id.msg_dialog_content);
			TextView tel_number = view.findViewById(R.id.msg_dialog_tel_number);
			content.setText(vo.getContentMsg());
			tel_number.setText(vo.getTelMsg());
			builder.setView(view);
			builder.setPositiveButton(getApplicationContext().getString(R.string.btn_okay), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			TelephonyManager telephonyManager = (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			// getPhoneCount is 0 on devices with no phone slot, and then only the OK button is
			// offered.
			if(telephonyManager.getPhoneCount() > 0) {
				builder.setNegativeButton(getApplicationContext().getString(R.string.btn_phone), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// ACTION_CALL places the call to vo's number at once rather than opening
						// the dialer.
						Intent intent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + vo.getTelMsg()));
						startActivity(intent);
						finish();
					}
				});
			}
		}
		// show() both creates and displays the dialog; the result is kept so dismissDialog can
		// close it later.
		mDialog = builder.show();
	}

	/**
	 * Safe to call repeatedly: a null mDialog is skipped, and the field is cleared after
	 * dismissing.
	 */
	private void dismissDialog() {
		if(mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}
}
