/*
 * Checked exception that carries a ServiceStatus with its message and optional cause;
 * buildServiceStatus(Exception) copies that status and prefixes its string with this message.
 */
package com.aldetra.pms.exchangedata;

import de.marketmaker.pmweb.exda.ServiceStatus;

public class ServiceStatusException extends Exception
{
    private ServiceStatus serviceStatus;

    public ServiceStatusException( String message, ServiceStatus serviceStatus )
    {
        super(message);
        this.serviceStatus = serviceStatus;
    }

    public ServiceStatus getServiceStatus()
    {
        return serviceStatus;
    }

    public ServiceStatusException(String message, Throwable cause, ServiceStatus serviceStatus) {
        super(message, cause);
        this.serviceStatus = serviceStatus;
    }

}
