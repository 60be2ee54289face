/*
 * Wraps a ClientHttpResponse so that its body can be read more than once. Status, headers and
 * close go straight to the wrapped response. The body is copied into a byte array on the first
 * getBody call.
 */
package com.aldetra.pms.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.FileCopyUtils;

public class BufferedClientHttpResponse implements ClientHttpResponse {

  private ClientHttpResponse mResponse;
  /**
   * Null until the first getBody call; after that it holds the whole body and is never reloaded
   * from the wrapped response.
   */
  private byte[] mBody;

  public BufferedClientHttpResponse(ClientHttpResponse response) {
    mResponse = response;
  }

  @Override
  public HttpStatus getStatusCode() throws IOException {
    return mResponse.getStatusCode();
  }

  @Override
  public int getRawStatusCode() throws IOException {
    return mResponse.getRawStatusCode();
  }

  @Override
  public String getStatusText() throws IOException {
    return mResponse.getStatusText();
  }

  @Override
  public void close() {
    mResponse.close();
  }

  @Override
  public InputStream getBody() throws IOException {
    if(mBody == null) {
      InputStream bodyStream = mResponse.getBody();
      if(bodyStream != null) {
        mBody = FileCopyUtils.copyToByteArray(bodyStream);
      } else {
        // A null stream is stored as an empty array, so callers get an empty stream instead of
        // null.
        mBody = new byte[0];
      }
    }

    // Each call returns a new stream at position 0, so a logger and a later reader can each read
    // the full body.
    return new ByteArrayInputStream(mBody);
  }

  @Override
  public HttpHeaders getHeaders() {
    return mResponse.getHeaders();
  }
}
