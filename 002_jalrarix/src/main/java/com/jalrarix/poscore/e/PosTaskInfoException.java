/*
 * Stores a message and an optional error code in the inherited params, with ERR_Info as the
 * default status. getMessage reads params[0] and getErrorCode reads params[1].
 */
package com.jalrarix.poscore.e;

import com.jalrarix.poscore.IPosCallBack;
import com.jalrarix.poscore.PosTaskException;

public class PosTaskInfoException extends PosTaskException {
	private static final long serialVersionUID = 8868763760619573185L;

	public PosTaskInfoException(String string) {
		super(IPosCallBack.ERR_Info, string);
	}

	public PosTaskInfoException(String string, String errCode) {
		super(IPosCallBack.ERR_Info, string, errCode);
	}

	public PosTaskInfoException(int StatusError, String string) {
		super(StatusError, string);
	}
	
	@Override
	public String getMessage(){
		String r="";
		// A null first param gives an empty message rather than the text "null".
		if (super.params[0]==null)
			r="";
		else
			r=super.params[0].toString();
		return r;
	}
	
	public String getErrorCode(){
		// Falls back to "1000" when no second param was passed or when it is null.
		String r="1000";
		if (super.params.length<2)
			return r;
		else if (super.params[1]==null)
			return r;
		else
			r=super.params[1].toString();
		return r;
	}

}
