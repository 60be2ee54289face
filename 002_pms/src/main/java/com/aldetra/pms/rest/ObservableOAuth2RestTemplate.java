/*
 * OAuth2RestTemplate that lets a caller watch the raw response of a call. Every request it creates
 * is wrapped in an ObservableHttpRequest. When the request body is an ObservableHttpEntity, the
 * request callback is wrapped so that it hands the entity's consumer to that request. The request
 * then calls the consumer after it executes.
 */
package com.aldetra.pms.rest;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.function.Consumer;

import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.security.oauth2.client.OAuth2ClientContext;
import org.springframework.security.oauth2.client.OAuth2RestTemplate;
import org.springframework.security.oauth2.client.resource.OAuth2ProtectedResourceDetails;
import org.springframework.web.client.RequestCallback;

public class ObservableOAuth2RestTemplate extends OAuth2RestTemplate {

  ObservableOAuth2RestTemplate(OAuth2ProtectedResourceDetails resource) {
    super(resource);
  }

  ObservableOAuth2RestTemplate(OAuth2ProtectedResourceDetails resourceDetails, OAuth2ClientContext context) {
    super(resourceDetails, context);
  }

  @Override
  protected ClientHttpRequest createRequest(URI url, HttpMethod method) throws IOException {
    // The parent builds the request first, so the OAuth2 setup of the request is kept inside the
    // wrapper.
    ClientHttpRequest delegate = super.createRequest(url, method);
    return new ObservableHttpRequest(delegate);
  }

  @Override
  protected RequestCallback httpEntityCallback(Object requestBody) {
    RequestCallback delegate = super.httpEntityCallback(requestBody);
    // Both httpEntityCallback overloads route through wrap, so calls with and without a response
    // type get the same handling.
    return wrap(requestBody, delegate);
  }

  @Override
  protected RequestCallback httpEntityCallback(Object requestBody, Type responseType) {
    RequestCallback delegate = super.httpEntityCallback(requestBody, responseType);
    return wrap(requestBody, delegate);
  }

  private RequestCallback wrap(Object requestBody, RequestCallback delegate) {
    // Bodies of any other type keep the parent's callback unchanged.
    if(requestBody instanceof ObservableHttpEntity) {
      Consumer<ClientHttpResponse> observer = ((ObservableHttpEntity) requestBody).getObserver();
      return new ObservableRequestCallback(delegate, observer);
    }

    return delegate;
  }
}
