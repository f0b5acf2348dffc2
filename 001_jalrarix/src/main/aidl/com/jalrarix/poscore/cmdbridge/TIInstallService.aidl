package com.jalrarix.poscore.cmdbridge;

import com.jalrarix.poscore.cmdbridge.TIInstallCallback;

/** The platform's "service_install", used by TInstallManagerImp. */
interface TIInstallService {
	void setInstallCallback(TIInstallCallback callback);

	void downloadPackage(in List<String> bizCodes);

	void onlydownloadPackage(in List<String> bizCodes);

	void installPackage(String pkgName);

	void uninstallPackage(String pkgName);
}
