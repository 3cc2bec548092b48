/*
 * Holds a delivery report that is exchanged as XML under the root element DeliveryReportVO. The
 * Simple XML annotations drive both writing and parsing: every field is an optional element routed
 * through EmptyElementConverter, so a missing element leaves that field at its null default.
 * toString builds its own tag string apart from that serializer and covers six of the seven
 * fields, leaving out rlcStsCode.
 */
package com.samsung.android.rlc.vo;

import android.text.TextUtils;

import com.samsung.android.rlc.util.XMLUtil.EmptyElementConverter;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

/**
 * @description <DeliveryReportVO>
 *              <messageId></messageId>
 *              <rlcId></rlcId>
 *              <deviceType></deviceType>
 *              <pushType></pushType>
 *              <errorCode></errorCode>
 *              <errorDescription></errorDescription>
 *              </DeliveryReportVO>
 */

@Root(name = "DeliveryReportVO")
public class DeliveryReportApiRequestVO implements Serializable{
	
	/**
	 * Fixed at 1, so Java serialization treats instances as the same class version as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Public no-argument constructor, so the XML framework and callers can create an empty
	 * instance whose fields all start as null.
	 */
	public DeliveryReportApiRequestVO() {
		
	}
	
	/**
	 * Each element below is optional; if it is absent when parsing, the field keeps its null
	 * initializer instead of causing an error.
	 */
	@Element(required = false)
	@Convert(EmptyElementConverter.class)
	private String messageId = null;
	
	@Element(required = false)
	@Convert(EmptyElementConverter.class)
	private String rlcId = null;
	
	@Element(required = false)
	@Convert(EmptyElementConverter.class)
	private String deviceType = null;
	
	@Element(required = false)
	@Convert(EmptyElementConverter.class)
	private String pushType = null;
	
	@Element(required = false)
	@Convert(EmptyElementConverter.class)
	private String errorCode = null;
	
	@Element(required = false)
	@Convert(EmptyElementConverter.class)
	private String errorDescription = null;
	
	/**
	 * Mapped to XML like the other fields, but toString never writes it.
	 */
	@Element(required = false)
	@Convert(EmptyElementConverter.class)
	private String rlcStsCode = null;
	

	public String getMessageId() {
		return messageId;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getPushType() {
		return pushType;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setPushType(String pushType) {
		this.pushType = pushType;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorDescription(String errorDescription) {
		this.errorDescription = errorDescription;
	}
	
	
	public String getRlcId() {
		return rlcId;
	}

	public void setRlcId(String rlcId) {
		this.rlcId = rlcId;
	}
	
	
	public String getRlcStsCode() {
		return rlcStsCode;
	}

	public void setRlcStsCode(String rlcStsCode) {
		this.rlcStsCode = rlcStsCode;
	}

	/**
	 * Appends fixed open and close tags around each value in the order messageId, rlcId,
	 * deviceType, pushType, errorCode, errorDescription. TextUtils.isEmpty treats null and ""
	 * alike, so either one drops the element. For example, with only messageId "m1" set the result
	 * is <DeliveryReportVO><messageId>m1</messageId></DeliveryReportVO>. Values are appended
	 * exactly as stored.
	 */
	@Override
	public String toString() {
		StringBuilder rtnValue = new StringBuilder();
		rtnValue.append("<DeliveryReportVO>");
		if (!TextUtils.isEmpty(this.getMessageId()))
            rtnValue.append("<messageId>").append(this.getMessageId()).append("</messageId>");
		if (!TextUtils.isEmpty(this.getRlcId()))
            rtnValue.append("<rlcId>").append(this.getRlcId()).append("</rlcId>");
		if (!TextUtils.isEmpty(this.getDeviceType()))
            rtnValue.append("<deviceType>").append(this.getDeviceType()).append("</deviceType>");
		if (!TextUtils.isEmpty(this.getPushType()))
            rtnValue.append("<pushType>").append(this.getPushType()).append("</pushType>");
		if (!TextUtils.isEmpty(this.getErrorCode()))
            rtnValue.append("<errorCode>").append(this.getErrorCode()).append("</errorCode>");
		if (!TextUtils.isEmpty(this.getErrorDescription()))
            rtnValue.append("<errorDescription>").append(this.getErrorDescription()).append("</errorDescription>");
		// The root close tag is added unconditionally, so an instance with nothing set still
		// yields the empty pair <DeliveryReportVO></DeliveryReportVO>.
		rtnValue.append("</DeliveryReportVO>");
		return rtnValue.toString();
	}

}
