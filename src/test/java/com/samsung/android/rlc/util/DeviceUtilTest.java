package com.samsung.android.rlc.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DeviceUtilTest {

    /** A 14-digit IMEI gets its Luhn check digit; a MEID (letter first) or a full IMEI stays. */
    @Test
    public void checksumAppendsTheLuhnDigit() {
        // Luhn on 49015420323751 gives check digit 8.
        assertEquals("490154203237518", DeviceUtil.Checksum("49015420323751"));
        assertEquals("356938035643809", DeviceUtil.Checksum("35693803564380"));
        // All zeros gives check digit 0.
        assertEquals("000000000000000", DeviceUtil.Checksum("00000000000000"));
        // A leading letter marks a MEID, which is returned unchanged.
        assertEquals("A1000049ABCDEF", DeviceUtil.Checksum("A1000049ABCDEF"));
        // Fifteen digits already: no digit is added.
        assertEquals("490154203237518", DeviceUtil.Checksum("490154203237518"));
    }
}
