/*
 * Hands a value from one thread to another: setResult stores it, marks it as set and wakes every
 * waiter, while getResult blocks until the value is set, the timeout expires or the thread is
 * interrupted.
 */
package com.aldetra.pms.commons;

/**
 * General helper class for getting Result from asynchron operation
 * 
 */

public class ResultObject<T> {
	private boolean mCalled = false;
	private T mResult = null;

	public synchronized T setResult(T result) {
		mCalled=true;
		T oldResult = mResult;
		mResult     = result;
		notifyAll();
		return oldResult;
	}

	public T getResult() {
		return getResult(0);
	}
	
	public synchronized T getResult(int timeout) {
		long end = System.currentTimeMillis() + timeout;
		// Timeout 0 waits without limit. Otherwise the remaining milliseconds are recomputed after
		// each wakeup, and on expiry the current value, possibly null, is returned.
		for (long left = timeout; !mCalled && (timeout == 0 || left > 0); left = end - System.currentTimeMillis()) {
			try {
				wait(timeout == 0 ? 0 : left);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		return mResult;
	}
}
