/*
 * Unchecked exception carrying only a message, so callers need not declare or catch it.
 */
package com.af.v4.system.common.core.exception;

/**
 * Unchecked exception thrown when a service cannot go on, e.g. when no data source is configured.
 */
public class CheckedException extends RuntimeException {

	public CheckedException(String message) {
		super(message);
	}
}
