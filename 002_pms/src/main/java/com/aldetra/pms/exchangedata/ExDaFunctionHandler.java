/*
 * Registry of exchange-data functions keyed by function key, built on HashMap, so add replaces an
 * earlier container with the same key. exchangeData looks up the request's key and delegates to
 * the matching container with one shared PmJaxbHandler. exchangeDataEx additionally passes the
 * request, and a found response, to ObjLogger under file names derived from the key.
 */
package com.aldetra.pms.exchangedata;

import com.aldetra.pms.commons.ObjLogger;

import de.marketmaker.itools.pmweb.PmJaxbHandler;
import de.marketmaker.itools.pmxml.frontend.PmxmlException;
import de.marketmaker.itools.pmxml.frontend.PmxmlExchangeDataRequest;
import de.marketmaker.itools.pmxml.frontend.PmxmlExchangeDataResponse;
import de.marketmaker.pmweb.exda.ExchangeDataRequest;
import de.marketmaker.pmweb.exda.ExchangeDataResponse;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExDaFunctionHandler extends HashMap<String, ExDaFunctionContainer<? extends ExchangeDataRequest, ? extends ExchangeDataResponse> >
{
    private final Log logger = LogFactory.getLog( getClass() );
    private final ObjLogger objLogger = ObjLogger.getLog();

    private PmJaxbHandler jaxbHandler = new PmJaxbHandler();


    public void add( ExDaFunctionContainer<? extends ExchangeDataRequest, ? extends ExchangeDataResponse> exchangeDataFunction )
    {
        super.put( exchangeDataFunction.getKey(), exchangeDataFunction );
    }


    public PmxmlExchangeDataResponse exchangeData( PmxmlExchangeDataRequest request ) throws PmxmlException
    {
        String key = request.getFunctionKey();
        // A raw type is used so the call compiles against the wildcard-typed container.
        ExDaFunctionContainer function = this.get(key);
        PmxmlExchangeDataResponse response = null;

        // An unknown key gives a null response rather than an exception.
        if ( function!=null )
        {
            response = function.exchangeData( request, jaxbHandler );
        }

        return response;
    }


    public PmxmlExchangeDataResponse exchangeDataEx( PmxmlExchangeDataRequest request )
            throws PmxmlException, ExDaFunctionNotImplemented
    {
        objLogger.logObject( request, "pmxmlrequest", request.getFunctionKey() + "_request.ser");
        PmxmlExchangeDataResponse response = exchangeData( request );
        // The request is always logged, but the response only when a function matched the key.
        if ( response != null ) {
            objLogger.logObject( response, "pmxmlresponse", request.getFunctionKey() + "_response.ser");
        }
        return response;
    }

}
