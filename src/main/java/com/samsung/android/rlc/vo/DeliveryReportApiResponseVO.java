/*
 * Holds the reply to a delivery report, read by Simple XML from a DeliveryReportVO root (the same
 * root name the request class uses) into two optional fields that stay null when absent. toString
 * renders whichever of them are non-empty.
 */
package com.samsung.android.rlc.vo;

import android.text.TextUtils;

import com.samsung.android.rlc.util.XMLUtil.EmptyElementConverter;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

@Root(name = "DeliveryReportVO")
public class DeliveryReportApiResponseVO implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public DeliveryReportApiResponseVO() {
		
	}
	
	/**
	 * Optional element; if it is missing from the parsed XML the field stays null.
	 */
	@Element(required = false)
	@Convert(EmptyElementConverter.class)
	private String errorCode = null;

	
	@Element(required = false)
	@Convert(EmptyElementConverter.class)
	private String rlcStsCode = null;
	
	
	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getRlcStsCode() {
		return rlcStsCode;
	}

	public void setRlcStsCode(String rlcStsCode) {
		this.rlcStsCode = rlcStsCode;
	}

	/**
	 * Writes errorCode and then rlcStsCode, each only when non-empty. For example, errorCode "0"
	 * alone gives <DeliveryReportVO><errorCode>0</errorCode></DeliveryReportVO>.
	 */
	@Override
	public String toString() {
		StringBuilder rtnValue = new StringBuilder();
		rtnValue.append("<DeliveryReportVO>");
		if (!TextUtils.isEmpty(this.getErrorCode()))
            rtnValue.append("<errorCode>").append(this.getErrorCode()).append("</errorCode>");
		if (!TextUtils.isEmpty(this.getRlcStsCode()))
            rtnValue.append("<rlcStsCode>").append(this.getRlcStsCode()).append("</rlcStsCode>");
		rtnValue.append("</DeliveryReportVO>");
		return rtnValue.toString();
	}

}
