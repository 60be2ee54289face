package de.marketmaker.itools.pmxml.frontend;

/**
 * Stand-in for the host's exchange-data service interface: answers one function call.
 */
public interface PmxmlExchangeData {
  PmxmlExchangeDataResponse exchangeData(PmxmlExchangeDataRequest request) throws PmxmlException;
}
