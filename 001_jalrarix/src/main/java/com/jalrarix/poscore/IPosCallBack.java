/*
 * Declares event ids and negative error codes used as Cmd types, plus the callbacks that receive
 * events and info text.
 */
package com.jalrarix.poscore;

public interface IPosCallBack {
	/**
	 * Event ids are zero or positive; the ERR_ codes below are negative, which is how IpcProxy
	 * tells an error reply from a result.
	 */
	public final static int EVENT_NULL = 0;
	public final static int EVENT_Task_start =1;
	public final static int EVENT_Task_end = 2;
	public final static int EVENT_CardID_start = 3;
	public final static int EVENT_CardID_end = 4;
	public final static int EVENT_Comm_start = 5;
	public final static int EVENT_Comm_end = 6;
	public final static int EVENT_Info = 7;
	public final static int EVENT_Setting = 8;
	
	public final static int EVENT_DownloadPlugin_start = 100;
	public final static int EVENT_DownloadPlugin_end = 101;
	public final static int EVENT_InstallPlugin_start = 102;
	public final static int EVENT_InstallPlugin_end = 103;
	public final static int EVENT_RunPlugin_start = 104;
	public final static int EVENT_RunPlugin_end = 105;
	
	public final static int EVENT_AutoPrint_start = 106;
	public final static int EVENT_AutoPrint_end = 107;
	
	public final static int EVENT_ShowQR=108;
	public final static int EVENT_Print_NO_Paper=109;

	/**
	 * Cmd.getException maps only some of these to specific exceptions; ERR_NetTimeout, for
	 * example, falls to its default and becomes a plain PosTaskException.
	 */
	public final static int ERR_Unknow = -1;
	public final static int ERR_NotInit = -2;
	public final static int ERR_InTask = -3;
	public final static int ERR_NotInTask = -4;
	public final static int ERR_BridgeERR = -5;
	public final static int ERR_NetTimeout = -6;
	public final static int ERR_RsposeCode = -7;
	public final static int ERR_NotImpl = -8;
	public final static int ERR_Info = -12;

	public void onEvent(int eventID,Object[] par) throws Exception;
	public void onInfo(String s) throws Exception;
}
