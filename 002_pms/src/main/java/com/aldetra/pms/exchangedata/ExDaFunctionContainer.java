/*
 * Binds a function key to a typed handler and to the request and response classes the JAXB handler
 * needs. exchangeData converts the generic request to REQUEST with jaxbHandler.in, runs the
 * handler with the session token, and converts RESPONSE back with jaxbHandler.out under the
 * request's key. A RestClientException from the handler becomes an error response only when
 * RESPONSE can carry a service status; otherwise it propagates.
 */
package com.aldetra.pms.exchangedata;

import de.marketmaker.itools.pmweb.PmJaxbHandler;
import de.marketmaker.itools.pmxml.frontend.PmxmlException;
import de.marketmaker.itools.pmxml.frontend.PmxmlExchangeDataRequest;
import de.marketmaker.itools.pmxml.frontend.PmxmlExchangeDataResponse;
import de.marketmaker.pmweb.exda.ExchangeDataRequest;
import de.marketmaker.pmweb.exda.ExchangeDataResponse;
import de.marketmaker.pmweb.exda.ResponseWithServiceStatus;
import de.marketmaker.pmweb.exda.ServiceStatus;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.client.RestClientException;

public class ExDaFunctionContainer<REQUEST extends ExchangeDataRequest, RESPONSE extends ExchangeDataResponse>
{
    private final Log logger = LogFactory.getLog( getClass() );

    private Class<REQUEST> requestClass;
    private Class<RESPONSE> responseClass;
    private ExDaFunction<REQUEST,RESPONSE> func;
    private String key;


    public ExDaFunctionContainer( String key, Class<REQUEST> inputClass, Class<RESPONSE> outputClass,
                                  ExDaFunction<REQUEST,RESPONSE> func )
    {
        this.key = key;
        this.requestClass = inputClass;
        this.responseClass = outputClass;
        this.func = func;
    }


    public String getKey()
    {
        return key;
    }


    public PmxmlExchangeDataResponse exchangeData( PmxmlExchangeDataRequest request, PmJaxbHandler jaxbHandler )
            throws PmxmlException
    {
        // This local key comes from the request, not from the field, and is used for both
        // conversions and for logging.
        String key = request.getFunctionKey();
        logger.trace("enter <exchangeData> : key=" + key);

        REQUEST innerRequest = jaxbHandler.in(requestClass, request, key);
        RESPONSE innerResponse;
        try
        {
            // Only RestClientException is caught here; PmxmlException and other runtime exceptions
            // pass straight through.
            innerResponse = func.execute( request.getSessionToken(), innerRequest);
        }
        catch( RestClientException e )
        {
            // ToDo: maybe i need to get some parts of the exception message as a correct service status response again...
            logger.error( e );
            // A response type without a service status has no way to report the failure, so the
            // original exception is rethrown.
            if ( !(ResponseWithServiceStatus.class.isAssignableFrom( responseClass )) ) throw e;

            try
            {
                // This needs a public no-arg constructor. If building the instance or the status
                // fails, that failure is only logged and the original RestClientException is
                // rethrown instead.
                innerResponse = responseClass.newInstance();
                ServiceStatus status = ServiceStatusHelp.buildServiceStatus( e );
                ((ResponseWithServiceStatus) innerResponse).setServiceStatus( status );
            }
            catch( Exception ce )
            {
                logger.warn( ce );
                throw e;
            }
        }

        PmxmlExchangeDataResponse response = jaxbHandler.out(innerResponse, key);
        logger.trace("exit <exchangeData> : key=" + key);
        return response;
    }

}
