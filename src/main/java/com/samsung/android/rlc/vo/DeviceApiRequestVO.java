/*
 * Collects the values a device sends in an XML request whose root is "request". Every field is an
 * optional Simple XML element passed through EmptyElementConverter. Unlike the response classes,
 * every field starts as "" rather than null, so getters return an empty string until something is
 * set. data and token can be set either as ready text or from raw bytes, which are Base64 encoded
 * without line wraps. toString writes a tag for each non-empty field in its own fixed order.
 */
package com.samsung.android.rlc.vo;

import android.text.TextUtils;
import android.util.Base64;

import com.samsung.android.rlc.util.XMLUtil.EmptyElementConverter;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

/**
 * @description <imei></imei>
 *              <rlcId></rlcId>
 *              <msgId></msgId>
 *              <oprtId></oprtId>
 *              <data></data>
 *              <token></token>
 *              <resultDev></resultDev>
 */

@Root(name = "request")
public class DeviceApiRequestVO implements Serializable{
	
	/**
	 * Fixed serialization version for Java serialization of request instances.
	 */
	private static final long serialVersionUID = 1L;
	
	public DeviceApiRequestVO() {
		
	}
	
    /**
     * Starts as "" like every field here; toString treats "" as absent, so unset fields never
     * produce a tag.
     */
    @Element(required = false)
    @Convert(EmptyElementConverter.class)
    private String imei = "";
    
    @Element(required = false)
    @Convert(EmptyElementConverter.class)
    private String imei2 = "";

    @Element(required = false)
    @Convert(EmptyElementConverter.class)
    private String rlcId = "";

    @Element(required = false)
    @Convert(EmptyElementConverter.class)
    private String msgId = "";

    @Element(required = false)
    @Convert(EmptyElementConverter.class)
    private String oprtId = "";

    /**
     * Holds Base64 text when filled through setDataByte, or any string passed to setData.
     */
    @Element(required = false)
    @Convert(EmptyElementConverter.class)
    private String data = "";
    
    /**
     * Like data, this holds Base64 text when filled through setTokenBytes, or a plain string when
     * filled through setToken.
     */
    @Element(required = false)
    @Convert(EmptyElementConverter.class)
    private String token = "";

    @Element(required = false)
    @Convert(EmptyElementConverter.class)
    private String resultDev = "";
    
    @Element(required = false)
    @Convert(EmptyElementConverter.class)
    private String ver = "";
    
    @Element(required = false)
    @Convert(EmptyElementConverter.class)
    private String model = "";
    
    @Element(required = false)
    @Convert(EmptyElementConverter.class)
    private String csc = "";
    
    @Element(required = false)
    @Convert(EmptyElementConverter.class)
    private String imeiHash = "";
    
    @Element(required = false)
    @Convert(EmptyElementConverter.class)
    private String imeiHash2 = "";
    
    
	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getCsc() {
		return csc;
	}

	public void setCsc(String csc) {
		this.csc = csc;
	}

	public String getVer() {
		return ver;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}
	
    public String getImei2() {
		return imei2;
	}

	public void setImei2(String imei2) {
		this.imei2 = imei2;
	}

	public String getImeiHash() {
		return imeiHash;
	}

	public void setImeiHash(String imeiHash) {
		this.imeiHash = imeiHash;
	}
	
	public String getImeiHash2() {
		return imeiHash2;
	}

	public void setImeiHash2(String imeiHash2) {
		this.imeiHash2 = imeiHash2;
	}

	public String getRlcId() {
        return rlcId;
    }

    public void setRlcId(String rlcId) {
        this.rlcId = rlcId;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getOprtId() {
        return oprtId;
    }

    public void setOprtId(String oprtId) {
        this.oprtId = oprtId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
    
    /**
     * A null array leaves the current data value unchanged. Otherwise the bytes are Base64 encoded
     * with NO_WRAP, so the text carries no line breaks inside the element. For example, bytes {1,
     * 2, 3} become "AQID".
     */
    public void setDataByte(byte[] data) {
    	if(data != null)
        try {
			// Base64.encode returns ASCII bytes, so reading them as UTF-8 gives the same
			// characters; the try exists only because this String constructor declares a checked
			// exception.
			this.data = new String(Base64.encode(data, Base64.NO_WRAP), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// If the charset is rejected, data becomes "", so toString leaves it out; the stack
			// trace is printed and no exception reaches the caller.
			this.data = "";
			e.printStackTrace();
		}
        
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
    
    /**
     * Same scheme as setDataByte: null input keeps the old token, and other input is stored as
     * Base64 without line wraps.
     */
    public void setTokenBytes(byte[] token) {
    	if(token != null)
	        try {
				this.token = new String(Base64.encode(token, Base64.NO_WRAP), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// On a charset failure the token is cleared to "" instead of keeping its earlier
				// value.
				this.token = "";
				e.printStackTrace();
			}
    }

    public String getResultDev() {
        return resultDev;
    }

    public void setResultDev(String resultDev) {
        this.resultDev = resultDev;
    }

	/**
	 * Tags follow the order imei, imei2, imeiHash, imeiHash2, rlcId, msgId, oprtId, data, token,
	 * ver, model, csc, resultDev, which is not the order the fields are declared in. Because every
	 * field defaults to "", a fresh instance yields just <request></request>. data and token are
	 * written in their stored Base64 form, not decoded.
	 */
	@Override
	public String toString() {
		StringBuilder rtnValue = new StringBuilder();
		rtnValue.append(	"<request>");
		if (!TextUtils.isEmpty(this.getImei()))
            rtnValue.append(	"<imei>").append(this.getImei()).append("</imei>");
		if (!TextUtils.isEmpty(this.getImei2()))
            rtnValue.append(	"<imei2>").append(this.getImei2()).append("</imei2>");
		if (!TextUtils.isEmpty(this.getImeiHash()))
            rtnValue.append(	"<imeiHash>").append(this.getImeiHash()).append("</imeiHash>");
		if (!TextUtils.isEmpty(this.getImeiHash2()))
            rtnValue.append(	"<imeiHash2>").append(this.getImeiHash2()).append("</imeiHash2>");
		if (!TextUtils.isEmpty(this.getRlcId()))
            rtnValue.append(	"<rlcId>").append(this.getRlcId()).append("</rlcId>");
		if (!TextUtils.isEmpty(this.getMsgId()))
            rtnValue.append(	"<msgId>").append(this.getMsgId()).append("</msgId>");
		if (!TextUtils.isEmpty(this.getOprtId()))
            rtnValue.append(	"<oprtId>").append(this.getOprtId()).append("</oprtId>");
		if (!TextUtils.isEmpty(this.getData()))
            rtnValue.append(	"<data>").append(this.getData()).append("</data>");
        if (!TextUtils.isEmpty(this.getToken()))
            rtnValue.append(	"<token>").append(this.getToken()).append("</token>");
        if (!TextUtils.isEmpty(this.getVer()))
            rtnValue.append(	"<ver>").append(this.getVer()).append("</ver>");
        if (!TextUtils.isEmpty(this.getModel()))
            rtnValue.append(	"<model>").append(this.getModel()).append("</model>");
        if (!TextUtils.isEmpty(this.getCsc()))
            rtnValue.append(	"<csc>").append(this.getCsc()).append("</csc>");
        if (!TextUtils.isEmpty(this.getResultDev()))
            rtnValue.append(	"<resultDev>").append(this.getResultDev()).append("</resultDev>");
        rtnValue.append("</request>");
        return rtnValue.toString();
	}
}
