/*
 * Wraps a ClientHttpRequest and forwards method, URI, headers and body stream to it. After
 * execute, it hands the response to an optional consumer before returning it.
 */
package com.aldetra.pms.rest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.function.Consumer;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;

public class ObservableHttpRequest implements ClientHttpRequest {

  private final ClientHttpRequest delegate;
  /**
   * Set by ObservableRequestCallback during RestTemplate's request callback, which runs before
   * execute; stays null for calls without an observable entity.
   */
  private Consumer<ClientHttpResponse> observer;

  public ObservableHttpRequest(ClientHttpRequest delegate) {
    this.delegate = delegate;
  }

  public void setObserver(Consumer<ClientHttpResponse> observer) {
    this.observer = observer;
  }

  @Override
  public HttpMethod getMethod() {
    return delegate.getMethod();
  }

  @Override
  public URI getURI() {
    return delegate.getURI();
  }

  @Override
  public HttpHeaders getHeaders() {
    return delegate.getHeaders();
  }

  @Override
  public ClientHttpResponse execute() throws IOException {
    ClientHttpResponse response = delegate.execute();

    // The consumer runs before RestTemplate's error handler and response extraction see the
    // response.
    if(observer != null) {
      observer.accept(response);
    }

    return response;
  }

  @Override
  public OutputStream getBody() throws IOException {
    return delegate.getBody();
  }

}
