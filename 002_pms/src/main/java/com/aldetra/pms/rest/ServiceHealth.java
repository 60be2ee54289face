package com.aldetra.pms.rest;

/**
 * A simple class that holds health status for a service and a timestamp of setting the status.
 */
public class ServiceHealth
{

    private volatile ServiceHealthStatusEnum mStatus;
    /**
     * The timestamp starts at construction, so a new instance counts as freshly reported.
     */
    private volatile long mTimestamp = System.currentTimeMillis();

    ServiceHealth(ServiceHealthStatusEnum status)
    {
        this.mStatus = status;
    }

    /**
     * Get the current status.
     * 
     * @return The current status.
     */
    public ServiceHealthStatusEnum getStatus()
    {
        return mStatus;
    }

    /**
     * Set a new status. This writes the current system time to the timestamp.
     * 
     * @param status The new status.
     */
    public void setStatus(ServiceHealthStatusEnum status)
    {
        // The two volatile writes are not atomic together, so a reader may briefly see the new
        // timestamp with the old status.
        mTimestamp = System.currentTimeMillis();
        this.mStatus = status;
    }

    /**
     * Get the timestamp of the last status report.
     * 
     * @return The timestamp of the last status report.
     */
    long getTimestamp()
    {
        return mTimestamp;
    }

}
