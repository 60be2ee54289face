/*
 * Functional interface for exchange-data handlers: it takes a session token and a typed request
 * and returns a typed response, or throws PmxmlException.
 */
package com.aldetra.pms.exchangedata;

import de.marketmaker.itools.pmxml.frontend.PmxmlException;
import de.marketmaker.pmweb.exda.ExchangeDataRequest;
import de.marketmaker.pmweb.exda.ExchangeDataResponse;

@FunctionalInterface
public interface ExDaFunction<REQUEST extends ExchangeDataRequest, RESPONSE extends ExchangeDataResponse> {
    RESPONSE execute( String sessionToken, REQUEST request ) throws PmxmlException;
}
