/*
 * Holds a session's REST settings, all fixed at construction: the rest template, the service URLs
 * looked up by service name in the backend's service configuration, the auth realm, the language
 * and the client encryption key.
 */
package com.aldetra.pms.common;

import com.aldetra.pms.rest.SessionContext;

import de.marketmaker.pmweb.exda.ServiceConfig;
import de.marketmaker.pmweb.exda.ServiceUrl;
import de.marketmaker.pmweb.exda.ServicesUrlName;

import org.springframework.web.client.RestTemplate;

/**
 * Session context built from the backend's service configuration and the client encryption key
 * the host set.
 */
public class SessionContextImpl implements SessionContext {

  private final RestTemplate mRestTemplate;
  private final ServiceConfig mServiceConfig;
  private final String mClientEncryptionKey;

  public SessionContextImpl(RestTemplate restTemplate, ServiceConfig serviceConfig, String clientEncryptionKey) {
    mRestTemplate = restTemplate;
    mServiceConfig = serviceConfig;
    mClientEncryptionKey = clientEncryptionKey;
  }

  @Override
  public RestTemplate getRestTemplate() {
    return mRestTemplate;
  }

  @Override
  public String getServiceUrl(ServicesUrlName serviceType) {
    // Scans the configured URLs in order and returns the first entry whose name matches. A service
    // with no entry yields null, which a caller building a URI from it has to handle.
    for (ServiceUrl serviceUrl : mServiceConfig.getServiceUrls()) {
      if (serviceUrl.getName() == serviceType) {
        return serviceUrl.getUrl();
      }
    }
    return null;
  }

  @Override
  public String getRealm() {
    // Needs an auth section in the configuration. The realm is read from it on each call, not
    // cached.
    return mServiceConfig.getAuth().getRealm();
  }

  @Override
  public String getLanguage() {
    return mServiceConfig.getLanguage();
  }

  @Override
  public String getEncryptionKeyC() {
    return mClientEncryptionKey;
  }
}
