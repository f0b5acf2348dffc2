/*
 * Checked exception type for failures of payment device operations, declaring no fields or
 * constructors of its own.
 */
package com.jalrarix.pay;

/**
 * A failure of a payment device operation (IPos).
 */
public class PayException extends Exception {
	private static final long serialVersionUID = 1L;
}
