/*
 * IOException subtype that carries only a message, so any caller that catches IOException also
 * catches it.
 */
package com.jalrarix.poscore;

import java.io.IOException;

/**
 * The service could not be reached or answered in a wrong format.
 */
public class PosCommException extends IOException {
	private static final long serialVersionUID = 1L;

	public PosCommException(String message) {
		super(message);
	}
}
