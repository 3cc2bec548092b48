package com.samsung.android.service.RemoteLockControl;

/**
 * Stand-in for the exception of the phone's secure-area remote lock service: thrown when the
 * service cannot be reached or cannot do what was asked.
 */
public class RemoteLockControlException extends Exception {

    public RemoteLockControlException(String message) {
        super(message);
    }
}
