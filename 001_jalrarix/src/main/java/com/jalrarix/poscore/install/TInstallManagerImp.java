/*
 * Forwards download, install and uninstall requests for business packages to a remote install
 * service, which it gets by name from the service held by the shared TWeiposImpl. It hands each
 * install result back to a single registered InstallCallback on the main thread. Each request
 * first calls checkSelf, which rebinds when the cached proxy is missing or its binder is dead.
 * Results arrive on a binder thread in IInstallCallbackImp, are packed into a Message and are
 * delivered through handleMessage.
 */
package com.jalrarix.poscore.install;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.jalrarix.poscore.cmdbridge.TIInstallCallback;
import com.jalrarix.poscore.cmdbridge.TIInstallService;
import com.jalrarix.poscore.cmdbridge.TIWeiposService;

import java.util.List;

/**
 * 响应业务下载安装实现类
 * 
 */
public final class TInstallManagerImp implements Handler.Callback {

	public static final String TAG = "InstallManagerImpl";
	static final String SERVICE_NAME = "service_install";

	private TWeiposImpl parent;
	private TIInstallService mInstallService;
	private Handler mHandler = null;
	private InstallCallback mInstallCallback;

	public TInstallManagerImp() {
		parent = TWeiposImpl.as();
		Log.i(TAG, "create InstallManagerImpl");
		// When the parent service is not usable, init is skipped and mInstallService stays null,
		// so the next checkSelf tries again.
		if (parent.checkWeiposService()) {
			init();
		}
	}

	private void init() {
		Log.i(TAG, "init InstallManagerImp");
		IBinder binder = null;
		TIWeiposService mIWeiposService = parent.getWeiposService();
		try {
			binder = mIWeiposService.getService(SERVICE_NAME);
			Log.i(TAG, "binder:" + binder);
			if (binder != null) {
				mHandler = null;
				// The Handler uses the main looper, so handleMessage, and with it the
				// InstallCallback, runs on the main thread and not on the binder thread that
				// delivers results.
				mHandler = new Handler(Looper.getMainLooper(), this);
				mInstallService = TIInstallService.Stub.asInterface(binder);
				// mInstallCallbackImp is a field initializer, and those run before the constructor
				// body, so it is already set when init is called from the constructor.
				mInstallService.setInstallCallback(mInstallCallbackImp);
			} else {
				// A null binder means the platform service does not offer this capability. The
				// error goes to the parent's init listener.
				parent.sendInitErr(String.format(TWeiposImpl.ERR_NOT_SUPPORT,
						"InstallManager"));
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			parent.sendInitErr(e.getMessage());
		}
	}

	private void checkSelf() {
		if (!parent.checkWeiposService()) {
			return;
		}

		if (mInstallService != null) {
			IBinder binder = mInstallService.asBinder();
			// The cached proxy is reused only if its binder is both alive and answers a ping.
			// Otherwise it is dropped and init runs again.
			if (binder.isBinderAlive() && binder.pingBinder()) {
				return;
			}
		}
		mInstallService = null;
		init();
		if (mInstallService == null) {
			parent.logCanNotFoundSubService(getClass().getName());
		}
	}

	/**
	 * 下载并安装业务包
	 * 
	 * @param bizCode
	 * @return
	 */
	public boolean downloadPackage(List<String> bizCode) {
		checkSelf();
		// A true result only means the remote call returned without a RemoteException. A null
		// service or a remote failure gives false.
		if (mInstallService != null) {
			try {
				mInstallService.downloadPackage(bizCode);
				return true;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	/**
	 * 只下载业务包
	 * 
	 * @param bizCode
	 * @return
	 */
	public boolean onlydownloadPackage(List<String> bizCode) {
		checkSelf();
		if (mInstallService != null) {
			try {
				mInstallService.onlydownloadPackage(bizCode);
				return true;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	/**
	 * 安装业务包
	 * 
	 * @param pkgName
	 * @return
	 */
	public boolean installPackage(String pkgName) {
		checkSelf();
		if (mInstallService != null) {
			try {
				mInstallService.installPackage(pkgName);
				return true;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	
	/**
	 * 卸载业务包
	 * 
	 * @param pkgName
	 * @return
	 */
	public boolean unInstallPackage(String pkgName) {
		checkSelf();
		if (mInstallService != null) {
			try {
				mInstallService.uninstallPackage(pkgName);
				return true;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	class IInstallCallbackImp extends TIInstallCallback.Stub {

		// call in the binder pool
		@Override
		public void getInstallResult(String bizCode, int result)
				throws RemoteException {
			// When init never obtained a binder, mHandler is null and the result is dropped.
			if (mHandler != null) {
				// The message uses what 0, arg1 for the result code and obj for the bizCode;
				// handleMessage unpacks the same fields.
				Message msg = mHandler.obtainMessage(0);
				msg.arg1 = result;
				msg.obj = bizCode;
				mHandler.sendMessage(msg);
			}
		}

	}

	private IInstallCallbackImp mInstallCallbackImp = new IInstallCallbackImp();

	public interface InstallCallback {
		public void getInstallResult(String bizCode, int result);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// With no callback set, the result is discarded. Setting a callback later does not replay
		// earlier results.
		if (mInstallCallback != null) {
			mInstallCallback.getInstallResult((String) msg.obj, msg.arg1);
		}
		return false;
	}

	public void setInstallCallback(InstallCallback callback) {
		this.mInstallCallback = callback;
	}

	public void destory() {
	}

}
