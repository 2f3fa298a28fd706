/*
 * Decides, attempt by attempt, whether a failed read is retried.
 */
package com.renletro.reader;

public interface RetryPolicy {
	/** Whether attempt number {@code attempt} may be made after a failed read. */
	boolean tryAgain(int attempt);
}
