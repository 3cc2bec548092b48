/*
 * Models a server response under a "response" root, which Simple XML reads into optional string
 * fields that stay null when absent, plus a list built from repeated retryInterval entries. The
 * sign, cert, token, pin, message and requestor fields carry Base64 text. Their byte getters
 * decode it and return null when the field is null, while getMessage and getRequestor go one step
 * further, turn the bytes into UTF-8 text and return "" when the field is absent. toString sends
 * the imeiHash to Log.d on every call and then builds a tag string from a chosen subset of fields.
 */
package com.samsung.android.rlc.vo;

import android.text.TextUtils;
import android.util.Base64;

import com.samsung.android.rlc.util.Log;
import com.samsung.android.rlc.util.XMLUtil.EmptyElementConverter;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

/**
 * @description <response>
 *              <rlcId></rlcId>
 *              <oprtId></oprtId>
 *              <status></status>
 *              <dmAddr></dmAddr>
 *              <mgAddr></mgAddr>
 *              <cert></cert>
 *              <nonceSvr></nonceSvr>
 *              <cmd></cmd>
 *              <resultSvr></resultSvr>
 *              <token></token>
 *              <errorCode></errorCode>
 *              <errorDescription></errorDescription>
 *              </response>
 */

@Root(name = "response")
public class DeviceApiResponseVO {
    /**
     * Optional element; this one and every field below stay null when the element is missing from
     * the response.
     */
    @Element(required = false)
    @Convert(EmptyElementConverter.class)
    private String rlcId = null;

    @Element(required = false)
    @Convert(EmptyElementConverter.class)
    private String oprtId = null;

    @Element(required = false)
    @Convert(EmptyElementConverter.class)
    private String status = null;

    @Element(required = false)
    @Convert(EmptyElementConverter.class)
    private String dmAddr = null;

    @Element(required = false)
    @Convert(EmptyElementConverter.class)
    private String mgAddr = null;

    /**
     * Base64 text; getCertByte turns it into raw bytes.
     */
    @Element(required = false)
    @Convert(EmptyElementConverter.class)
    private String cert = null;

    @Element(required = false)
    @Convert(EmptyElementConverter.class)
    private String nonceSvr = null;

    @Element(required = false)
    @Convert(EmptyElementConverter.class)
    private String cmd = null;

    @Element(required = false)
    @Convert(EmptyElementConverter.class)
    private String resultSvr = null;

    @Element(required = false)
    @Convert(EmptyElementConverter.class)
    private String token = null;

    /**
     * Base64 text; getPin returns it as stored and getPinByte decodes it.
     */
    @Element(required = false)
    @Convert(EmptyElementConverter.class)
    private String pin = null;
    
    /**
     * Base64 of UTF-8 text; getMessage returns the decoded string, and there is no getter for the
     * raw stored value.
     */
    @Element(required = false)
    @Convert(EmptyElementConverter.class)
    private String message = null;

    @Element(required = false)
    @Convert(EmptyElementConverter.class)
    private String tel = null;

    /**
     * Base64 of UTF-8 text, read like message through getRequestor or getRequestorByte.
     */
    @Element(required = false)
    @Convert(EmptyElementConverter.class)
    private String requestor = null;
    
    @Element(required = false)
    @Convert(EmptyElementConverter.class)
    private String errorCode = null;

    @Element(required = false)
    @Convert(EmptyElementConverter.class)
    private String errorDescription = null;
    
    @Element(required = false)
    @Convert(EmptyElementConverter.class)
    private String imei = null;
    
    @Element(required = false)
    @Convert(EmptyElementConverter.class)
    private String imeiHash = null;
    
    @Element(required = false)
    @Convert(EmptyElementConverter.class)
    private String icon = null;
    
    /**
     * Base64 text with no plain getter or setter, so it is filled only by parsing and read only
     * through getSignByte.
     */
    @Element(required = false)
    @Convert(EmptyElementConverter.class)
    private String sign = null;
    
    @Element(required = false)
    @Convert(EmptyElementConverter.class)
    private String interval = null;
    
    @Element(required = false)
    @Convert(EmptyElementConverter.class)
    private String bankName = null;
    
    @Element(required = false)
    @Convert(EmptyElementConverter.class)
    private String data = null;
    
    /**
     * Parsed from a layout like
     * <retryIntervalList><retryInterval>30</retryInterval>...</retryIntervalList>; because
     * required is false, the list stays null when the wrapper element is missing.
     */
    @ElementList(entry="retryInterval", name="retryIntervalList", required=false)
    @Convert(EmptyElementConverter.class)
    private List<String> retryIntervalList = null;

    
    public List<String> getRetryIntervalList() {
		return retryIntervalList;
	}

	public void setRetryIntervalList(List<String> retryIntervalList) {
		this.retryIntervalList = retryIntervalList;
	}

	/**
	 * Returns null when sign is null; otherwise the Base64 text becomes raw bytes, for example
	 * "AQID" gives {1, 2, 3}. Malformed Base64 makes Base64.decode throw IllegalArgumentException,
	 * and nothing here catches it.
	 */
	public byte[] getSignByte(){
    	if(sign != null)
            return Base64.decode(sign.getBytes(), Base64.NO_WRAP);
    	return null;
    }
    
    public void setData(String data){
    	this.data = data;
    }

    public String getData(){
        return data;
    }
    
    public void setBankName(String bankName){
    	this.bankName = bankName;
    }

    public String getBankName(){
        return bankName;
    }
    
	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
    
    public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}
	
	public String getImeiHash() {
		return imeiHash;
	}

	public void setImeiHash(String imeiHash) {
		this.imeiHash = imeiHash;
	}

	public String getRlcId() {
        return rlcId;
    }

    public void setRlcId(String rlcId) {
        this.rlcId = rlcId;
    }

    public String getOprtId() {
        return oprtId;
    }

    public void setOprtId(String oprtId) {
        this.oprtId = oprtId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDmAddr() {
        return dmAddr;
    }

    public void setDmAddr(String dmAddr) {
        this.dmAddr = dmAddr;
    }

    public String getMgAddr() {
        return mgAddr;
    }

    public void setMgAddr(String mgAddr) {
        this.mgAddr = mgAddr;
    }

    public String getCert() {
        return cert;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }
    
    /**
     * Same decode as getSignByte, applied to cert: null stays null and bad padding throws.
     */
    public byte[] getCertByte() {
        if(cert != null)
            return Base64.decode(cert.getBytes(), Base64.NO_WRAP);
        return null;
    }

    public String getNonceSvr() {
        return nonceSvr;
    }

    public void setNonceSvr(String nonceSvr) {
        this.nonceSvr = nonceSvr;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getResultSvr() {
        return resultSvr;
    }

    public void setResultSvr(String resultSvr) {
        this.resultSvr = resultSvr;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
    
    /**
     * Decodes the token from Base64 on every call; nothing is cached, so each call returns a new
     * array.
     */
    public byte[] getTokenByte(){
    	if(token != null)
            return Base64.decode(token.getBytes(), Base64.NO_WRAP);
        return null;
    }

    public String getPin() {
        return pin;
    }
    
    /**
     * Returns null for a null pin, and the decoded bytes otherwise.
     */
    public byte[] getPinByte() {
        if(pin != null){
            return Base64.decode(pin.getBytes(), Base64.NO_WRAP);
        }
        return null;
    }
    
    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    /**
     * Returns "" when message is null. Otherwise it decodes the Base64 through getMessageByte and
     * reads the bytes as UTF-8, so "aGk=" comes back as "hi".
     */
    public String getMessage() {
    	try {
			if(message != null)
				return new String(this.getMessageByte(),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Only the checked charset exception is caught; control then falls through to return
			// "".
			e.printStackTrace();
		}
        return "";
    }
    
    /**
     * Shared decode step for getMessage; it returns null for a null message, so getMessage checks
     * the field first.
     */
    public byte[] getMessageByte() {
        if(message != null){
        	return Base64.decode(message.getBytes(), Base64.NO_WRAP);
        }
        return null;
    }

    public String getTel() {
        return tel;
    }

    /**
     * Mirrors getMessage: null requestor gives "", and otherwise the Base64 text is decoded to
     * UTF-8 text through getRequestorByte.
     */
    public String getRequestor() {
    	try {
			if(requestor != null)
				return new String(this.getRequestorByte(),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        return "";
    }

	public void setMessage(String message) {
		this.message = message;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public void setRequestor(String requestor) {
		this.requestor = requestor;
	}

	/**
	 * Returns null for a null requestor, and the Base64-decoded bytes otherwise.
	 */
	public byte[] getRequestorByte() {
		if(requestor != null){
			return Base64.decode(requestor.getBytes(), Base64.NO_WRAP);
		}
		 return null;
	}

	public String getInterval() {
		return interval;
	}

	public void setInterval(String interval) {
		this.interval = interval;
	}

	/**
	 * Emits pin, rlcId, oprtId, status, dmAddr, cert, nonceSvr, cmd, resultSvr, token, requestor,
	 * tel, message, imeiHash, errorCode, errorDescription, data and then the retry intervals, each
	 * only when non-empty. imei, icon, sign, interval and bankName are never written. requestor
	 * and message appear decoded, while pin, cert and token appear in their stored Base64 form.
	 */
	@Override
	public String toString() {
		StringBuilder rtnValue = new StringBuilder();
		// Runs before any output is built and on every toString call; string concatenation turns a
		// null hash into the text "null".
		Log.d("RLCCLIENT", "IMEI Hanhed : "+this.getImeiHash());
		rtnValue.append("<response>");
		if (!TextUtils.isEmpty(this.getPin()))
            rtnValue.append("<pin>").append(this.getPin()).append("</pin>");
		if (!TextUtils.isEmpty(this.getRlcId()))
            rtnValue.append("<rlcId>").append(this.getRlcId()).append("</rlcId>");
		if (!TextUtils.isEmpty(this.getOprtId()))
            rtnValue.append("<oprtId>").append(this.getOprtId()).append("</oprtId>");
		if (!TextUtils.isEmpty(this.getStatus()))
            rtnValue.append("<status>").append(this.getStatus()).append("</status>");
		if (!TextUtils.isEmpty(this.getDmAddr()))
            rtnValue.append("<dmAddr>").append(this.getDmAddr()).append("</dmAddr>");
		if (!TextUtils.isEmpty(this.getCert()))
            rtnValue.append("<cert>").append(this.getCert()).append("</cert>");
		if (!TextUtils.isEmpty(this.getNonceSvr()))
            rtnValue.append("<nonceSvr>").append(this.getNonceSvr()).append("</nonceSvr>");
		if (!TextUtils.isEmpty(this.getCmd()))
            rtnValue.append("<cmd>").append(this.getCmd()).append("</cmd>");
		if (!TextUtils.isEmpty(this.getResultSvr()))
            rtnValue.append("<resultSvr>").append(this.getResultSvr()).append("</resultSvr>");
		if (!TextUtils.isEmpty(this.getToken()))
            rtnValue.append("<token>").append(this.getToken()).append("</token>");
		if (!TextUtils.isEmpty(this.getRequestor()))
            rtnValue.append("<requestor>").append(this.getRequestor()).append("</requestor>");
		if (!TextUtils.isEmpty(this.getTel()))
            rtnValue.append("<tel>").append(this.getTel()).append("</tel>");
		// getMessage is called twice here, once for the check and once for the text, so the Base64
		// decoding runs twice.
		if(!TextUtils.isEmpty(this.getMessage()))
			rtnValue.append("<message>").append(this.getMessage()).append("</message>");
		if(!TextUtils.isEmpty(this.getImeiHash()))
			rtnValue.append("<imeiHash>").append(this.getImeiHash()).append("</imeiHash>");
		if(!TextUtils.isEmpty(this.getErrorCode()))
			rtnValue.append("<errorCode>").append(this.getErrorCode()).append("</errorCode>");
		if(!TextUtils.isEmpty(this.getErrorDescription()))
			rtnValue.append("<errorDescription>").append(this.getErrorDescription()).append("</errorDescription>");
		if(!TextUtils.isEmpty(this.getData())){
			rtnValue.append("<data>").append(this.getData()).append("</data>");
		}
		// A null or empty list adds nothing. Each entry is written inside its own
		// retryIntervalList tag, so ["30", "60"] gives
		// <retryIntervalList>30</retryIntervalList><retryIntervalList>60</retryIntervalList>.
		if (retryIntervalList != null && retryIntervalList.size() != 0) {
			for (String string : this.getRetryIntervalList()) {
				rtnValue.append("<retryIntervalList>").append(string).append("</retryIntervalList>");
			}
		}
		
		rtnValue.append("</response>");
		return rtnValue.toString();
	}
}
