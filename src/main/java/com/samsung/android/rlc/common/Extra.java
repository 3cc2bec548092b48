/*
 * Holds string keys, status words, server URL templates, push message tags, error codes and timing
 * intervals, grouped into static nested classes by topic. Nothing here runs or holds changing
 * state, and every member is a compile-time constant except the default push type array. Java
 * inlines String and primitive constants into the classes that read them when those classes are
 * compiled. So a changed value here reaches other classes only once they are recompiled as well.
 */
package com.samsung.android.rlc.common;

public class Extra
{

    /**
     * Groups key names with four distinct int result codes; as constant ints, the codes can all
     * serve as case labels in one switch.
     */
    public static class DMApiInfo
    {

        public static final String NOTI_REQ="requestor";
        public static final String NOTI_MSG="message";

        public static final String OPRT_CMD="cmd";

        public static final String OPRT_ID="oprtId";
        public static final String OPRT_TOKEN="token";
        public static final String SVR_CERT="cert";
        public static final String SVR_NONCE="nonceSvr";
        public static final String LOCK_PASS="pass";

        public static final String SVR_RESULT="resultCode";


        public static final int DM_CLIENT_AUTH_FAIL=401;
        public static final int DM_SUCCESS=200;
        public static final int DM_NOT_SUPPORT_DVC=403;
        public static final int DM_INTERNAL_ERROR=500;

    }


    /**
     * Each URL template has exactly one %s slot, filled by String.format with a host name such as
     * GLOBAL_DM_DOMAIN. Formatting DM_REGIST_URL with that domain places it between the scheme and
     * /dm/v1/dev/register. Formatting a template with no argument throws
     * MissingFormatArgumentException.
     */
    public static class DevInfo
    {
        public static final String DM_REGIST_URL="https://%s/dm/v1/dev/register";
        public static final String DM_UNREGIST_URL="https://%s/dm/v1/dev/unregister";

        public static final String DM_CERT_URL="https://%s/dm/v1/dev/getCert5";
        public static final String DM_CHECK_URL="https://%s/dm/v1/dev/check5";
        public static final String DM_COMMAND_URL="https://%s/dm/v1/dev/getCmd";

        public static final String DM_LOCK_TOKEN_URL="https://%s/dm/v1/dev/cmd/lock";
        public static final String DM_LOCK_REPORT_URL="https://%s/dm/v1/dev/report/lock";

        public static final String DM_UNLOCK_TOKEN_URL="https://%s/dm/v1/dev/cmd/unlock";
        public static final String DM_UNLOCK_REPORT_URL="https://%s/dm/v1/dev/report/unlock";

        public static final String DM_BLINK_TOKEN_URL="https://%s/dm/v1/dev/cmd/blink";
        public static final String DM_BLINK_REPORT_URL="https://%s/dm/v1/dev/report/blink";

        public static final String DM_COMPLETE_TOKEN_URL="https://%s/dm/v1/dev/cmd/complete";
        public static final String DM_COMPLETE_REPORT_URL="https://%s/dm/v1/dev/report/complete";

        public static final String DM_ACTIVATE_TOKEN_URL="https://%s/dm/v1/dev/cmd/activate";
        public static final String DM_ACTIVATE_REPORT_URL="https://%s/dm/v1/dev/report/activate";

        public static final String DM_MSG_REPORT_URL="https://%s/dm/v1/dev/cmd/message";


        public static final String DM_THEFT_PTC_TOKEN_URL="https://%s/dm/v1/dev/checkDestroy";
        /**
         * DM_PIN_UNLOCK_URL and DM_PINUNLOCK_REPORT_URL below hold identical templates, so both
         * format to the same path for a given host.
         */
        public static final String DM_PIN_UNLOCK_URL="https://%s/dm/v1/dev/unlocked";

        public static final String GLOBAL_DM_DOMAIN="rmm.samsung.com";

        public final static String MG_REGIST_URL="https://%s/v1/sup/dev/register";
        public final static String MG_UNREGIST_URL="https://%s/v1/sup/dev/unregister";
        public final static String MG_DELIVERY_REPORT_URL="https://%s/mg/v1/push/deliveryreport";
        public final static String DM_PINUNLOCK_REPORT_URL="https://%s/dm/v1/dev/unlocked";

        public static final String PCW_VERSION="1.0.00";


    }


    public static class PushInfo
    {
        public static final String DM_PERMISSION="com.sec.pcw.device.permission.SITDM";
        public static final String DMSERVER="DMServer";
        public static final String MGSERVER="MGServer";
        public static final String DEVICEID = "DeviceID";
        public static final String REACTIVATION = "ReactivationLock";

        public static final String PUSH_TYPE_FCM = "FCM";
        /**
         * Built from PUSH_TYPE_FCM, so it holds exactly one element, "FCM". The final modifier
         * fixes only the array reference, not the contents of its slot.
         */
        public static final String[] DEFAULT_PUSH_TYPE_LIST = {PUSH_TYPE_FCM};


    }
    public static class RlcInfo
    {

        /**
         * Distinct int codes 1 through 6, so each can be told apart from the others by a plain
         * equality check or a switch.
         */
        public static final int RLC_REG=1;
        public static final int RLC_LOCK=2;
        public static final int RLC_UNLOCK=3;
        public static final int RLC_COMPLETE=4;
        public static final int RLC_BLINK=5;
        public static final int RLC_DESTROY=6;


        public static final String RMM_BLINK_OPR="com.samsung.android.rmm.blink";
        /**
         * Keys of the stored IMEIs. Keep the values, or stored keys stop matching.
         */
        public final static String IMEI_1="IMEI_1";
        public final static String IMEI_2="IMEI_2";

        //RLC 서비스 상태
        public final static String RLC_NORMAL="Normal";
        public final static String RLC_PRE_NORMAL = "Prenormal";
        /**
         * RLC_STATUS and REG_STATUS are key names, not states. REG_STATUS holds the text
         * "MG_STATUS", so anything matching the raw string must use that text rather than the
         * constant's name.
         */
        public final static String RLC_STATUS="RLC_STATUS";
        public final static String REG_STATUS="MG_STATUS";


        //RLC 서비스 상태
        public final static String RLC_OPR_LOCK="Locking";
        public final static String RLC_OPR_UNLOCK="Unlocking";
        public final static String RLC_OPR_BLINK="Blinking";
        public final static String RLC_OPR_COMPLETE="Completing";
        public final static String RLC_OPR_MSG="Messaging";
        public final static String RLC_OPR_ACTIVE="Activating";

        //Status
        public final static String RLC_UNKNOWN="unknown";
        public final static String RLC_BLINKED="Blink";
        public final static String RLC_LOCKED="Locked";
        public final static String RLC_COMPLETED="Completed";

        /**
         * Single-letter flags. Compare them with equals, since "Y" and "N" are the only values
         * defined here and any other text matches neither.
         */
        public final static String REGISTERED = "Y";
        public final static String NOT_REGISTERED = "N";

            //Message
        public final static String DVC_MSG="DVC_MSG";
        public final static String MSG_ID="MID";
        public final static String OPR_ID="OID";

            //Lock
        public final static String RLC_INIT="init";
        public final static String RLC_ID="RID";


    }

    public static class PushMSG
    {
        //Push Message
        public final static String DELIMITER="\\|";
        public final static String C01="C01";
        public final static String M01="M01";
        public final static String P01="P01";
        public final static String DM="DM";
        public final static String DS="DS";
        public final static String PAY="PAY";

    }
    public static class Error
    {
        /**
         * Apart from UNKNOWN_RESPONSE, each value is its constant's name with the underscore
         * turned into a hyphen; for example, BIZ_0030 holds "BIZ-0030".
         */
        public final static String UNKNOWN_RESPONSE="unknown-response";

        public final static String BIZ_0030="BIZ-0030";
        public final static String BIZ_0031="BIZ-0031";
        public final static String BIZ_0010="BIZ-0010";
        public final static String BIZ_0011="BIZ-0011";
        public final static String BIZ_0012="BIZ-0012";
        public final static String SVC_1000="SVC-1000";
        public final static String SVC_1001="SVC-1001";
        public final static String SVC_1002="SVC-1002";
        public final static String BIZ_0020="BIZ-0020";

        public final static String BIZ_3103="BIZ-3103";
        public final static String BIZ_3104="BIZ-3104";


        public final static String SVC_9001="SVC-9001";
        public final static String BIZ_9002="BIZ-9002";

        public final static String RDM_4030="RDM-4030";
        public final static String RDM_4031="RDM-4031";
        public final static String RDM_4032="RDM-4032";


        public final static String DAO_5000="DAO-5000";

        public final static String RCV_0000="RCV-0000";
        public final static String RCV_0200="RCV-0200";
        public final static String RCV_0201="RCV-0201";
        public final static String RCV_0202="RCV-0202";
        public final static String RCV_0203="RCV-0203";
        public final static String RCV_0204="RCV-0204";
        public final static String RCV_0205="RCV-0205";
        public final static String RCV_0206="RCV-0206";
        public final static String RCV_0210="RCV-0210";

    }
    /**
     * Mixes key names, two intent action strings, a permission name and two intervals in
     * milliseconds.
     */
    public static class RMMCheck
    {
        public static final String FACTORY_RESET="factoryReset";
        public static final String CSC_ENABLE="cscEnable";
        public static final String BOOT_TIME="bootTime";
        public static final String THIRD_CHECK="3rd";
        public static final String SECOND_CHECK="2rd";
        public static final String THIRD_ACTION="com.samsung.android.rlc.THIRD_CHECK_DEVICE";
        public static final String SECOND_ACTION="com.samsung.android.rlc.SECOND_CHECK_DEVICE";
        public static final String RETRY_TIME="retry_";
        /**
         * Same text as Manifest.permission.RMM_INIT, but written as a separate literal, so
         * changing one leaves the other unchanged.
         */
        public static final String INTENT_PERMISSION="com.samsung.android.permission.RMM_INIT";
        public static final String INTENT_INIT_DVC="com.samsung.android.rmm.initialize";
        /**
         * The product is computed in int and only then widened to long. Three days gives
         * 259,200,000 and seven days gives 604,800,000, both below Integer.MAX_VALUE, but any
         * product above 2,147,483,647 (about 24.8 days) would wrap before widening.
         */
        public static final long ThirdDay=1000*60*60*24*3;
        public static final long SeventhDay=1000*60*60*24*7;

    }
    public static class DBInfo
    {

        /**
         * A plain count of 100. Nothing in this class applies it to any store; the limit takes
         * effect only where code reads this constant.
         */
        public final static int PUSHFILTERDB_DATA_MAX = 100;
    }
}
