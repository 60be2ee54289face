package com.aldetra.pms.rest;

/** Health status enumeration. */
public enum ServiceHealthStatusEnum
{
    /** The status of the service is unknown. */
    UNKNOWN,
    /** The service is running and providing services. */
    UP,
    /** The service has reported an error. */
    DOWN,
    /** The service has not reported a status for a long time. */
    MISSING
}
