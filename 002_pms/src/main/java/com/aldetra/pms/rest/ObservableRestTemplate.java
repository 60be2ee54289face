/*
 * Plain RestTemplate version of the observable template. It wraps each created request in an
 * ObservableHttpRequest, and wraps the entity callback when the body is an ObservableHttpEntity.
 * The entity's consumer then receives the response right after the request executes.
 */
package com.aldetra.pms.rest;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.function.Consumer;

import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.RestTemplate;

public class ObservableRestTemplate extends RestTemplate {

  ObservableRestTemplate() {
    super();
  }

  @Override
  protected ClientHttpRequest createRequest(URI url, HttpMethod method) throws IOException {
    ClientHttpRequest delegate = super.createRequest(url, method);
    // Wrapping here, before the request callback runs, gives ObservableRequestCallback an
    // ObservableHttpRequest on which to set the consumer.
    return new ObservableHttpRequest(delegate);
  }

  @Override
  protected RequestCallback httpEntityCallback(Object requestBody) {
    RequestCallback delegate = super.httpEntityCallback(requestBody);
    return wrap(requestBody, delegate);
  }

  @Override
  protected RequestCallback httpEntityCallback(Object requestBody, Type responseType) {
    RequestCallback delegate = super.httpEntityCallback(requestBody, responseType);
    return wrap(requestBody, delegate);
  }

  private RequestCallback wrap(Object requestBody, RequestCallback delegate) {
    // Both httpEntityCallback overloads route through here; any other body keeps the parent's
    // callback.
    if(requestBody instanceof ObservableHttpEntity) {
      Consumer<ClientHttpResponse> observer = ((ObservableHttpEntity) requestBody).getObserver();
      return new ObservableRequestCallback(delegate, observer);
    }

    return delegate;
  }
}
