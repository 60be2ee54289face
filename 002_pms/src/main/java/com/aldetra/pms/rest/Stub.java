/*
 * Contract for a service stub that names its service URL and reports or refreshes its health.
 */
package com.aldetra.pms.rest;

import de.marketmaker.pmweb.exda.ServicesUrlName;

public interface Stub {

    ServicesUrlName getServicesUrlName();

    ServiceHealth getHealthStatus(CallContext callContext, long updateIntervalInMilliSecond);

    void updateHealthStatus(CallContext callContext);
}
