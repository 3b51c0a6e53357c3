package net.velrotor.android.incheonBus.v3;

/**
 * A worker thread that its owner can flag as cancelled; the task checks
 * InfoActivity.isCurrentThreadCancelled() before it hands results over.
 */
class CancellableThread extends Thread {
	volatile boolean cancelled;

	CancellableThread(Runnable task) {
		super(task);
	}
}
