/*
 * Downloads and installs a package by its code through an install manager and blocks the caller
 * until an outcome arrives or a timeout passes. Waiter hands one result from a callback thread to
 * the waiting thread; initWeipos uses it to wait briefly for SDK initialisation, and
 * downLoadAndInstall_wait uses it for the install callback.
 */
package com.jalrarix.poscore.cmdbridge;

import android.content.Context;
import android.util.Log;

import com.jalrarix.poscore.install.TInstallManagerImp;
import com.jalrarix.poscore.install.TWeiposImpl;

import java.util.ArrayList;
import java.util.List;

public class DownloadUtil {
	private static final String TAG = "DownloadUtil";

	/**
	 * end() stores the result and wakes waiters; getResult polls every 200 ms until a result is
	 * set or the deadline passes, then returns the stored value, which stays null if none arrived.
	 * An interrupt also ends the wait early.
	 */
	public static class Waiter<T> {
		private volatile T result;
		private volatile boolean isSet;

		synchronized public void end(T res) {
			this.result = res;
			isSet = true;
			notifyAll();
		}

		public T getResult() {
			// 1999999999 ms is about 23 days, so this waits with no practical limit.
			return getResult(1999999999);
		}

		synchronized public T getResult(int milliseconds) {
			long t = System.currentTimeMillis() + milliseconds;
			while (System.currentTimeMillis() < t) {
				if (isSet) {
					return result;
				}
				try {
					this.wait(200);
				} catch (InterruptedException e) {
					break;
				}
			}
			return result;
		}
	}

	private static void initWeipos(Context context) {
		final Waiter<Boolean> waiter = new Waiter<Boolean>();

		TWeiposImpl.as().init(context, new TWeiposImpl.OnInitListener() {
			@Override
			public void onInitOk() {
				System.out.println("sdk init ok");
				waiter.end(true);
			}

			@Override
			public void onDestroy() {
			}

			@Override
			public void onError(String exception) {
				System.out.println("sdk init err:" + exception);
				waiter.end(false);
			}
		});
		// The init outcome is not used; the download proceeds after waiting up to about 300 ms
		// whether or not the SDK reported success.
		waiter.getResult(300);
	}

	public static boolean downLoadAndInstall_wait(Context context, String code) {
		System.out.println("do downLoadAndInstall_wait :" + code);
		initWeipos(context);
        List<String> bizCodeList = new ArrayList<String>();
        bizCodeList.add(code);
        TInstallManagerImp installManager = new TInstallManagerImp();
        final Waiter<Integer> waiter=new Waiter<Integer>();
        installManager.setInstallCallback(new TInstallManagerImp.InstallCallback() {
            @Override
            public void getInstallResult(String code, int resultType) {
                System.out.println("String>>" + resultType);
                switch (resultType) {
                // Type 0 only logs and leaves the wait open, so the later install result decides
                // the outcome; types 1, 2 and 4 end the wait, and any other value is ignored.
                case 0:
                    Log.i(TAG, "downlaod ok:" + code);
                    break;
                case 1:
                    Log.i(TAG, "downlaod err:" + code);
                    waiter.end(resultType);
                    break;
                case 2:
                    Log.i(TAG, "not need downlaod:" + code);
                    waiter.end(resultType);
                    break;
                case 4:
                    Log.i(TAG, "install ok:" + code);
                    waiter.end(resultType);
                    break;
                default:
                    break;
                };
            }
        });
        installManager.downloadPackage(bizCodeList);
        // Waits up to 40 seconds; only types 2 and 4 count as success, so a download error (type
        // 1) gives false.
        Integer res=waiter.getResult(40000);
        // no result within the timeout
        if(res==null){
        	return false;
        }
        if(res==2 || res==4){
        	return true;
        }else{
        	return false;
        }
	}
}
