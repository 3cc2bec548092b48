/*
 * Sends an object as a UTF-8 XML POST over HTTPS and turns the reply into a RESPONSE holding the
 * status code and at most one parsed bean, chosen by the root element of the reply. httpRequest
 * opens the connection, writes the body, reads the whole reply through read, and disconnects in
 * its finally block whatever happens. read drains a stream to the end and closes it. The handlers
 * in this package compare the returned status with their success code and then read the bean.
 */
package com.samsung.android.rlc.receiver.handler;

import android.content.Context;
import android.text.TextUtils;

import com.samsung.android.rlc.util.Log;
import com.samsung.android.rlc.util.XMLUtil;
import com.samsung.android.rlc.vo.DeliveryReportApiResponseVO;
import com.samsung.android.rlc.vo.DeviceApiResponseVO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Posts a VO's XML to the server and reads back the status and the XML answer.
 */
public class HttpRequestHandler {
    private final static String TAG = HttpRequestHandler.class.getName();

    /**
     * Milliseconds, used for both the connect timeout and the read timeout, so a silent server
     * holds the caller for 30 s at a step before an IOException ends the call with null.
     */
    private static final int TIMEOUT = 30000;

    /**
     * Only httpRequest fills these fields. Its root-element check takes one branch, so at most one
     * of the two beans is set.
     */
    public static class RESPONSE {
        private int httpStatusCode = -1;
        private DeviceApiResponseVO responseBean = null;
        private DeliveryReportApiResponseVO responseDeliveryBean = null;

        public int getHttpStatusCode() {
            return httpStatusCode;
        }

        /**
         * Null unless the answer was a parsable <response> document.
         */
        public DeviceApiResponseVO getResponseBean() {
            return responseBean;
        }

        /**
         * Null unless the answer was a parsable <DeliveryReportVO> document.
         */
        public DeliveryReportApiResponseVO getResponseDeliveryBean() {
            return responseDeliveryBean;
        }
    }

    /**
     * Returns null when no answer came. The body is parsed whatever the status, so a 403 carries
     * its data too.
     */
    public static RESPONSE httpRequest(Context context, Object body, String url) {
        HttpsURLConnection conn = null;

        try {
            Log.d(TAG, "httpRequest : " + url);
            // What is sent is the body's toString text; a null body becomes the four characters
            // "null".
            byte[] request = String.valueOf(body).getBytes("UTF-8");

            conn = (HttpsURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            // The length is the byte count, not the character count, so Content-Length stays right
            // for multi-byte text: "é" is one char but 2 bytes.
            conn.setFixedLengthStreamingMode(request.length);

            OutputStream os = conn.getOutputStream();
            os.write(request);
            os.close();

            RESPONSE response = new RESPONSE();
            response.httpStatusCode = conn.getResponseCode();
            // For a status of 400 or more the body comes on the error stream, where getInputStream
            // would throw and lose it; this is how a 403 still carries its data.
            String xml = read(response.httpStatusCode >= 400 ? conn.getErrorStream() : conn.getInputStream());
            Log.d(TAG, "httpRequest result : " + response.httpStatusCode);

            if (!TextUtils.isEmpty(xml)) {
                String root = xml.trim();
                // skip an XML declaration before the root element
                if (root.startsWith("<?") && root.indexOf("?>") > 0) {
                    root = root.substring(root.indexOf("?>") + 2).trim();
                }
                // A parse failure keeps the status, so a caller can see 200 with both beans null.
                try {
                    if (root.startsWith("<DeliveryReportVO")) {
                        response.responseDeliveryBean = XMLUtil.fromXML(xml, DeliveryReportApiResponseVO.class);
                    } else if (root.startsWith("<response")) {
                        response.responseBean = XMLUtil.fromXML(xml, DeviceApiResponseVO.class);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Parse exception: " + e.getMessage());
                }
            }
            return response;
        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    /**
     * Returns null for a null stream, which the isEmpty check then skips. The bytes are decoded
     * only once all are read, so a UTF-8 character split across two 4096-byte reads stays whole.
     */
    private static String read(InputStream is) throws IOException {
        if (is == null) {
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
        } finally {
            is.close();
        }
        return new String(bos.toByteArray(), "UTF-8");
    }
}
