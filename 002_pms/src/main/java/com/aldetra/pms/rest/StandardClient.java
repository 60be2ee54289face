package com.aldetra.pms.rest;

import com.aldetra.pms.exchangedata.ServiceStatusHelp;

import java.util.function.Function;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClientException;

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

    /**
     * Calls the stub with the error handler pushed on the call context, so the handler builds the
     * status of the raw response. A file mock replays a recorded entity without a raw response;
     * then the status is built from the entity's status code, or tells that there was none.
     */
    protected <R> ResponseEntity<R> call(CallContext callContext, RestResponseErrorHandler errorHandler,
                                         Function<T, ResponseEntity<R>> request) {
        callContext.pushErrorHandler(errorHandler);
        try {
            ResponseEntity<R> response = request.apply(mStub);
            if (errorHandler.getServiceStatus() == null) {
                errorHandler.setServiceStatus(response != null ? ServiceStatusHelp.buildServiceStatus(response.getStatusCode())
                        : ServiceStatusHelp.buildServiceStatus(new RestClientException("No response")));
            }
            return response;
        } finally {
            callContext.popErrorHandler();
        }
    }
}
