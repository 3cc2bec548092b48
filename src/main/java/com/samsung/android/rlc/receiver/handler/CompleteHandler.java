/*
 * Runs a server-pushed command on the device side. makeCompleteBundle turns the push JSON into a
 * Bundle holding an encrypted request body plus "cmd" and "oprtId". run posts that body to the
 * endpoint chosen by cmd. On success, a Messaging reply is broadcast as a notification intent and
 * run returns null; other commands get a report bundle from ReportHandler for the caller to send.
 * A not-supported status starts the RLC_NOT_SUPPORT task, and that status, any other status, a
 * missing response or an exception all make run return null.
 */
package com.samsung.android.rlc.receiver.handler;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.samsung.android.rlc.common.Extra;
import com.samsung.android.rlc.service.RmmTask;
import com.samsung.android.rlc.util.HMACUtil;
import com.samsung.android.rlc.util.Log;
import com.samsung.android.rlc.util.PushUtil;
import com.samsung.android.rlc.util.RLCUtil;
import com.samsung.android.rlc.vo.DeviceApiRequestVO;
import com.samsung.android.rlc.vo.DeviceApiResponseVO;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class CompleteHandler {
	private final static String TAG = CompleteHandler.class.getName();
	/**
	 * Action of the broadcast that delivers a server message.
	 */
	private static final String INTENT_RMM_NOTI = "com.samsung.android.rmm.notification";
	
	public static Bundle run(Context context, Bundle intentBundle) {
    	Log.d(TAG, "RLC_CompleteHandler run");
    	
    	// A null input bundle returns null without any request.
    	if(intentBundle == null) {
    		return null;
    	}
    	
    	Bundle bundle = null;
    	
    	try {
	    	DeviceApiRequestVO requestBean = null;
	    	Serializable requestBody = intentBundle.getSerializable("body");
	    	requestBean = (DeviceApiRequestVO) requestBody;
			// A null cmd throws inside the try and run returns null. An unrecognised cmd leaves
			// urlPath empty, and that empty path is still passed to getDMURL.
			String cmd = intentBundle.getString("cmd");
			String urlPath = "";
			if(cmd.equals("Activating")) {
				urlPath = "https://%s/dm/v1/dev/cmd/activate";
			} else if(cmd.equals("Unlocking")) {
				urlPath = "https://%s/dm/v1/dev/cmd/unlock";
			} else if(cmd.equals("Locking")) {
				urlPath = "https://%s/dm/v1/dev/cmd/lock";
			} else if(cmd.equals("Completing")) {
				urlPath = "https://%s/dm/v1/dev/cmd/complete";
			}else if(cmd.equals("Messaging")) {
				urlPath = "https://%s/dm/v1/dev/cmd/message";
			}else if(cmd.equals("Blinking")) {
				urlPath = "https://%s/dm/v1/dev/cmd/blink";
			}
	    	
			String dmURL = PushUtil.getDMURL(context, urlPath);
			
	    	// The body sent is the one makeCompleteBundle prepared; it is not re-encrypted here.
	    	HttpRequestHandler.RESPONSE pushCheckResp = HttpRequestHandler.httpRequest(context, requestBean, dmURL);
	        
	    	if(pushCheckResp != null) {
	    		DeviceApiResponseVO resBody = pushCheckResp.getResponseBean();
	    		boolean bError = false;
	    		
	    		Log.d(TAG, "RLC_CompleteHandler(isfailed): " + bError);
	    		if(pushCheckResp.getHttpStatusCode() == Extra.DMApiInfo.DM_SUCCESS) {
	    			Log.d(TAG, "RLC_CompleteHandler : SUCCESS ");

					// Messaging never produces a report bundle. The notification is sent only for
					// a non-empty message and is limited to the package named in setPackage.
					if (cmd.equals("Messaging")) {
						if (!TextUtils.isEmpty(resBody.getMessage())) {
							Intent intent = new Intent(INTENT_RMM_NOTI);
							intent.putExtra("msg", resBody.getMessage());
							intent.putExtra("requestor", resBody.getRequestor());
							intent.putExtra("tel", resBody.getTel());
							intent.putExtra("iconUrl", resBody.getIcon());
							intent.setPackage("com.samsung.android.rlc");
							context.sendBroadcast(intent);
						}
						return null;
					} else {
						// For every other command the returned bundle carries the report that the
						// caller is expected to send next.
						bundle = ReportHandler.makeReportBundle(context, resBody, cmd);
					}
				} else if(pushCheckResp.getHttpStatusCode() == Extra.DMApiInfo.DM_NOT_SUPPORT_DVC) {
					Bundle dataBundle = new Bundle();
					// The not-supported task gets clearOp false, and bundle stays null.
					dataBundle.putBoolean("clearOp", false);
					RmmTask.startTask(context, dataBundle, RmmTask.RLC_NOT_SUPPORT);
	    			
	    			Log.d(TAG, "RLC_CompleteHandler : not supported device ");
				}
	    	}
    	} catch(Exception e) {
    		Log.e(TAG, "Exception: " + e.getMessage());
    	}
    	
		return bundle;
	}

	/**
	 * The body is built first, so it is present even when the JSON lacks fields. If "cmd" is
	 * missing, getString throws before "oprtId" is copied too.
	 */
	public static Bundle makeCompleteBundle(JSONObject jsonObject, Context context) {
		Bundle llBundle = new Bundle();
		llBundle.putSerializable("body", getCompleteBody(jsonObject,context));
		
		try {
			llBundle.putString("cmd", jsonObject.getString("cmd"));
			llBundle.putString("oprtId", jsonObject.getString("oprtId"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return llBundle;
	}

	/**
	 * Reads the fields in order, nonceSvr, cert, cmd, oprtId. A missing field stops the reads, so
	 * that field and the later ones stay "". Example: no "cert" leaves cmd "", so cmdCode stays
	 * -1.
	 */
	private static DeviceApiRequestVO getCompleteBody(JSONObject jsonObject, Context context) {
		Log.d(TAG, "[getCompleteBody]");
		String strNonceSvr = "";
		String strCert = "";
		String strCmd = "";
		String strOprtId = "";
		
		try {			
			strNonceSvr = jsonObject.getString("nonceSvr");
			strCert = jsonObject.getString("cert");
			strCmd = jsonObject.getString("cmd");
			strOprtId = jsonObject.getString("oprtId");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// operation code passed to prepareRlc
		int cmdCode = -1;

		Log.d(TAG, "[getCompleteBody] RLC operation command : "+strCmd);
		
		// Messaging has no code here and keeps -1, but it takes its own branch below and never
		// uses cmdCode.
		if(strCmd.equals("Activating")) {
			cmdCode = Extra.RlcInfo.RLC_REG;
		} else if(strCmd.equals("Unlocking")) {
			cmdCode = Extra.RlcInfo.RLC_UNLOCK;
		} else if(strCmd.equals("Locking")) {
			cmdCode = Extra.RlcInfo.RLC_LOCK;
		} else if(strCmd.equals("Completing")) {
			cmdCode = Extra.RlcInfo.RLC_COMPLETE;
		} else if(strCmd.equals("Blinking")) {
			cmdCode = Extra.RlcInfo.RLC_BLINK;
		}

		byte[] ucData = null ;
		
		if(strCmd.equals("Messaging"))   {
			try {
				String strRlc =  RLCUtil.getInstance(context).getRLCID();

				// Messaging sends the RLC ID, HMAC-keyed by itself, encrypted with the
				// server-supplied cert.
				String strBuffer_Rlc = HMACUtil.encryption(strRlc, RLCUtil.getInstance(context).getRLCID());
				ucData = RLCUtil.getInstance(context).encryptData(( strBuffer_Rlc == null ) ? null : strBuffer_Rlc.getBytes(),
						Base64.decode(strCert.getBytes(), Base64.NO_WRAP));
			}catch(Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				String strRlc = RLCUtil.getInstance(context).getRLCID();
				
				// Other commands pass the decoded cert, the decoded server nonce, the RLC ID bytes
				// (or null) and the command code to prepareRlc.
				ucData = RLCUtil.getInstance(context).prepareRlc(Base64.decode(strCert.getBytes(), Base64.NO_WRAP), Base64.decode(strNonceSvr.getBytes(),Base64.NO_WRAP), strRlc == null? null:strRlc.getBytes(), cmdCode);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		DeviceApiRequestVO requestVO = new DeviceApiRequestVO();
		
        Log.d(TAG, "[getCompleteBody] Device Msg L : " + ((ucData != null) ? ucData.length : 0));
		
		// If either branch threw, ucData is null and the request goes out with no data.
		requestVO.setDataByte(ucData);

		// The RLC ID is read again here, so it is set even when encryption failed.
		requestVO.setRlcId(RLCUtil.getInstance(context).getRLCID());
        requestVO.setOprtId(strOprtId);
        
		return requestVO;
	}

}
