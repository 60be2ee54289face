/*
 * Stores the last status it is given, with no filtering; getServiceStatus returns it, or null if
 * none was set.
 */
package com.aldetra.pms.exchangedata;

import de.marketmaker.pmweb.exda.ServiceStatus;

public class DirectServiceStatusContainer implements ServiceStatusContainer
{
    private ServiceStatus serviceStatus;

    public ServiceStatus getServiceStatus()
    {
        return serviceStatus;
    }

    @Override
    public void setServiceStatus( ServiceStatus serviceStatus )
    {
        this.serviceStatus = serviceStatus;
    }
}
