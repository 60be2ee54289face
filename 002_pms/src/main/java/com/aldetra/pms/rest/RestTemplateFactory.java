/*
 * Builds Spring RestTemplates for one of four authentication modes and checks them before handing
 * them out. buildRestTemplate picks a builder by the AuthConfig mode (OAuth2 password grant, X.509
 * client certificate, OAuth2 with offline access, or basic auth). It then, in a fixed order,
 * replaces the message converters with one JSON converter, appends header and logging
 * interceptors, optionally routes traffic through a proxy, installs the error handler and, for
 * OAuth2 templates, fetches a token to verify the setup. Exceptions raised while building surface
 * as RestInitException carrying a ServiceStatus. A shared ObjectMapper, configured once at class
 * load, is exposed for code that serializes response bodies, and JVM-wide HTTPS defaults can be
 * replaced so loopback servers skip certificate checks.
 */
package com.aldetra.pms.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.aldetra.pms.exchangedata.ServiceStatusHelp;
import com.aldetra.pms.http.BufferedHttpResponseBodyInterceptor;
import com.aldetra.pms.http.HttpHeaderRequestInterceptor;
import com.aldetra.pms.http.HttpLogInterceptor;
import com.aldetra.pms.http.ProxyConfig;

import de.marketmaker.itools.pmxml.frontend.PmxmlException;
import de.marketmaker.pmweb.exda.AuthConfig;
import de.marketmaker.pmweb.exda.AuthMode;
import de.marketmaker.pmweb.exda.ServiceStatus;
import de.marketmaker.pmweb.exda.ServiceStatusEnum;

import io.swagger.util.Json;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.support.BasicAuthorizationInterceptor;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.security.oauth2.client.OAuth2RestTemplate;
import org.springframework.security.oauth2.client.resource.OAuth2ProtectedResourceDetails;
import org.springframework.security.oauth2.client.token.AccessTokenProvider;
import org.springframework.security.oauth2.client.token.AccessTokenProviderChain;
import org.springframework.security.oauth2.client.token.grant.client.ClientCredentialsAccessTokenProvider;
import org.springframework.security.oauth2.client.token.grant.code.AuthorizationCodeAccessTokenProvider;
import org.springframework.security.oauth2.client.token.grant.implicit.ImplicitAccessTokenProvider;
import org.springframework.security.oauth2.common.AuthenticationScheme;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class RestTemplateFactory
{

    private static final Log logger = LogFactory.getLog(RestTemplateFactory.class);

    /**
     * Returned by getObjectMapper; RestResponseLogObj uses it both to write and to read bodies, so
     * both directions get the same date handling.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    static {
        // The static block runs once, when the class is loaded, so the mapper is configured before
        // any caller can obtain it.
        configureObjectMapper(objectMapper);
        // The swagger library's global mapper is configured too, so code using it writes dates the
        // same way; this happens as a side effect of merely loading this class.
        configureObjectMapper(Json.mapper());
    }

    /**
     * Creates the auth-configuration which is needed for the OAuth2RestTemplate.
     * 
     * @param authCfg
     * @return
     */
    private static OAuth2ProtectedResourceDetails createResourceDetails(AuthConfig authCfg, boolean offlineAccess)
    {
        // The token URI may hold a "#realm#" placeholder; with realm "demo", ".../#realm#/token"
        // becomes ".../realms/demo/token".
        final String uri = authCfg.getAccessTokenUri().replace("#realm#", "realms/" + authCfg.getRealm());

        // Only the certificate's length and whether an offline token is present are logged, never
        // their contents or the client secret.
        logger.info("Auth-data:");
        logger.info("Uri:          " + uri);
        logger.info("Client-id:    " + authCfg.getClientId());
        logger.info("Realm:        " + authCfg.getRealm());
        if (authCfg.getCertificate() != null) {
            logger.info("Cert-size:    " + authCfg.getCertificate().length);
        }

        if (authCfg.getOfflineToken() != null) {
            logger.info("OfflineToken: set");
        }

        if (offlineAccess) {
            logger.info("Requesting offline access");
        }

        OfflineTokenEnabledResourceDetails resourceDetails = new OfflineTokenEnabledResourceDetails();
        
        resourceDetails.setAccessTokenUri(uri);
        resourceDetails.setClientId(authCfg.getClientId());
        resourceDetails.setClientSecret(authCfg.getClientSecret());
        // The password grant type is set for every mode built here, including X.509 and
        // offline-token templates.
        resourceDetails.setGrantType("password");

        // Null or empty username and password are left unset instead of being passed as empty
        // strings.
        if (authCfg.getUserName() != null && !authCfg.getUserName().isEmpty()) {
            resourceDetails.setUsername(authCfg.getUserName());
        }
        if (authCfg.getPassword() != null && !authCfg.getPassword().isEmpty()) {
            // The configured password is stored encrypted and is decrypted here, as it is for
            // basic auth.
            final String decryptedPassword = CallContext.decryptSetting(authCfg.getPassword());
            resourceDetails.setPassword(decryptedPassword);
        }
        if (authCfg.getOfflineToken() != null && !authCfg.getOfflineToken().isEmpty()) {
            resourceDetails.setOfflineToken(authCfg.getOfflineToken());
        }

        // With an empty client secret, client credentials are sent in the form body instead of
        // Spring's default header scheme.
        if (authCfg.getClientSecret().isEmpty()) {
            resourceDetails.setClientAuthenticationScheme(AuthenticationScheme.form);
        }

        if (offlineAccess) {
            // offline_access is the OpenID Connect scope that asks the server for an offline
            // refresh token.
            resourceDetails.setScope(Collections.singletonList("offline_access"));
        }

        logger.info("ClientAuthenticationScheme : " + resourceDetails.getClientAuthenticationScheme().name());
        return resourceDetails;
    }

    /**
     * Creates a new instance of the OAuth2RestTemplate.
     * 
     * @param authCfg
     * @return OAuth2RestTemplate
     */
    private static OAuth2RestTemplate buildOAuth2RestTemplate(final AuthConfig authCfg, boolean offlineAccess)
    {

        logger.info("buildOAuth2RestTemplate");

        try {
            final OAuth2ProtectedResourceDetails resourceDetails = createResourceDetails(authCfg, offlineAccess);
            final OAuth2RestTemplate restTemplate = new ObservableOAuth2RestTemplate(resourceDetails);
            // A null factory leaves every token provider on its own default HTTP client.
            restTemplate.setAccessTokenProvider(buildAccessTokenProvider(null));
            return restTemplate;
        } catch (Exception e) {
            // The try body throws no checked exception, so Java's precise rethrow lets this catch
            // of Exception rethrow without a throws clause; callers get the original runtime
            // exception.
            logger.info("Exception : " + e);
            throw e;
        }
    }

    /**
     * Creates a new instance of the OAuth2RestTemplate with a X509Certificate.
     * 
     * @param authCfg
     * @return OAuth2RestTemplate
     * @throws PmxmlException
     */
    private static OAuth2RestTemplate buildX509RestTemplate(final AuthConfig authCfg) throws PmxmlException
    {
        logger.info("buildX509RestTemplate");

        // Offline access is never requested in X.509 mode.
        final OAuth2ProtectedResourceDetails resourceDetails = createResourceDetails(authCfg, false);
        final OAuth2RestTemplate restTemplate = new ObservableOAuth2RestTemplate(resourceDetails);

        // The configured certificate is Base64 text of a PKCS12 key store, which is opened with an
        // empty password.
        final InputStream keyStoreInputStream = new ByteArrayInputStream(Base64.decodeBase64(authCfg.getCertificate()));
        final ClientHttpRequestFactory requestFactory = createClientHttpRequestFactory(keyStoreInputStream, new char[0]);
        // The certificate-backed factory is given only to the token providers; the template's own
        // requests keep its default factory.
        restTemplate.setAccessTokenProvider(buildAccessTokenProvider(requestFactory));
        return restTemplate;
    }

    /**
     * Create a client request factory with SSL support.
     * 
     * @param keyStoreInputStream
     *            p12 (pfx or pks12) key store
     * @param password
     *            password to access keystore
     * @return
     * @throws PmxmlException
     */
    private static ClientHttpRequestFactory createClientHttpRequestFactory(InputStream keyStoreInputStream, char[] password)
            throws PmxmlException
    {
        try {
            // Any failure here, such as a malformed store or a wrong password, becomes a
            // PmxmlException carrying only the original message.
            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(keyStoreInputStream, password);

            final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
            keyManagerFactory.init(keyStore, password);

            // No trust material is loaded, so the server's certificate is still checked against
            // the JVM default trust store while the store's key is offered as client certificate.
            final SSLContext sslContext = SSLContexts.custom().loadKeyMaterial(keyStore, null).build();

            final HttpClient httpClient = HttpClients.custom().setSSLContext(sslContext).build();
            return new HttpComponentsClientHttpRequestFactory(httpClient);
        } catch (Exception e) {
            throw new PmxmlException(e.getMessage());
        }
    }

    /**
     * Create an access token provider. Use given request factory for ssl support.
     * 
     * @param requestFactory
     * @return
     */
    private static AccessTokenProvider buildAccessTokenProvider(ClientHttpRequestFactory requestFactory)
    {
        final AuthorizationCodeAccessTokenProvider authorizationCodeAccessTokenProvider = new AuthorizationCodeAccessTokenProvider();
        // When a factory is given, all four providers share it, so every token request goes
        // through the same client certificate or proxy.
        if (requestFactory != null) {
            authorizationCodeAccessTokenProvider.setRequestFactory(requestFactory);
        }

        final ImplicitAccessTokenProvider implicitAccessTokenProvider = new ImplicitAccessTokenProvider();
        if (requestFactory != null) {
            implicitAccessTokenProvider.setRequestFactory(requestFactory);
        }

        final ClientCredentialsAccessTokenProvider clientCredentialsAccessTokenProvider = new ClientCredentialsAccessTokenProvider();
        if (requestFactory != null) {
            clientCredentialsAccessTokenProvider.setRequestFactory(requestFactory);
        }

        final OfflineTokenEnabledAccessTokenProvider offlineTokenEnabledAccessTokenProvider = new OfflineTokenEnabledAccessTokenProvider();
        if (requestFactory != null) {
            offlineTokenEnabledAccessTokenProvider.setRequestFactory(requestFactory);
        }

        // The chain asks the providers in this order whether they support the resource details and
        // uses the first that does, so reordering the list changes which provider fetches tokens.
        return new AccessTokenProviderChain(Arrays.asList(
                authorizationCodeAccessTokenProvider,
                implicitAccessTokenProvider,
                offlineTokenEnabledAccessTokenProvider,
                clientCredentialsAccessTokenProvider
                ));
    }

    /**
     * Checking the rest-template whether an access token was loaded and if the token is expired.
     * 
     * @param restTemplate
     *            The rest-template to check.
     * @return A {@link ServiceStatus}.
     */
    private static ServiceStatus checkRestTemplate(final RestTemplate restTemplate, final AuthConfig authCfg)
    {
        // for basic auth, we cannot check anything here
        if (!(restTemplate instanceof OAuth2RestTemplate)) {
            // Basic-auth and plain templates are reported OK without any request, since their
            // credentials are only sent with real calls.
            logger.info("Check not available for restTemplate of class " + restTemplate.getClass().getCanonicalName());
            return ServiceStatusHelp.buildServiceStatusOk();
        }

        final OAuth2RestTemplate rt = (OAuth2RestTemplate) restTemplate;
        // getAccessToken requests a token from the token endpoint when none is held; an exception
        // from that request is not caught here and reaches buildRestTemplate, which wraps it in
        // RestInitException.
        if (rt.getAccessToken() == null || rt.getAccessToken().toString().isEmpty()) {
            logger.error("buildOAuth2RestTemplate - Error requesting access token.");
            return ServiceStatusHelp.buildServiceStatus(new RestClientException("Error requesting access token."));
        }

        logger.info("RestTemplate token obtained");
        logger.info("token expiration: " + rt.getAccessToken().getExpiration());
        logger.info(String.format("token expiration in: %d", rt.getAccessToken().getExpiresIn()));

        // A token that has already expired on arrival is rejected as an error status rather than
        // thrown.
        if (rt.getAccessToken().isExpired()) {
            return ServiceStatusHelp.buildServiceStatus(new RestClientException("Access token expired."));
        }
        logger.info("RestTemplate is initialized and an access token has been obtained.");
        return ServiceStatusHelp.buildServiceStatusOk();
    }

    /**
     * Creates a new instance of the RestTemplate.
     * 
     * @return RestTemplate
     */
    private static RestTemplate buildSimpleRestTemplate()
    {
        logger.info("buildSimpleRestTemplate");
        return new ObservableRestTemplate();
    }

    private static RestTemplate buildBasicAuthRestTemplate(final AuthConfig authCfg)
    {
        logger.info("buildBasicAuthRestTemplate");
        final RestTemplate restTemplate = buildSimpleRestTemplate();

        // The password is decrypted once at build time; this interceptor is added before those
        // from initInterceptors, and Spring runs interceptors in list order.
        final BasicAuthorizationInterceptor interceptor = new BasicAuthorizationInterceptor(
                authCfg.getUserName(),
                CallContext.decryptSetting(authCfg.getPassword()));

        restTemplate.getInterceptors().add(interceptor);
        return restTemplate;
    }

    /**
     * Getter for the static configured objectmapper object.
     * 
     * @return configured objectmapper.
     */
    public static ObjectMapper getObjectMapper()
    {
        return objectMapper;
    }

    /**
     * Configures the given objectMapper (needed for date/time fields).
     * 
     * @param mapper recipient
     */
    private static void configureObjectMapper(ObjectMapper mapper)
    {
        // Joda and java.time types get serializers, and with timestamps disabled dates are written
        // as ISO-8601 text instead of epoch numbers or arrays.
        mapper.registerModule(new JodaModule());
        mapper.registerModule(new JavaTimeModule());
        mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
    }

    /**
     * Customized mapping customizing parsing RestCall-Response objects to String (body).
     * 
     * @param restTemplate
     *            The rest-template to config
     */
    private static void initCustomizedMapping(final RestTemplate restTemplate)
    {
        logger.debug("Init customized mapping");
        // The converter has its own mapper, configured like the shared one but a separate
        // instance, so changes to one do not reach the other.
        final MappingJackson2HttpMessageConverter converter = new MappingJackson2HttpMessageConverter();
        configureObjectMapper(converter.getObjectMapper());
        // The singleton list replaces all default converters, so every request and response body
        // of the template is handled as JSON.
        restTemplate.setMessageConverters(Collections.singletonList(converter));
    }

    /**
     * Custom interceptors for rest-template.
     * 
     * @param restTemplate
     */
    private static void initInterceptors(final RestTemplate restTemplate, final AuthConfig authCfg)
    {
        logger.debug("Init http-header-interceptor");
        final Map<String, List<String>> headerMap = new HashMap<>();
        // Every request carries the configured realm in this header.
        headerMap.put("X-VWD-Realm", Collections.singletonList(authCfg.getRealm()));
        restTemplate.getInterceptors().add(new HttpHeaderRequestInterceptor(headerMap));

        logger.debug("Init http-log-interceptor");
        // The log interceptor precedes the buffering interceptor in the list, so it is called
        // first.
        restTemplate.getInterceptors().add(new HttpLogInterceptor());
        restTemplate.getInterceptors().add(new BufferedHttpResponseBodyInterceptor());
    }

    /**
     * Set proxy for given rest template.
     * 
     * @param restTemplate
     * @param proxyConfig
     *            if null or proxyConfig.host null or "" or proxyConfig.proxyOff then no proxy is set
     */
    private static void initProxy(RestTemplate restTemplate, ProxyConfig proxyConfig)
    {
        // Without a usable proxy, the token provider set by the template's builder stays.
        if (proxyConfig == null || proxyConfig.getHost() == null || proxyConfig.getHost().equals("") || proxyConfig.isProxyOff()) {
            // The proxy-off flag wins even when a host is configured.
            if (proxyConfig != null && proxyConfig.isProxyOff()) {
                logger.info("force no proxy");
            }
            else {
                logger.info("no proxy");
            }
            return;
        }

        logger.info(proxyConfig);
        logger.info("set proxy");
        HttpClientBuilder clientBuilder = HttpClientBuilder.create();
        // Example: host "proxy" and port 8080 route every template request through proxy:8080.
        clientBuilder.setProxy(new HttpHost(proxyConfig.getHost(), proxyConfig.getPort()));
        if (proxyConfig.hasUsername()) {
            logger.info("set proxy credentials");
            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            credsProvider.setCredentials(
                    new AuthScope(proxyConfig.getHost(), proxyConfig.getPort()),
                    new UsernamePasswordCredentials(proxyConfig.getUsername(), proxyConfig.getPassword()));
            // The credentials are scoped to the proxy host and port only; cookie handling is
            // turned off just when credentials are set.
            clientBuilder.setDefaultCredentialsProvider(credsProvider).disableCookieManagement();
        }

        // used like in buildX509RestTemplate(), createClientHttpRequestFactory(keystore)
        // note: we could create http factory from pure proxy OR keystore but not from both things
        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory(clientBuilder.build());
        // The new factory replaces the one the template had, for all of its own requests.
        restTemplate.setRequestFactory(requestFactory);

        if (restTemplate instanceof OAuth2RestTemplate) {
            OAuth2RestTemplate oAuthTemplate = (OAuth2RestTemplate) restTemplate;
            // Token requests are also routed through the proxy by rebuilding the provider chain;
            // in X.509 mode this replaces the chain that held the certificate-backed factory.
            oAuthTemplate.setAccessTokenProvider(buildAccessTokenProvider(requestFactory));
        }

    }

    // It is only possible to have one default SSL/TLS configuration for complete JVM. Changing the global default SSL/TLS configuration has
    // impact on all client side connections made by the JVM.
    // Besides, the changes here will only have effect for new instances of HTTP connections (very fragile!). In fact the way of Java http
    // connection handling makes it basically impossible to support different kind of servers in the same context for the same Java service.
    private static void bypassLocalhostSSL() throws Exception
    {
        // The platform trust manager does every real check; the wrapper only decides when to skip
        // it.
        final X509TrustManager defaultTM = getPlatformTrustManager();
        final TrustManager[] tma = { new X509ExtendedTrustManager() {

            public X509Certificate[] getAcceptedIssuers()
            {
                return defaultTM.getAcceptedIssuers();
            }

            // Client certificate checks always delegate unchanged, in all three variants.
            public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException
            {
                defaultTM.checkClientTrusted(certs, authType);
            }

            public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException
            {
                defaultTM.checkServerTrusted(certs, authType);
            }

            public void checkClientTrusted(X509Certificate[] certs, String authType, Socket socket) throws CertificateException
            {
                defaultTM.checkClientTrusted(certs, authType);
            }

            public void checkServerTrusted(X509Certificate[] certs, String authType, Socket socket) throws CertificateException
            {
                if (socket == null || socket.getInetAddress() == null || !socket.getInetAddress().isLoopbackAddress()) {
                    defaultTM.checkServerTrusted(certs, authType);
                }
            }

            public void checkClientTrusted(X509Certificate[] certs, String authType, SSLEngine engine) throws CertificateException
            {
                defaultTM.checkClientTrusted(certs, authType);
            }

            public void checkServerTrusted(X509Certificate[] certs, String authType, SSLEngine engine) throws CertificateException
            {
                final String host = engine != null ? engine.getPeerHost() : null;
                if (!"localhost".equals(host) && !"127.0.0.1".equals(host)) {
                    defaultTM.checkServerTrusted(certs, authType);
                }
            }
        } };

        final SSLContext sc = SSLContext.getInstance("TLS");
        // No key managers are given, so connections using this context offer no client
        // certificate.
        sc.init(null, tma, new SecureRandom());

        final SSLSocketFactory sslSocketFactory = sc.getSocketFactory();
        // The verifier installed at this moment is captured; calling this method again wraps
        // whatever verifier is then the default.
        final HostnameVerifier defaultHV = HttpsURLConnection.getDefaultHostnameVerifier();
        final HostnameVerifier hostnameVerifier = (String hostname, SSLSession session) -> {
            // Example: "localhost" is accepted without looking at the certificate, "example.org"
            // goes to the captured verifier.
            return "localhost".equals(hostname) || "127.0.0.1".equals(hostname)
                    || defaultHV.verify(hostname, session);
        };

        // These defaults apply JVM-wide to every HttpsURLConnection created afterwards and are
        // never restored.
        HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
        HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
    }

    private static X509TrustManager getPlatformTrustManager() throws Exception
    {
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initialising with a null KeyStore makes the factory use the JVM's default trust store.
        tmf.init((KeyStore) null);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        // Reached only when the platform offers no X509 trust manager at all.
        throw new IllegalStateException("No X509TrustManager available");
    }

    /**
     * Returns a rest-template for the given auth-configuration.
     * 
     * @param authCfg
     *            The auth-configuration for the rest-template
     * @return A rest-template configured with given auth-mode.
     * @throws RestInitException
     */
    public static RestTemplate buildRestTemplate(final AuthConfig authCfg) throws RestInitException
    {
        // No proxy is used and the SSL defaults stay untouched.
        return buildRestTemplate(authCfg, null, false);
    }

    /**
     * Returns a rest-template for the given auth-configuration.
     *
     * @param authCfg
     *            The auth-configuration for the rest-template.
     * @param proxyConfig
     *            The proxy-configuration for the rest-template.
     * @param bypassSSLSecurity if true, disable SSL certificate checks for localhost and accept localhost host names
     * @return A rest-template configured with given auth-mode.
     * @throws RestInitException
     */
    public static RestTemplate buildRestTemplate(final AuthConfig authCfg, final ProxyConfig proxyConfig, boolean bypassSSLSecurity) throws RestInitException
    {
        try {
            if (bypassSSLSecurity) {
                // This runs before the mode is examined, so the JVM-wide defaults change even when
                // the mode later turns out to be unknown.
                bypassLocalhostSSL();
            }

            final RestTemplate template;
            if (authCfg.getMode() == AuthMode.AM_O_AUTH_2) {
                template = buildOAuth2RestTemplate(authCfg, false);
            }
            else if (authCfg.getMode() == AuthMode.AM_X_509) {
                template = buildX509RestTemplate(authCfg);
            }
            else if (authCfg.getMode() == AuthMode.AM_OFFLINE_TOKEN) {
                // Offline-token mode is the OAuth2 template with the offline_access scope
                // requested.
                template = buildOAuth2RestTemplate(authCfg, true);
            }
            else if (authCfg.getMode() == AuthMode.AM_BASIC) {
                template = buildBasicAuthRestTemplate(authCfg);
            }
            else {
                // A null or unrecognised mode ends here; being a RestInitException, it passes the
                // first catch unchanged.
                throw new RestInitException(ServiceStatusHelp.buildServiceStatus(new RestClientException("Unknown AuthMode!")));
            }

            logger.info("restTemplate = " + template);

            // Order matters: a proxy replaces the token provider, and checkRestTemplate requests
            // the token. The proxy therefore has to be set before the check.
            initCustomizedMapping(template);
            initInterceptors(template, authCfg);
            initProxy(template, proxyConfig);

            template.setErrorHandler(new AgnosticResponseErrorHandler());

            // The check runs last so that the token request uses the final converters,
            // interceptors and proxy.
            final ServiceStatus serviceStatus = checkRestTemplate(template, authCfg);
            if (serviceStatus.getStatus() != ServiceStatusEnum.SRS_OK) {
                throw new RestInitException(serviceStatus);
            }

            return template;
        } catch (RestInitException exc) {
            // Rethrown as is, so the status built inside the try is not wrapped a second time.
            throw exc;
        } catch (Exception exc) {
            // Any other exception, such as PmxmlException from the certificate setup or a failed
            // token request, is turned into a ServiceStatus.
            throw new RestInitException(ServiceStatusHelp.buildServiceStatus(exc));
        }
    }

}
