/*
 * Round-trips the request and response value objects through their XML form, using Robolectric for
 * Base64. The request test fixes the element order and the skipping of unset fields. The response
 * test covers empty, absent and unknown elements, Base64 text fields, the interval list and
 * truncated input.
 */
package com.samsung.android.rlc.vo;

import android.util.Base64;

import com.samsung.android.rlc.util.XMLUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class VoXmlTest {

    /**
     * NO_WRAP keeps the encoding on one line, so it fits inside an element's text.
     */
    private static String b64(String s) throws Exception {
        return Base64.encodeToString(s.getBytes("UTF-8"), Base64.NO_WRAP);
    }

    /** A request names only its set fields, in a fixed order, and reads back the same. */
    @Test
    public void requestWritesSetFieldsInOrderAndReadsBack() {
        DeviceApiRequestVO vo = new DeviceApiRequestVO();
        vo.setResultDev("0");
        vo.setOprtId("op1");
        vo.setRlcId("rid");
        // The bytes 1, 2, 3 encode to AQID in Base64, which becomes the data element's text.
        vo.setDataByte(new byte[]{1, 2, 3});
        vo.setImeiHash("hash");
        String xml = vo.toString();
        // Elements come out as imeiHash, rlcId, oprtId, data, resultDev, whatever order the
        // setters were called in above.
        assertEquals("<request><imeiHash>hash</imeiHash><rlcId>rid</rlcId><oprtId>op1</oprtId><data>AQID</data>"
                + "<resultDev>0</resultDev></request>", xml);
        DeviceApiRequestVO back = XMLUtil.fromXML(xml, DeviceApiRequestVO.class);
        assertEquals("rid", back.getRlcId());
        assertEquals("AQID", back.getData());
        // An unset request field reads back as an empty string, whereas an absent response element
        // stays null.
        assertEquals("", back.getToken());
    }

    /** An answer: empty element "", absent null, unknown ignored, texts Base64-decoded, the list read. */
    @Test
    public void responseReadsEveryForm() throws Exception {
        DeviceApiResponseVO r = XMLUtil.fromXML("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><cert/><rlcId>abc</rlcId>"
                + "<message>" + b64("Pay now") + "</message><requestor>" + b64("Bänk") + "</requestor><unknown>x</unknown>"
                + "<retryIntervalList><retryInterval>7</retryInterval><retryInterval>3</retryInterval></retryIntervalList>"
                + "</response>", DeviceApiResponseVO.class);
        assertEquals("", r.getCert());
        assertEquals("abc", r.getRlcId());
        assertNull(r.getToken());
        assertEquals("Pay now", r.getMessage());
        assertEquals("Bänk", r.getRequestor());
        assertEquals(Arrays.asList("7", "3"), r.getRetryIntervalList());
        // Unclosed XML yields null instead of a partly filled object.
        assertNull(XMLUtil.fromXML("<response><rlcId>abc", DeviceApiResponseVO.class));
    }
}
