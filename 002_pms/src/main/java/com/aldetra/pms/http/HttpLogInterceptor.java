/*
 * Logs each outgoing request and its response at debug level, acting as a RestTemplate
 * interceptor. The request is logged before the chain executes it, and the response afterwards.
 * When debug logging is on, the response is replaced by a BufferedClientHttpResponse. Reading the
 * body for the log then does not use up the stream that the caller reads later.
 */
package com.aldetra.pms.http;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

public class HttpLogInterceptor implements ClientHttpRequestInterceptor {

  private Log log = LogFactory.getLog(getClass());

  @Override
  public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
    logRequest(request, body);

    ClientHttpResponse response = execution.execute(request, body);

    return logResponse(response);
  }

  private void logRequest(HttpRequest request, byte[] body) throws IOException {
    // With debug off nothing is built, so the request body bytes are not turned into a String.
    if(!log.isDebugEnabled()) {
      return;
    }

    log.debug("http-request:");
    log.debug("  uri    : " + request.getURI());
    log.debug("  method : " + request.getMethod());
    log.debug("  headers: " + request.getHeaders());
    log.debug("  body   : " + new String(body, "UTF-8"));
  }

  private ClientHttpResponse logResponse(ClientHttpResponse response) {
    if(!log.isDebugEnabled()) {
      return response;
    }

    // A response that is already buffered is not wrapped again, so its body is not copied a second
    // time.
    if(! (response instanceof BufferedClientHttpResponse)) {
      response = new BufferedClientHttpResponse(response);
    }

    try {
      log.debug("http-response:");
      log.debug("  status-code    : " + response.getStatusCode() + " (" + response.getRawStatusCode() + ")");
      log.debug("  status-text    : " + response.getStatusText());
      log.debug("  headers        : " + response.getHeaders());
      log.debug("  body           : " + IOUtils.toString(response.getBody(), Charset.defaultCharset()));
    }
    catch (IOException e) {
      // A failure while reading the response for the log is only logged here; the response is
      // still returned to the chain.
      log.error("try to log response failed: ");
      log.error(e);
    }

    return response;
  }

  public void setLog(Log log) {
    this.log = log;
  }
}
