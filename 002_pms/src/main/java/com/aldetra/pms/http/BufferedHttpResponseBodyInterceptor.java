package com.aldetra.pms.http;

import java.io.IOException;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * Hands back every response buffered, so its body can be read by an error handler and again by
 * the rest template.
 */
public class BufferedHttpResponseBodyInterceptor implements ClientHttpRequestInterceptor {

  @Override
  public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
    return new BufferedClientHttpResponse(execution.execute(request, body));
  }
}
