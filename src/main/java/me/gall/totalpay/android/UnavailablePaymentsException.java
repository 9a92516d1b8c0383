/*
 * Unchecked, so pay can throw it without a throws clause; it carries no message or cause.
 */
package me.gall.totalpay.android;

/**
 * Thrown by pay when no payment can be made: no channel id is set or the channel is disabled.
 */
public class UnavailablePaymentsException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public UnavailablePaymentsException() {
		super();
	}
}
