/*
 * Adds a fixed set of headers to each outgoing request before passing it on, so every call through
 * a rest template that carries this interceptor sends them.
 */
package com.aldetra.pms.http;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * Adds the given headers to every request.
 */
public class HttpHeaderRequestInterceptor implements ClientHttpRequestInterceptor {

  private final Map<String, List<String>> mHeaders;

  public HttpHeaderRequestInterceptor(Map<String, List<String>> headers) {
    mHeaders = headers;
  }

  @Override
  public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
    for (Map.Entry<String, List<String>> header : mHeaders.entrySet()) {
      for (String value : header.getValue()) {
        // add appends rather than replaces, so a header that is already set keeps its value and
        // gains these as further values. A key with several values sends each one.
        request.getHeaders().add(header.getKey(), value);
      }
    }
    return execution.execute(request, body);
  }
}
