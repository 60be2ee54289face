package com.aldetra.pms.rest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StandardClient<T extends Stub> {

    private T mStub;

    protected final Log logger = LogFactory.getLog(getClass());

    protected StandardClient() {
        logger.info("Instance of client created: " + getClass().getCanonicalName());
    }

    public T getStub() {
        return mStub;
    }

    public void setStub(T stub) {
        // A null stub is stored first, then the log line throws NullPointerException.
        mStub = stub;
        logger.info("Set stub for " + getClass().getName() + ": " + stub.getClass().getCanonicalName());
    }
}
