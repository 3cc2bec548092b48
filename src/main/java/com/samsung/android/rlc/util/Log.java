/*
 * Routes the tagged log calls used across these utilities to android.util.Log. Each call goes
 * through log(), which checks the on/off flag and prefixes the tag. Priorities that match none of
 * the cases are logged at info level.
 */
package com.samsung.android.rlc.util;

public class Log
{
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;
    /**
     * When false, log() writes nothing at any priority.
     */
    private static boolean DEFAULT_LOGON = true;
    private static int DEFAULT_LOGLEVEL = DEBUG;
    private static final String TAG = "RLCCLIENTTRACE_LOG";

    /**
     * Runs once when the class is first loaded and records both settings under the bare tag.
     */
    static
    {
        android.util.Log.i(TAG, "DEFAULT_LOGON : " + DEFAULT_LOGON);
        android.util.Log.i(TAG, "DEFAULT_LOGLEVEL : " + DEFAULT_LOGLEVEL);
    }

    public static void log(String tag, String msg, int priority)
    {
        if (DEFAULT_LOGON)
        {
            switch (priority)
            {
                case VERBOSE:
                    // The output tag joins both parts, e.g. Log.d("AESCrypto", msg) logs under
                    // "RLCCLIENTTRACE_LOG_AESCrypto".
                    android.util.Log.v(TAG + "_" + tag, msg);
                    break;
                case DEBUG:
                    android.util.Log.d(TAG + "_" + tag, msg);
                    break;
                case INFO:
                    android.util.Log.i(TAG + "_" + tag, msg);
                    break;
                case WARN:
                    android.util.Log.w(TAG + "_" + tag, msg);
                    break;
                case ERROR:
                    android.util.Log.e(TAG + "_" + tag, msg);
                    break;
                // ASSERT and any unknown priority value are written at info level.
                default:
                    android.util.Log.i(TAG + "_" + tag, msg);
                    break;
            }
        }
    }

    public static void v(String tag, String msg)
    {
        log(tag, msg, VERBOSE);
    }

    public static void d(String tag, String msg)
    {
        log(tag, msg, DEBUG);
    }

    public static void i(String tag, String msg)
    {
        log(tag, msg, INFO);
    }

    public static void w(String tag, String msg)
    {
        log(tag, msg, WARN);
    }

    public static void e(String tag, String msg)
    {
        log(tag, msg, ERROR);
    }

}
