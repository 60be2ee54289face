package com.aldetra.pms.rest;

import org.springframework.security.oauth2.client.token.grant.password.ResourceOwnerPasswordResourceDetails;

/**
 * Password-grant resource details that may also hold an offline token.
 */
public class OfflineTokenEnabledResourceDetails extends ResourceOwnerPasswordResourceDetails {

    private String mOfflineToken;

    public String getOfflineToken() {
        return mOfflineToken;
    }

    public void setOfflineToken(String offlineToken) {
        mOfflineToken = offlineToken;
    }
}
