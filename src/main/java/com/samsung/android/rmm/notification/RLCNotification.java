/*
 * Posts a notification from a NotificationVO and caches a downloaded icon in the app's files
 * directory. startNotification is the entry point. When the VO's URL is non-empty and differs from
 * the one stored under "image_url", it downloads the image. A successful download records that URL
 * and writes the bitmap as a PNG named ICON_IMAG. Notify then reads that file back for the small
 * icon. Tapping or clearing the notification sends the same broadcast, carrying the VO, to
 * RmmReceiver.
 */
package com.samsung.android.rmm.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.text.TextUtils;

import com.samsung.android.rlc.R;
import com.samsung.android.rlc.util.Log;
import com.samsung.android.rmm.receiver.RmmReceiver;
import com.samsung.android.rmm.util.PreferencesUtil;
import com.samsung.android.rmm.vo.NotificationVO;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class RLCNotification {

	private Context mContext;

	private static final String TAG = RLCNotification.class.getName();
	public static final int NORMAL_NOTI_ID = 1000;
	public static final int BLINK_NOTI_ID = 1001;
	public static final String NOTI_DATA = "data";
	private Notification.Builder m_Builder;
	private Notification notification;
	public static String ACTION_NOTI_CLICK = "";
	private PendingIntent pendingIntent;
	public static String ICON_IMAG = "DownloadIcon.png";

	public RLCNotification(Context context) {
		this.mContext = context;
	}

	public void Notify(NotificationVO vo) {
		Log.d(TAG, "[Notify]");

		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService (Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(mContext, RmmReceiver.class);

		Log.d(TAG, "General Notification");
		intent.setAction("com.samsung.android.rmm.NOTI_CANCELED");
		Bundle bundle = new Bundle();
		bundle.putSerializable(RLCNotification.NOTI_DATA, vo);
		intent.putExtras(bundle);

		m_Builder = new Notification.Builder(mContext);
		// The cached file is read on every call; a missing or undecodable file gives null.
		Bitmap bitmap = RLCNotification.GetImageFromLocal(mContext.getFilesDir().getPath(), RLCNotification.ICON_IMAG);

		// The cached icon is used only if it decodes and the VO has a URL; otherwise the bundled
		// default drawable is used.
		if (bitmap == null || TextUtils.isEmpty(vo.getUrl())) {
			m_Builder.setSmallIcon(R.drawable.rmm_noti_defualt);
		} else {
			m_Builder.setSmallIcon(Icon.createWithBitmap(bitmap));
		}

		m_Builder.setTicker(vo.getTickerMsg());
		m_Builder.setContentTitle(vo.getTitleMsg());
		m_Builder.setPriority(Notification.PRIORITY_MAX);
		// An empty pattern of length 0 is passed here.
		m_Builder.setVibrate(new long[0]);
		m_Builder.setStyle(new Notification.BigTextStyle().bigText(vo.getContentMsg() + "\n" + vo.getTelMsg()));

		// With request code 0 and FLAG_UPDATE_CURRENT, each call reuses one PendingIntent and
		// replaces its extras, so the broadcast carries the most recently posted VO.
		pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		m_Builder.setContentIntent(pendingIntent);
		// The same intent serves as content and delete intent, so a tap and a swipe-away both
		// deliver the NOTI_CANCELED action.
		m_Builder.setDeleteIntent(pendingIntent);
		m_Builder.setWhen(System.currentTimeMillis());
		notification = m_Builder.build();

		// noti cancelable option
		if (vo.canDisable()) {
			// cancelable
			notification.flags = Notification.FLAG_AUTO_CANCEL;
		} else {
			// FLAG_NO_CLEAR keeps the notification through a clear-all; the other branch removes
			// it when tapped.
			notification.flags = Notification.FLAG_NO_CLEAR;
		}
		// The VO's type is the notification ID, so a new VO of the same type replaces the one
		// already shown.
		notificationManager.notify(vo.getType(), notification);
	}

	/**
	 * Creates the folder if needed and writes the bitmap as PNG; failures are printed and
	 * swallowed, so callers get no signal.
	 */
	public static void SaveBitmapToFileCache(Bitmap bitmap,String strFilePath, String filename) {
		File file = new File(strFilePath);
		if( !file.exists() ) {
			file.mkdirs();
		}

		File fileCacheItem = new File(strFilePath + "/" + filename);
		OutputStream out = null;

		try
		{
			// createNewFile does nothing when the file exists, but FileOutputStream truncates it,
			// so an old icon is overwritten.
			fileCacheItem.createNewFile();
			out = new FileOutputStream(fileCacheItem);
			// PNG is lossless, so the quality value 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		catch (Exception e)
		{ e.printStackTrace(); }
		finally
		{
			try {
				if(out != null )
				{
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null on any failure. A non-HTTPS URL fails the cast to HttpsURLConnection, and that
	 * exception is caught the same way.
	 */
	public static Bitmap GetImageFromURL(String strImageURL) {
		Bitmap bmp  = null;

		BufferedInputStream bis = null;
		try {
			URL myURL = new URL(strImageURL);
			HttpsURLConnection urlConn = (HttpsURLConnection) myURL.openConnection();
			urlConn.connect();
			int totalSize = urlConn.getContentLength();
			// A response of unknown length (-1) or none gets the default buffer.
			bis = totalSize > 0 ? new BufferedInputStream(urlConn.getInputStream(), totalSize)
					: new BufferedInputStream(urlConn.getInputStream());
			// decodeStream returns null if the response is not a decodable image.
			bmp = BitmapFactory.decodeStream(bis);
			bis.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bmp;
	}

	/**
	 * decodeFile returns null for a missing file; the catch maps any other exception to null as
	 * well.
	 */
	public static Bitmap GetImageFromLocal(String strFolderPath, String strFileName) {
		Bitmap bitmap = null;

		try {
			bitmap = BitmapFactory.decodeFile(strFolderPath + "/" + strFileName);
		} catch (Exception e) {
			bitmap = null;
		}
		return bitmap;
	}

	public static void startNotification(NotificationVO vo, Context context) {
		RLCNotification noti = new RLCNotification(context);
		// A URL equal to the stored one skips the download and reuses the cached file; an empty
		// URL skips it too.
		if (!TextUtils.isEmpty(vo.getUrl()) && !vo.getUrl().equals(PreferencesUtil.getString(context, "image_url"))) {
			Log.d(TAG, "There is url for download icon");
			Bitmap bitmap = GetImageFromURL(vo.getUrl());
			// A failed download keeps the cached icon of the stored URL.
			if (bitmap != null) {
				PreferencesUtil.setString(context, "image_url", vo.getUrl());
				SaveBitmapToFileCache(bitmap, context.getFilesDir().getPath(), ICON_IMAG);
			}
			noti.Notify(vo);
		} else {
			noti.Notify(vo);
		}
	}
}
