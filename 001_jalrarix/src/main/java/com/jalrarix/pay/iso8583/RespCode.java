/*
 * Immutable pair of a host response code and its text, set once in the constructor and only read
 * back through the getters.
 */
package com.jalrarix.pay.iso8583;

/**
 * A host response code (ISO 8583 field 39) with its text.
 */
public class RespCode {
	private final String code;
	private final String errInfo;

	public RespCode(String code, String errInfo) {
		this.code = code;
		this.errInfo = errInfo;
	}

	public String getCode() {
		return code;
	}

	public String getErrInfo() {
		return errInfo;
	}
}
