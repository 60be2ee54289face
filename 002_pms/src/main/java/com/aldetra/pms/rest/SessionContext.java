package com.aldetra.pms.rest;

import de.marketmaker.pmweb.exda.ServicesUrlName;

import org.springframework.web.client.RestTemplate;

/** Basic context contract for implementing individual context, means only necessary contract members. */
public interface SessionContext
{
    /** 
     * The entry point to services REST
     * 
     * @return RestTemplate for REST access
     */
    RestTemplate getRestTemplate();

    /**
     * Return the service url by type of url requested.
     * 
     * @param serviceType
     *            The type of the requested url
     * 
     * @return The url for requested service type.
     */
    String getServiceUrl(ServicesUrlName serviceType);

    /**
     * Return the realm used for this call context.
     * 
     * @return Return the realm used for this call context.
     */
    String getRealm();

    /**
     * Returns this contexts language.
     * 
     * @return this contexts language.
     */
    String getLanguage();

    /** 
     * @return the current dataencryption key requested by session
     */
    String getEncryptionKeyC();

}
