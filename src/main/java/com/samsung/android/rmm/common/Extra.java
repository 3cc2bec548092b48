/*
 * Holds shared constants in two nested classes. BlinkInfo gathers the names and action strings for
 * blinking notifications. RlcInfo gathers keys, integer operation codes, operation names, status
 * values and the one-letter registration flags. The classes hold only constants, so callers refer
 * to them statically, such as Extra.RlcInfo.RLC_LOCK.
 */
package com.samsung.android.rmm.common;

public class Extra {

	/**
	 * Information of a blinking notification.
	 */
	public static class BlinkInfo {
		/**
		 * The first five values are short names, and the remaining six are dotted action-style
		 * strings.
		 */
		public static final String BLINK_REQ = "requestor";
		public static final String BLINK_MSG = "blinkMsg";
		public static final String BLINK_TEL = "reqTel";
		public static final String BLINK_INTERVAL = "interval";
		public static final String BLINK_ICON_URL = "iconUrl";
		public static final String RMM_BLINK_CHECK = "com.samsung.android.action.RMM_BLINK_CHECK";
		public static final String RMM_EMERGENCY_CHECK = "com.samsung.intent.action.EMERGENCY_STATE_CHANGED";
		public static final String RMM_BLINK_OPR = "com.samsung.android.rmm.blink";
		public static final String RMM_BLINK_UNLOCK = "com.samsung.android.action.RMM_BLINK_UNLOCK";
		public static final String DESTROY_BY_TIMEOUT = "com.samsung.android.rmm.blink_timeout";
		public static final String RMM_BLINK_STOP = "com.samsung.android.rmm.blink_stop";
	}

	/**
	 * Keys, integer codes and string values for device identifiers, operations, status and message
	 * IDs.
	 */
	public static class RlcInfo {
		public static final String IMEI_1 = "IMEI1";
		public static final String IMEI_2 = "IMEI2";

		/**
		 * Four distinct codes from 1 to 4, written in hexadecimal; code that compares against them
		 * depends on these exact numbers.
		 */
		public static final int RLC_REG = 0x000001;
		public static final int RLC_LOCK = 0x000002;
		public static final int RLC_UNLOCK = 0x000003;
		public static final int RLC_COMPLETE = 0x000004;
		public static final String RLC_STATUS = "RLC_STATUS";
		/**
		 * The operation name strings are mixed case ("init" versus "Locking"), so exact string
		 * matches must keep the case.
		 */
		public static final String RLC_INIT = "init";
		public static final String RLC_OPR_LOCK = "Locking";
		public static final String RLC_OPR_UNLOCK = "Unlocking";
		public static final String RLC_OPR_COMPLETE = "Completing";
		public static final String RLC_OPR_ACTIVE = "Activating";
		public static final String RLC_OPR_MSG = "Messaging";

		/**
		 * Status values; RLC_UNKNOWN is lower case, unlike the others.
		 */
		public static final String RLC_NORMAL = "Normal";
		public static final String RLC_COMPLETED = "Completed";
		public static final String RLC_LOCKED = "Locked";
		public static final String RLC_UNKNOWN = "unknown";
		public static final String REG_STATUS = "MG_STATUS";
		/**
		 * The one-letter values "Y" and "N" sit beside the REG_STATUS key "MG_STATUS".
		 */
		public static final String REGISTERED = "Y";
		public static final String NOT_REGISTERED = "N";
		public static final String RLC_ID = "RID";
		public static final String OPR_ID = "OID";
		public static final String MSG_ID = "MID";
		public static final String DVC_MSG = "DVC_MSG";
	}
}
