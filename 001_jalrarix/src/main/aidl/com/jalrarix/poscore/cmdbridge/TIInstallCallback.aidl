package com.jalrarix.poscore.cmdbridge;

/** Reports the result of a download or install for one business code. */
interface TIInstallCallback {
	void getInstallResult(String bizCode, int result);
}
