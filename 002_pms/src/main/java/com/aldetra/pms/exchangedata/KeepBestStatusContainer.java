package com.aldetra.pms.exchangedata;

import de.marketmaker.pmweb.exda.ServiceStatus;

/**
 * Forwards a status to the result container only if its code is lower than any status seen before.
 */
public class KeepBestStatusContainer
        implements ServiceStatusContainer
{
    private ServiceStatusContainer mResultContainer;
    private ServiceStatus mBestServiceStatus;

    public KeepBestStatusContainer( ServiceStatusContainer resultContainer )
    {
        mResultContainer = resultContainer;
        // Null means nothing seen yet, so the first status is always forwarded.
        mBestServiceStatus = null;
    }

    @Override
    public synchronized void setServiceStatus( ServiceStatus serviceStatus )
    {
        // Strictly lower wins, so equal codes keep the earlier status. Status codes must be
        // non-null.
        if (mBestServiceStatus == null || mBestServiceStatus.getStatusCode().intValue() > serviceStatus.getStatusCode().intValue())
        {
            mBestServiceStatus = serviceStatus;
            mResultContainer.setServiceStatus( mBestServiceStatus );
        }
    }
}
