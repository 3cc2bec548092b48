/*
 * Holds an error reply that Simple XML reads from an "error" root with optional code, message and
 * data elements, each null when missing. toString writes the non-empty ones back in that order
 * inside error tags.
 */
package com.samsung.android.rlc.vo;

import android.text.TextUtils;

import com.samsung.android.rlc.util.XMLUtil.EmptyElementConverter;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

@Root(name = "error")
public class ErrorResponseVO {
    /**
     * Optional element; if it is missing from the parsed XML the field stays null, and the same
     * holds for message and data.
     */
    @Element(required = false)
    @Convert(EmptyElementConverter.class)
    private String code = null;

    @Element(required = false)
    @Convert(EmptyElementConverter.class)
    private String message = null;

    @Element(required = false)
    @Convert(EmptyElementConverter.class)
    private String data = null;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setData(String data) {
        this.data = data;
    }
    
    /**
     * TextUtils.isEmpty skips both null and "", so an element that was present but empty is not
     * written. For example, code "E1" alone gives <error><code>E1</code></error>, and nothing set
     * gives <error></error>.
     */
    @Override
	public String toString() {
		StringBuilder rtnValue = new StringBuilder();
		rtnValue.append("<error>");
		if (!TextUtils.isEmpty(this.getCode()))
            rtnValue.append("<code>").append(this.getCode()).append("</code>");
		if (!TextUtils.isEmpty(this.getMessage()))
            rtnValue.append("<message>").append(this.getMessage()).append("</message>");
		if (!TextUtils.isEmpty(this.getData()))
            rtnValue.append("<data>").append(this.getData()).append("</data>");
		rtnValue.append("</error>");
		return rtnValue.toString();
	}
}
