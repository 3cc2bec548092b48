/*
 * Reads device identity and environment from telephony, system properties and connectivity
 * services, and turns identifiers into prefixed or hashed strings. getDeviceID and
 * getDualSIMDeviceID both obtain the raw ID through getTelephonyManagerWithException and
 * getIMEIorMEID, where Checksum may append a check digit, and then fall back to serial-number
 * properties when no usable ID exists. getData and libToHexString format two bytes of a byte array
 * as trimmed hex. The remaining methods check network reachability and the sales code, and compare
 * the stored client version with the current one through RLCUtil.
 */
package com.samsung.android.rlc.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SemSystemProperties;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;

public class DeviceUtil
{
    private final static String TAG = DeviceUtil.class.getName();
    private static final String UTF = "UTF-8";
    private static final String TWID = "TWID:";
    private static final String IMEI = "IMEI:";
    private static final String MEID = "MEID:";

    /**
     * Returns null for null input and also when hashing fails, because the catch only prints.
     */
    public static String getHashString(String Str)
    {
        String result = null;
        try
        {
            if (Str == null)
            {
                return null;
            }

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(Str.getBytes(UTF));
            byte[] hash = md.digest();
            // A SHA-256 digest is 32 bytes and Base64 makes it 44 characters; DEFAULT appends a
            // newline, which is removed so the hash can be compared or embedded as is.
            result = new String(Base64.encode(hash, Base64.DEFAULT), UTF).replace("\n", "");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns one ID per phone slot, hashed when bSHA is true, or null when any step throws.
     */
    public static String[] getDualSIMDeviceID(Context context, boolean bSHA )
    {
        String[] devID = null;

        try
        {
            TelephonyManager tManager = getTelephonyManagerWithException(context);
            int phoneCount = tManager.getPhoneCount();

            RLCUtil rlcUtil = RLCUtil.getInstance(context);

            // IDs that RLCUtil returns take priority over live telephony values, and when hashing
            // is requested they are replaced in place in the array it returned.
            String[] imeis = rlcUtil.getIMEI(phoneCount);
            if(imeis != null)
            {
                Log.i(TAG, "There are imeis in rmm area");

                if(bSHA)
                {
                    for(int i = 0; i < imeis.length; i++)
                    {
                        imeis[i] = getHashString(imeis[i]);
                    }
                }

                return imeis;
            }

            // A phone count above one reads each slot by index; zero means no telephony, so a
            // serial number is used; the final branch covers a count of one (and any negative
            // count) with the single unprefixed ID.
            if(phoneCount > 1)
            {
                devID = new String[phoneCount];
                for (int i = 0; i < phoneCount; i ++)
                {
                    if(bSHA)
                    {
                        devID[i] = getHashString(tManager.getDeviceId(i));
                    }
                    else
                    {
                        devID[i] = tManager.getDeviceId(i);
                    }
                }
            }
            else if(phoneCount == 0)
            {
                String serial = SemSystemProperties.get("ril.serialnumber");
                String serialNumber = "";
                // ril.serialnumber is used unless it is empty or the all-zero 11-character value,
                // in which case ro.serialno is read instead.
                if( !TextUtils.isEmpty(serial) && !"00000000000".equals(serial))
                {
                    serialNumber = SemSystemProperties.get("ril.serialnumber");
                }
                else
                {
                    serialNumber = SemSystemProperties.get("ro.serialno");
                }
                Log.i(TAG, "WIFI only device : " + serialNumber);
                devID = new String[1];
                if(bSHA)
                {
                    // A serial shorter than ten characters makes substring throw, and the catch
                    // then returns null for the whole call.
                    devID[0] = getHashString(serialNumber.substring(0, 10));
                }
                else
                {
                    devID[0] = serialNumber.substring(0, 10);
                }
            }
            else
            {
                devID = new String[1];
                if(bSHA)
                {
                    devID[0] = getHashString(getDeviceIDWithoutPrefix(context));
                }
                else
                {
                    devID[0] = getDeviceIDWithoutPrefix(context);
                }

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

        return devID;
    }

    /**
     * Same lookup as getDeviceID but without a type prefix; a failed lookup or the 15-zero
     * placeholder is replaced by ro.serialno, or "unknown" when that is unset.
     */
    private static String getDeviceIDWithoutPrefix(Context context)
    {
        String devID = null;

        try
        {
            devID = DeviceUtil.getDeviceIdWithException(context);
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }

        if (devID == null || devID.equals("000000000000000"))
        {
            devID = SemSystemProperties.get("ro.serialno", "unknown");
        }

        return devID;
    }

    /**
     * Returns the device ID with a type prefix chosen by its length, or "TWID:" plus the serial
     * when no ID is available.
     */
    public static String getDeviceID(Context context)
    {
        int devType = -1;
        String devID = null;

        // The manager is fetched outside the try, so a failure there propagates, while a failed ID
        // lookup only leaves devID null.
        TelephonyManager manager = getTelephonyManagerWithException(context);
        devType = manager.getPhoneType();

        try
        {
            devID = DeviceUtil.getDeviceIdWithException(context);
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }

        // On devices without a phone radio the 15-zero placeholder also counts as no ID; in the
        // other branch only null does.
        if (devType == TelephonyManager.PHONE_TYPE_NONE)     //WIFI
        {
            //WIFI ONLY case..
            //getDeviceId is null or [000000000000000] and change devID to serialNo.
            if (devID == null || devID.equals("000000000000000"))
            {
                devID = SemSystemProperties.get("ro.serialno", "unknown");
                devID = "TWID:" + devID;
            }
            else
            {
                // A numeric 14-digit ID has already been extended to 15 by Checksum and gets
                // "IMEI:", so "MEID:" is reached only by 14-character IDs that start with a
                // letter.
                if (devID.length() == 14)
                {
                    devID = "MEID:" + devID;
                }
                else if (devID.length() == 15)
                {
                    devID = "IMEI:" + devID;
                }
                else
                {
                    devID = "NONE:" + devID;
                }

            }
        }
        else
        {
            // A failed lookup falls back to the serial number, as getDeviceIDWithoutPrefix does.
            if (devID == null)
            {
                devID = TWID + SemSystemProperties.get("ro.serialno", "unknown");
            }
            else if (devID.length() == 14)
            {
                devID = "MEID:" + devID;
            }
            else if (devID.length() == 15)
            {
                devID = "IMEI:" + devID;
            }
            else
            {
                devID = "NONE:" + devID;
            }
        }

        return devID;
    }

    /**
     * Get SalesCode of the product. SalesCode of the product is written in the firmware of it.
     * @return SalesCode salescode of the Mobile phone. (Not Operator Name(MNO) of the sim card.)
     *
     */
    public static String getSalesCodeRegion()
    {
        String salesCode = SemSystemProperties.get("ro.csc.sales_code");
        Log.i(TAG, "getSalesCodeRegion :"+salesCode);
        return salesCode;
    }


    /**
     * A non-empty debug property rlc.sales overrides the firmware sales code; the method is true
     * only for the four codes listed.
     */
    public static boolean getCISSalesCode(Context context)
    {
        String salesCode  = PushUtil.getRlcDebugProp(context, "rlc.sales");
        if(TextUtils.isEmpty(salesCode))
        {
            salesCode = getSalesCodeRegion();
        }
        if ( "SER".equals(salesCode) || "SKZ".equals(salesCode) || "CAC".equals(salesCode) || "SEK".equals(salesCode) )
        {
            return true;
        }

        return false;
    }

    /**
     * Wi-Fi is checked before mobile data; the result is true if either is available and connected
     * or connecting.
     */
    public static boolean isNetworkAvailable(Context context)
    {
        boolean bAvailable = false;
        if (isNetworkAvailable(context, ConnectivityManager.TYPE_WIFI))
        {
            bAvailable = true;
            Log.d(TAG, "Wifi is available");
        }
        else if (isNetworkAvailable(context, ConnectivityManager.TYPE_MOBILE))
        {
            bAvailable = true;
            Log.d(TAG, "3G is available");
        }
        else
            Log.w(TAG, "Network access is not available");

        return bAvailable;
    }

    private static boolean isNetworkAvailable(Context context, int connectionType)
    {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        try
        {
            if (cm == null)
            {
                Log.e(TAG, "Network access is not available.");
                return false;
            }
            NetworkInfo netInfo = cm.getNetworkInfo(connectionType);
            if (netInfo != null)
            {
                // A network that is not available is reported false even if it claims a connection
                // in progress.
                return (netInfo.isAvailable()) ? netInfo.isConnectedOrConnecting() : false;
            }
            else
                return false;
        }
        catch (Exception e)
        {
            Log.e(TAG, "Network access is not available: " + e.getMessage());
            return false;
        }
    }

    /**
     * Checks only the currently active network, whatever its type, with the same availability and
     * connection rules.
     */
    public static boolean isNetworkAvailableVer(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        try
        {
            if (cm == null)
            {
                Log.e(TAG, "Network access is not available.");
                return false;
            }
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null)
            {
                return (netInfo.isAvailable()) ? netInfo.isConnectedOrConnecting() : false;
            }
            else
                return false;
        }
        catch (Exception e)
        {
            Log.e(TAG, "Network access is not available: " + e.getMessage());
            return false;
        }
    }

    /**
     * Drops the first 16 bytes and hex-formats the rest, so the printed bytes are input[21] and
     * input[22]; input shorter than 23 bytes throws.
     */
    public static String getData(byte[] input)
    {
        // Skip the first 16 bytes
        byte[] serial = new byte[input.length-16];
        for(int i=0;i<input.length-16;i++)
            serial[i] = input[i+16];

        byte[] serial2 = new byte[serial.length];
        for(int i=0;i<serial.length;i++)
            serial2[i] = serial[i];

        return ((serial2 != null) ? libToHexString(serial2) : "");
    }

    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9','A', 'B', 'C', 'D', 'E', 'F' };
    public static String libToHexString(byte[] barray)
    {
        int j = 0;
        char[] buf2 = new char[4];

        // Hex of bytes 5 and 6, leading zeros stripped
        for (int i = 5; i < 7; ++i)
        {
            byte byte0 = barray[i];
            // Java sign-extends the byte before the shift, so the mask keeps only the high nibble:
            // byte -1 (0xFF) gives index 15, 'F'.
            buf2[j++] = HEX_DIGITS[byte0 >>> 4 & 0x0F];
            buf2[j++] = HEX_DIGITS[byte0 & 0x0F];
        }

        int zerocnt =0;
        for(int k =0; k<buf2.length;k++)
        {
            // Leading '0' characters are counted until the first higher digit, e.g. bytes 0x01,
            // 0x2A give "012A" and return "12A"; four zeros return "0".
            if(buf2[k] > (char)0x30)
                break;
            else
                ++zerocnt;
        }

        if(zerocnt == buf2.length)
        {
            return new String("0");
        }
        else
        {
            return String.valueOf(buf2, zerocnt, buf2.length - zerocnt);
        }
    }

    /**
     * Input that starts with a letter is returned unchanged, other 14-character input gets one
     * check digit appended, and any other length passes through; an empty string throws at
     * charAt(0).
     */
    public static String Checksum(String data )
    {
        int sum = 0;
        int check =0;
        int U16temp =0;

        if(data.charAt(0) >= 'A')
        {
            return data;
        }

        // Append a Luhn check digit to a 14-digit number
        if(data.length() == 14)
        {
            // Digits at even indexes are added as they are, and digits at odd indexes are doubled,
            // with a doubled value of 10 or more contributing its digit sum (1 plus its last
            // digit).
            for(int i =0;i<14;i++)
            {
                if(i%2 ==0)
                {
                    check = data.charAt(i)-'0';
                    sum +=check;
                }
                else
                {
                    check = data.charAt(i)-'0';
                    U16temp = check*2 ;
                    if( U16temp < 10)
                    {
                        sum = sum + (U16temp);
                    }
                    else
                    {
                        sum = sum + 1 + ((U16temp)%10);
                    }

                }
            }

            // Worked example: "49015420323751" gives 22 from the even indexes and 30 from the
            // doubled odd ones, 52 in all, so 10 - 2 = 8 is appended, giving "490154203237518".
            if(sum%10 ==0)
            {
                data = data+0;
            }
            else
            {
                data = data+(10-sum%10);
            }
        }

        return data;
    }


    /**
     * Returns the raw telephony ID, unchanged when it starts with a letter, otherwise passed
     * through Checksum; a null ID stays null.
     */
    public static String getIMEIorMEID(Context context) throws Exception
    {
        String deviceId = null;
        TelephonyManager manager = getTelephonyManagerWithException(context);
        deviceId = manager.getDeviceId();

        if( (deviceId!=null) && (deviceId.charAt(0) >= 'A'))
        {
            return deviceId;
        }

        if( deviceId!=null)
        {
            deviceId = Checksum(deviceId);
        }

        return deviceId;
    }

    public static String getDeviceIdWithException(Context context) throws Exception
    {
        return getIMEIorMEID(context);
    }


    //TelephonyManager.getFirst()
    public static TelephonyManager getTelephonyManagerWithException(Context context)
    {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (isGetFirstExceptedModel())
        {
            try
            {
                tm = (TelephonyManager) TelephonyManager.class.getMethod("getFirst").invoke(tm);
            }
            catch (IllegalArgumentException e1)
            {
                e1.printStackTrace();
            }
            catch (IllegalAccessException e1)
            {
                e1.printStackTrace();
            }
            catch (InvocationTargetException e1)
            {
                e1.printStackTrace();
            }
            catch (NoSuchMethodException e1)
            {
                e1.printStackTrace();
            }
        }

        // If getFirst returned null, the system service is fetched again so callers do not get
        // null from this step.
        return (tm == null) ? (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE) : tm;
    }


    public static boolean isGetFirstExceptedModel()
    {
        // True only below KitKat and only for the four model names listed; every other device
        // returns false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            String modelName = Build.MODEL;

            String arr[] = {"GT-N7102", "GT-I9502", "SM-N9002", "SM-G9052"};

            for (String arrModelName : arr)
            {
                if (arrModelName.equals(modelName))
                {
                    Log.i(TAG, "Get First Model is true");
                    return true;
                }
            }

            return false;
        }

        return false;
    }

    /**
     *
     * check whether the stored package version differs from the current one
     * @param context
     * @return boolean  true : stored version differs, false : same version or none stored
     */
    public static boolean versionChanged(Context context)
    {
        boolean bChanged = false;
        RLCUtil rlcutil = RLCUtil.getInstance(context);
        String currVer = rlcutil.getStringInSecure(RLCUtil.PKG_VER);
        // When no version has been stored, the method returns false, so a first run is not
        // reported as a version change.
        if ( null != currVer )
        {
            if (!currVer.equals(PushUtil.getRLCClientVersionName(context)))
            {
                Log.i(TAG, "Package version changed");
                bChanged = true;
            }
        }

        return bChanged;
    }
}
