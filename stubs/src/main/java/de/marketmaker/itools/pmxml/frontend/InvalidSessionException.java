package de.marketmaker.itools.pmxml.frontend;

/**
 * Stand-in for the host's exception for an unknown session.
 */
public class InvalidSessionException extends PmxmlException {
  private static final long serialVersionUID = 1L;

  public InvalidSessionException(String message) {
    super(message);
  }
}
