/*
 * Error handler that reports no response as an error, so RestTemplate treats every status code as
 * success and never calls handleError.
 */
package com.aldetra.pms.rest;

import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.ResponseErrorHandler;

public class AgnosticResponseErrorHandler implements ResponseErrorHandler {

  @Override
  public boolean hasError(ClientHttpResponse response) {
    return false;
  }

  @Override
  public void handleError(ClientHttpResponse response) {
  }

}
