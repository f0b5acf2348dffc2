package com.jalrarix.poscore.cmdbridge;

import android.app.Notification;

/** The device platform service that TWeiposImpl connects to. */
interface TIWeiposService {
	IBinder getService(String name);

	void notify(int id, in Notification notification);
}
