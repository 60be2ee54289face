package de.marketmaker.itools.pmxml.frontend;

import java.io.Serializable;

/**
 * Stand-in for the host's exchange-data response: the answer as XML bytes.
 */
public class PmxmlExchangeDataResponse implements Serializable {
  private static final long serialVersionUID = 1L;

  private final byte[] data;

  public PmxmlExchangeDataResponse(byte[] data) {
    this.data = data;
  }

  public byte[] getData() {
    return data;
  }
}
