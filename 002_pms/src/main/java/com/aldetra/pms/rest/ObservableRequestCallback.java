/*
 * RequestCallback that first runs the wrapped callback, which writes the entity to the request. It
 * then gives its consumer to the request if the request is an ObservableHttpRequest.
 */
package com.aldetra.pms.rest;

import java.io.IOException;
import java.util.function.Consumer;

import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.RequestCallback;

public class ObservableRequestCallback implements RequestCallback {

  private final RequestCallback delegate;
  private final Consumer<ClientHttpResponse> observer;

  public ObservableRequestCallback(RequestCallback delegate, Consumer<ClientHttpResponse> observer) {
    this.delegate = delegate;
    this.observer = observer;
  }

  @Override
  public void doWithRequest(ClientHttpRequest request) throws IOException {
    delegate.doWithRequest(request);

    // Requests of another type get no consumer, so nothing observes their response.
    if(request instanceof ObservableHttpRequest) {
      ((ObservableHttpRequest)request).setObserver(observer);
    }
  }

  public Consumer<ClientHttpResponse> getObserver() {
    return observer;
  }
}
