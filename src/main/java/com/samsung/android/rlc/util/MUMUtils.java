/*
 * Tells whether the app runs as user 0 and whether the foreground user is user 0, and can switch
 * the device back to user 0. changeMUMToOwner calls isGuestUser first and requests the switch
 * through reflection only when the foreground user is some other user. Its failures are logged and
 * then ignored.
 */
package com.samsung.android.rlc.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.UserHandle;

public class MUMUtils
{
    public static final int USER_OWNER = 0; // Default USER id
    /**
     * Passed to this package's Log, so entries appear under
     * "RLCCLIENTTRACE_LOG_PCWCLIENTTRACE_MUMUtils".
     */
    private static final String TAG = "PCWCLIENTTRACE_MUMUtils";

    public static boolean isOwner(Context context)
    {
        // myUserId is the user this process runs as, whereas isGuestUser asks for the user
        // currently in the foreground.
        Log.d(TAG, "MUM IsOwner : " + (UserHandle.myUserId() == USER_OWNER));
        return (UserHandle.myUserId() == USER_OWNER);
    }

    public static void changeMUMToOwner(Context context)
    {
        try
        {
            if (isGuestUser(context))
            {
                Log.d(TAG, "MUM changeMUMToOwner to Owner from Guest mode.");
                // The switch is requested through reflection on ActivityManagerNative; any
                // failure, such as a missing class or method, lands in the catch.
                Class<?> amn = Class.forName("android.app.ActivityManagerNative");
                Object am = amn.getMethod("getDefault").invoke(null);
                am.getClass().getMethod("switchUser", int.class).invoke(am, USER_OWNER);
            }
        }
        catch (Exception e)
        {
            Log.d(TAG, "MUM Exception changeMUMToOwner : " + e.toString());
        }
    }

    public static boolean isGuestUser(Context context)
    {
        try
        {
            int CurrentUserID = ActivityManager.getCurrentUser();
            Log.d(TAG, "MUM Current User ID : " + CurrentUserID);
            Log.d(TAG, "MUM isGuestUser : " + (CurrentUserID != USER_OWNER));
            return (CurrentUserID != USER_OWNER);
        }
        catch (Exception e)
        {
            Log.d(TAG, "MUM Exception changeMUMToOwner : " + e.toString());
        }

        // Reaching here after an exception returns true, so a failed lookup counts as a user other
        // than 0 and changeMUMToOwner still tries to switch.
        return true;
    }
}
