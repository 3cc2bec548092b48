/*
 * A Dialog that always uses the platform's translucent, title-less theme.
 */
package com.samsung.android.rmm.dialog;

import android.app.Dialog;
import android.content.Context;

public class RmmDialog extends Dialog {

	public RmmDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}
}
