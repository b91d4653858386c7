package com.mivorio.dev130378.app175220;

/**
 * Lets one thread ask work running on another thread to stop; the work polls isCancelled().
 */
public interface CancellationToken {
	/**
	 * Only a request; the work stops at its next isCancelled() check.
	 */
	void cancel();

	boolean isCancelled();
}
