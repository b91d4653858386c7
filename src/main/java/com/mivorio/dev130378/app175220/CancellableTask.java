package com.mivorio.dev130378.app175220;

/**
 * A cancellation token for one piece of work. The flag is volatile because cancel() is called on
 * the main thread while the work polls it on a worker thread.
 */
public class CancellableTask implements CancellationToken {
	private volatile boolean cancelled;

	@Override
	public void cancel() {
		// Only ever set to true; a cancelled token cannot be reset.
		cancelled = true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}
}
