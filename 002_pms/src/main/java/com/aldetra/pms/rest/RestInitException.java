package com.aldetra.pms.rest;

import de.marketmaker.pmweb.exda.ServiceStatus;

/**
 * Thrown when a rest template cannot be set up; carries the status that explains why.
 */
public class RestInitException extends Exception {

    private static final long serialVersionUID = 1L;

    private final ServiceStatus mServiceStatus;

    public RestInitException(ServiceStatus serviceStatus) {
        super(serviceStatus.getStatusString());
        mServiceStatus = serviceStatus;
    }

    public ServiceStatus getServiceStatus() {
        return mServiceStatus;
    }
}
