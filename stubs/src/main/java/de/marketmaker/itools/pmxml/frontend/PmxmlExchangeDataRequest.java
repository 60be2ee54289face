package de.marketmaker.itools.pmxml.frontend;

import java.io.Serializable;

/**
 * Stand-in for the host's exchange-data request: function key, session token and the request as
 * XML bytes.
 */
public class PmxmlExchangeDataRequest implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String functionKey;
  private final String sessionToken;
  private final byte[] data;

  public PmxmlExchangeDataRequest(String functionKey, String sessionToken, byte[] data) {
    this.functionKey = functionKey;
    this.sessionToken = sessionToken;
    this.data = data;
  }

  public String getFunctionKey() {
    return functionKey;
  }

  public String getSessionToken() {
    return sessionToken;
  }

  public byte[] getData() {
    return data;
  }
}
