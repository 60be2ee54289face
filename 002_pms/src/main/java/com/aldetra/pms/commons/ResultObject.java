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
		if (!mCalled) {
			try {
				wait(timeout);
			} catch (InterruptedException e) {
			}
		}
		return mResult;
	}
}
