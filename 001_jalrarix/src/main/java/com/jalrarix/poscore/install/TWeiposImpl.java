/*
 * Maintains a process-wide connection to a platform service binder and reports its readiness to
 * one OnInitListener. init first looks the service up by name through the hidden ServiceManager
 * using reflection; if that fails, it binds to an older service by intent action and retries with
 * growing delays. State moves between disconnected, connecting and connected, is reset on
 * disconnect or binder death, and checkWeiposService re-runs init on demand. Listener callbacks go
 * through a main-looper Handler, where message 0 carries an error string and message 1 signals
 * success.
 */
package com.jalrarix.poscore.install;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.jalrarix.poscore.cmdbridge.TIWeiposService;

import java.io.File;
import java.lang.reflect.Method;

public class TWeiposImpl implements Handler.Callback {

	private Context mContext;
	private String pkgName;

	private TIWeiposService mIWeiposService;

	private static TWeiposImpl instance = null;

	private OnInitListener mOnFinishedInitListener;

	public static final String ERR_NOT_SUPPORT = "不支持 %s能力！";
	public static final String ERR_NO_SERVICE = "旺UI服务未完成初始化，请稍后重试！";
	private static final String ERR_CONNECT_SERVICE_FAILD = "连接旺UI服务失败，请重启设备后重试，如果还不行则请联系技术支持！";

	public static final String tag = "Weipos_SDK";

	private Handler mHandler = null;

	/// 服务的状态
	static final int STATE_DISCONNECTED = 0;
	static final int STATE_CONNECTTING = 1;
	static final int STATE_CONNECTED = 2;
	/**
	 * The field is volatile so that the main thread and binder threads see each other's updates.
	 * Writes to it happen inside synchronized blocks.
	 */
	private volatile int state = STATE_DISCONNECTED;

	private TWeiposImpl() {
		mHandler = new Handler(Looper.getMainLooper(), this);
	}

	public final static TWeiposImpl as() {
		if (instance == null) {
			instance = new TWeiposImpl();
		}
		return instance;
	}

	private static final String SERVICE_NAME = "WeiposService";

	private static final String OLD_SERVICE_NAME = "cn.weipass.action.bizservice";
	private boolean isOldVersion = false;
	private static final String SERVICE_PACKAGE_NAME = "cn.weipass.service";

	/**
	 * 初始化服务
	 * 
	 * @param context
	 * @param listener
	 */
	public void init(Context context, OnInitListener listener) {
		Log.d(tag, "init:" + context);
		mOnFinishedInitListener = listener;
		if (context == null) {
			sendInitErr("Context 不能为空，请传入正确的参数！");
			return;
		}

		// The application context is kept so that later reconnects from the retry runnable and
		// binderDied can call init again.
		mContext = context.getApplicationContext();

		Log.d(tag, "current state:" + state);

		// A repeated init while connected or connecting returns without calling the listener,
		// although the new listener has already been stored.
		if (state == STATE_CONNECTED) {
			String msg = "旺UI服务已经启动！";
			Log.w(tag, msg);
			return;
		}

		if (state == STATE_CONNECTTING) {
			String msg = "正在连接旺UI服务，请等待！";
			Log.w(tag, msg);
			return;
		}

		pkgName = mContext.getPackageName();

		IBinder binder = getServiceByName(SERVICE_NAME);
		Log.d(tag, "find WUI service:" + binder);
		// isOldVersion is set only here, and startOldService does nothing unless it is true.
		isOldVersion = (binder == null);

		// new android version
		if (binder != null) {
			connectedWeiposService(binder);
		} else { // old android version
			startOldService();
		}
	}

	private synchronized void connectedWeiposService(IBinder binder) {

		Log.d(tag, "connectedWeiposService:" + state);
		// Returning early when already connected avoids linking the death recipient twice and
		// sending a second success message.
		if (state == STATE_CONNECTED)
			return;
		try {
			binder.linkToDeath(mDeathRecipient, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		mIWeiposService = TIWeiposService.Stub.asInterface(binder);

		// set state
		synchronized (this) {
			// The state becomes connected only when a proxy was obtained.
			state = (mIWeiposService != null ? STATE_CONNECTED : STATE_DISCONNECTED);
		}

		// Message 1 makes handleMessage call onInitOk on the main thread.
		mHandler.sendEmptyMessage(1);
	}

	private IBinder getServiceByName(String serviceName) {
		IBinder binder = null;
		try {
			// Any reflection failure leaves binder null, which sends init down the older bind
			// path.
			Class<?> smcls = Class.forName("android.os.ServiceManager");
			Class<?>[] parameterTypes = { String.class };
			Method method = smcls.getMethod("getService", parameterTypes);
			Object ret = method.invoke(null, serviceName);
			binder = (IBinder) ret;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return binder;
	}

	private void startOldService() {
		if (isOldVersion) {
			try {
				// A bind is started only from the disconnected state, so a bind that is still
				// pending is left alone.
				if (state == STATE_DISCONNECTED) {

					Intent it = new Intent(OLD_SERVICE_NAME);
					it.setPackage(SERVICE_PACKAGE_NAME);
					boolean willBind = mContext.bindService(it, mConnection,
							Context.BIND_AUTO_CREATE);
					Log.d(tag, "willBind:" + willBind);
					// When bindService returns false, a delayed retry is scheduled instead of
					// reporting an error straight away.
					if (willBind) {
						synchronized (this) {
							state = STATE_CONNECTTING;
						}
					} else {
						retryConnectService();
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
				sendInitErr(e.getMessage());
			}
		}
	}

	private int retryCount = 0;

	// 重新连接
	private Runnable retryRunnable = new Runnable() {
		@Override
		public void run() {
			// The retry runs init only if no connection was made in the meantime.
			if (state == STATE_DISCONNECTED) {
				init(mContext, mOnFinishedInitListener);
			}
		}
	};

	private static final int MAX_RETRY_COUNT = 5;

	private void retryConnectService() {
		if (retryCount < MAX_RETRY_COUNT) {
			retryCount++;
			// The delay grows as 30000 ms times the count: 30 s, then 60 s, up to 150 s on the
			// fifth try. After that, the connect-failure message is sent instead.
			mHandler.postDelayed(retryRunnable, 30000 * retryCount);
		} else {
			sendInitErr(ERR_CONNECT_SERVICE_FAILD);
		}
	}

	void sendInitErr(String msg) {
		// The error travels as message 0 with the text in obj. It is dropped if no listener is set
		// when the message is handled.
		mHandler.sendMessage(mHandler.obtainMessage(0, msg));
	}

	/**
	 * After onDestroy the listener is cleared, so later errors and success messages are not
	 * delivered until a listener is set again.
	 */
	private void innerDestroy() {
		mIWeiposService = null;
		if (mOnFinishedInitListener != null) {
			mOnFinishedInitListener.onDestroy();
		}
		mOnFinishedInitListener = null;
		synchronized (this) {
			state = STATE_DISCONNECTED;
		}
	}

	public TIWeiposService getWeiposService() {
		return mIWeiposService;
	}

	public boolean isInit() {
		// Being initialised requires a proxy whose binder is alive and answers a ping, not just a
		// stored reference.
		if (mIWeiposService == null || mIWeiposService.asBinder() == null)
			return false;
		if (mIWeiposService.asBinder().isBinderAlive()
				&& mIWeiposService.asBinder().pingBinder()) {
			return true;
		}
		return false;
	}

	public boolean checkWeiposService() {
		if (!isInit()) {
			// While a bind is pending, the method returns false without starting another init.
			if (state == STATE_CONNECTTING) {
				Log.d(tag, "SDK CONNECTTING");
				return false;
			}
			synchronized (this) {
				state = STATE_DISCONNECTED;
			}
			// The name lookup finishes synchronously, so isInit can turn true straight away. The
			// intent bind only connects later, so on that path the result is false and the
			// no-service error is sent.
			init(mContext, mOnFinishedInitListener);
			boolean result = isInit();
			if (!result) {
				Log.e(tag, "can not found wui service!");
				sendInitErr(ERR_NO_SERVICE);
			}
			return result;
		}
		return true;
	}

	/**
	 * @return 返回APK包名
	 */
	public String getPkgName() {
		return pkgName;
	}

	public int getWeiposStatus(int statekey) {
		int resultState = 0;
		return resultState;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Messages that arrive while no listener is set are discarded.
		if (mOnFinishedInitListener != null) {
			switch (msg.what) {
			case 0:
				mOnFinishedInitListener.onError((String) msg.obj);
				break;
			case 1:
				mOnFinishedInitListener.onInitOk();
				break;
			}
		}
		return false;
	}

	public void setOnInitListener(OnInitListener listener) {
		mOnFinishedInitListener = listener;
	}

	public static interface OnInitListener {
		/**
		 * 当初始化成功时会触发此回调
		 */
		void onInitOk();

		/**
		 * 当初始化发生错误时会触发此回调
		 * 
		 * @param msg
		 *            接收错误信息
		 */
		void onError(String msg);

		/**
		 * 当服务销毁时会触发此回调，此时SDK已经处于不可用状态
		 */
		void onDestroy();
	}

	private static String wpos3 = "WPOS-3";
	private static String SystemProperty_Product_Name = "ro.product.name";

	/**
	 * 判断是否是POS2或POS3设备，如果是返回true，否则false
	 * 
	 * @return 如果是返回true，否则false
	 */
	public final static boolean IsWeiposDevice() {
		return isPos2() || isPos3();
	}

	private static Method systemProperties_get = null;

	@SuppressWarnings("rawtypes")
	private static final String getAndroidOsSystemProperties(String key) {
		try {
			// The reflected Method is cached after the first lookup. Any failure returns null, so
			// isPos3 gives false.
			if (systemProperties_get == null) {
				Class SystemProperties = Class
						.forName("android.os.SystemProperties");
				systemProperties_get = SystemProperties.getMethod("get",
						new Class[] { String.class });
			}
			return (String) systemProperties_get.invoke(null, new Object[] { key });
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public final static boolean isPos2() {
		// Both device files must exist for this to return true.
		File f = new File("/dev/ttyS3");
		File mcu = new File("/dev/isp_mcu");
		if (f.exists() && mcu.exists())
			return true;
		return false;
	}

	public final static boolean isPos3() {
		// equals is called on the constant, so a null property value simply gives false.
		return wpos3.equals(getAndroidOsSystemProperties(SystemProperty_Product_Name));
	}

	/**
	 * 发送通知消息到状态栏
	 * 
	 * @param id
	 *            通知id，通过此id可以对消息进行更新和取消
	 * @param notification
	 *            通知内容
	 */
	public void notify(int id, Notification notification) {
		// A null notification is reported through the listener's onError instead of being thrown.
		if (notification == null) {
			sendInitErr("通知不能为null！");
			return;
		}
		if (checkWeiposService()) {
			try {
				mIWeiposService.notify(id, notification);
			} catch (RemoteException e) {
				e.printStackTrace();
				sendInitErr(e.getMessage());
			}
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(tag, "onServiceConnected:" + service);
			connectedWeiposService(service);
		}

		public void onServiceDisconnected(ComponentName name) {
			// This is called when the service is shutdown or disconnected
			Log.d(tag, "onServiceDisconnected:" + name);
			// A disconnect only resets the state and does not reconnect, unlike binderDied below.
			innerDestroy();
		}
	};

	private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
		@Override
		public void binderDied() {
			Log.e(tag, "binderDied!restart bind Service!");
			innerDestroy();
			// The stored context is reused to reconnect. init repeats the name lookup and falls
			// back to the intent bind.
			init(mContext, mOnFinishedInitListener);
		}
	};

	private static final String WINDOW_SERVICE_NAME = "JalrarixWindowService";
	private static final String formatCanNotFoundSubService = "can not found %s Service!";

	void logCanNotFoundSubService(String classname) {
		Log.e(tag, String.format(formatCanNotFoundSubService, classname));
	}
}
