package de.marketmaker.itools.pmxml.frontend;

/**
 * Stand-in for the host's checked exchange-data exception.
 */
public class PmxmlException extends Exception {
  private static final long serialVersionUID = 1L;

  public PmxmlException(String message) {
    super(message);
  }
}
