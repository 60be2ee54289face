package com.aldetra.pms.exchangedata;

import de.marketmaker.pmweb.exda.ServiceStatus;

/**
 * Forwards a status to the result container only if its code is higher than any status seen before.
 */
public class KeepWorstStatusContainer
        implements ServiceStatusContainer
{
    private ServiceStatusContainer mResultContainer;
    private ServiceStatus mWorstServiceStatus;

    public KeepWorstStatusContainer( ServiceStatusContainer resultContainer )
    {
        mResultContainer = resultContainer;
    }

    @Override
    public synchronized void setServiceStatus( ServiceStatus serviceStatus )
    {
        // Strictly higher wins, so equal codes keep the earlier status. Status codes must be
        // non-null; synchronized so compare and forward happen together.
        if (mWorstServiceStatus == null || mWorstServiceStatus.getStatusCode().intValue() < serviceStatus.getStatusCode().intValue())
        {
            mWorstServiceStatus = serviceStatus;
            mResultContainer.setServiceStatus( mWorstServiceStatus );
        }
    }
}
