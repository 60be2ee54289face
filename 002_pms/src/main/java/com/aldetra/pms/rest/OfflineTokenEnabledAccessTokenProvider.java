package com.aldetra.pms.rest;

import org.springframework.security.oauth2.client.resource.OAuth2ProtectedResourceDetails;
import org.springframework.security.oauth2.client.token.AccessTokenRequest;
import org.springframework.security.oauth2.client.token.grant.password.ResourceOwnerPasswordAccessTokenProvider;
import org.springframework.security.oauth2.common.DefaultOAuth2RefreshToken;
import org.springframework.security.oauth2.common.OAuth2AccessToken;

/**
 * Token provider for {@link OfflineTokenEnabledResourceDetails}: with an offline token set, the
 * token is obtained by a refresh-token grant with that token, else by the password grant.
 */
public class OfflineTokenEnabledAccessTokenProvider extends ResourceOwnerPasswordAccessTokenProvider {

    @Override
    public boolean supportsResource(OAuth2ProtectedResourceDetails resource) {
        return resource instanceof OfflineTokenEnabledResourceDetails;
    }

    @Override
    public OAuth2AccessToken obtainAccessToken(OAuth2ProtectedResourceDetails details, AccessTokenRequest request) {
        String offlineToken = ((OfflineTokenEnabledResourceDetails) details).getOfflineToken();
        if (offlineToken != null && !offlineToken.isEmpty()) {
            return refreshAccessToken(details, new DefaultOAuth2RefreshToken(offlineToken), request);
        }
        return super.obtainAccessToken(details, request);
    }
}
