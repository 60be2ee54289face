package com.aldetra.pms.exchangedata;

import de.marketmaker.pmweb.exda.ServiceStatus;

/**
 * interface, as one object holds the result, while the other carries it out by calling functions on the resultContainer...
 */
public interface ServiceStatusContainer
{
    /**
     * Implementations decide whether a status is stored, filtered or passed on.
     */
    public void setServiceStatus( ServiceStatus serviceStatus );
}
