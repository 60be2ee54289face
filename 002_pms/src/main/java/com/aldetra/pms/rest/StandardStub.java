/*
 * Caches a service's health for stub subclasses and refreshes it over HTTP. getHealthStatus checks
 * whether the cached value is stale and then calls updateHealthStatus, which sends a GET to the
 * management health path of the service the subclass names and sets the status on the one shared
 * ServiceHealth object.
 */
package com.aldetra.pms.rest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestClientException;

public abstract class StandardStub implements Stub {

    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Starts UNKNOWN, so the first call with a positive interval refreshes.
     */
    private ServiceHealth mServiceHealth = new ServiceHealth(ServiceHealthStatusEnum.UNKNOWN);

    protected StandardStub() {
        logger.info("Instance of stub created: " + getClass().getCanonicalName());
    }

    protected RequestUriBuilder getUriBuilder(CallContext callContext) {
        return new RequestUriBuilder(callContext, getServicesUrlName());
    }

    /**
     * A zero or negative interval never refreshes; with timestamp 1000, interval 500 and now 1600,
     * 1500 < 1600 triggers a refresh.
     */
    @Override
    public ServiceHealth getHealthStatus(CallContext callContext, long updateIntervalInMilliSecond) {
        // refresh only when an interval is given and the status is unknown or outdated
        if (updateIntervalInMilliSecond > 0
                && (mServiceHealth.getStatus() == ServiceHealthStatusEnum.UNKNOWN
                || (mServiceHealth.getTimestamp() + updateIntervalInMilliSecond < System.currentTimeMillis()))) {
            updateHealthStatus(callContext);
        }

        return mServiceHealth;
    }

    @Override
    public void updateHealthStatus(CallContext callContext) {
        RequestUriBuilder requestUriBuilder = getUriBuilder(callContext).setPath("/management/health");

        try {
            String requestResult = RestRequester.create(callContext).request(requestUriBuilder, HttpMethod.GET).getBody().toString();
            logger.trace("Health response: " + requestResult);
            // Any DOWN in the body wins; a body with neither word counts as DOWN.
            if (requestResult.contains("UP") && !requestResult.contains("DOWN")) {
                mServiceHealth.setStatus(ServiceHealthStatusEnum.UP);
            } else {
                mServiceHealth.setStatus(ServiceHealthStatusEnum.DOWN);
            }
        } catch (RestClientException exc) {
            logger.error("Error checking health-status", exc);
            mServiceHealth.setStatus(ServiceHealthStatusEnum.DOWN);
        }
    }
}
