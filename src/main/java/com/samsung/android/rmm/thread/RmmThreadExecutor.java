/*
 * Hands out one lazily created single-thread ExecutorService shared by all receivers, so queued
 * tasks run one at a time in submission order.
 */
package com.samsung.android.rmm.thread;

import com.samsung.android.rlc.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RmmThreadExecutor {
	
	private static final String TAG = RmmThreadExecutor.class.getName();
	
	static RmmThreadExecutor rmmThreadExecutor;
	static ExecutorService threadService;
	
	public static ExecutorService getExecutor(){
		
		// One executor for every caller, so its single thread is made once and reused.
		if (threadService == null) {
			threadService = Executors.newSingleThreadExecutor();
		}
		
		return threadService;
	}
	
	/**
	 * Relies on getExecutor having set threadService; rejections and other exceptions are only
	 * logged.
	 */
	public void execute(Runnable runnable){
		try{
			threadService.execute(runnable);	
		}catch(Exception e){
			Log.d(TAG, "Exception : " + e.toString());
		}
	}
}
