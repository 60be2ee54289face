/*
 * An HttpEntity that also carries a response consumer; the observable templates check for this
 * type and pass the consumer on to the request that runs the call.
 */
package com.aldetra.pms.rest;

import java.util.function.Consumer;

import org.springframework.http.HttpEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.MultiValueMap;

/**
 * After service-call a consumer will be executed with the response
 */
class ObservableHttpEntity<T> extends HttpEntity<T> {

  private final Consumer<ClientHttpResponse> observer;

  ObservableHttpEntity(T body, Consumer<ClientHttpResponse> observer, MultiValueMap<String, String> headers) {
    super(body, headers);
    this.observer = observer;
  }

  Consumer<ClientHttpResponse> getObserver() {
    return observer;
  }
}
