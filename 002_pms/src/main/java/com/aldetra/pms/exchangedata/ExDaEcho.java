/*
 * Answers an echo request with the request text in lower case, prefixed by the sender name given
 * at construction.
 */
package com.aldetra.pms.exchangedata;

import de.marketmaker.itools.pmxml.frontend.PmxmlException;
import de.marketmaker.pmweb.exda.EchoData;
import de.marketmaker.pmweb.exda.EchoDataRequest;
import de.marketmaker.pmweb.exda.EchoDataResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExDaEcho
{
    private final Log logger = LogFactory.getLog( getClass() );

    private String sender = "<unknown>";


    public ExDaEcho( String sender )
    {
        this.sender = sender;
    }


    public EchoDataResponse internalEcho( String sessionToken, EchoDataRequest request ) throws PmxmlException
    {
        logger.debug("<internalEcho>");
        EchoDataResponse response = new EchoDataResponse();
        EchoData data = new EchoData();
        // getData() and getText() are used directly, so a request without data or text throws
        // NullPointerException; toLowerCase() uses the JVM default locale.
        String msg = sender + " answers your request with an echo: " + request.getData().getText().toLowerCase();
        data.setText( msg );
        response.setData( data );
        return response;
    }

}
