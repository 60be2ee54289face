/*
 * Builds ServiceStatus objects from HTTP statuses, from exceptions or from explicit values, and
 * tests statuses for success. The HTTP mapping picks a category from the status series, then
 * overrides it for timeout and authorization codes. The exception mapping unwraps
 * ExecutionException chains and copies a status carried by ServiceStatusException; any other
 * exception is reported as an unknown error with its cause messages joined, and overlong text is
 * cut in the middle.
 */
package com.aldetra.pms.exchangedata;

import de.marketmaker.pmweb.exda.ServiceStatus;
import de.marketmaker.pmweb.exda.ServiceStatusEnum;

import java.math.BigInteger;
import java.util.concurrent.ExecutionException;

import org.springframework.http.HttpStatus;
import org.springframework.security.oauth2.common.exceptions.OAuth2Exception;

public class ServiceStatusHelp
{
    public static ServiceStatus buildServiceStatus( HttpStatus httpStatus )
    {
        ServiceStatus serviceStatus = new ServiceStatus();

        // 1xx and 3xx series fall to the default branch and become SRS_UNKNOWN_ERROR.
        HttpStatus.Series series = HttpStatus.Series.valueOf( httpStatus );
        switch( series )
        {
            case SUCCESSFUL:
                serviceStatus.setStatus( ServiceStatusEnum.SRS_OK );
                break;
            case SERVER_ERROR:
            case CLIENT_ERROR:
                serviceStatus.setStatus( ServiceStatusEnum.SRS_TECHNICAL_ERROR );
                break;
            default:
                serviceStatus.setStatus( ServiceStatusEnum.SRS_UNKNOWN_ERROR );
                break;
        }

        // This runs after the series mapping and overrides it. For example, 504 is first set to
        // technical error by SERVER_ERROR, then to SRS_TIME_OUT here; 401, 402 and 403 become
        // SRS_NOT_AUTHORIZED.
        switch( httpStatus )
        {
            case REQUEST_TIMEOUT:
            case GATEWAY_TIMEOUT:
                serviceStatus.setStatus( ServiceStatusEnum.SRS_TIME_OUT );
                break;
            case PAYMENT_REQUIRED:
            case UNAUTHORIZED:
            case FORBIDDEN:
                serviceStatus.setStatus( ServiceStatusEnum.SRS_NOT_AUTHORIZED );
                break;
            default: break;
        }

        // The numeric code and the reason phrase are always set; for example, 404 gives code 404
        // and "Not Found".
        serviceStatus.setStatusCode( BigInteger.valueOf( httpStatus.value()) );
        serviceStatus.setStatusString( httpStatus.getReasonPhrase() );
        return serviceStatus;
    }


    public static ServiceStatus buildServiceStatus( Exception exceptionToProcess )
    {
        // decode java ConcurrencyExecution
        Exception exception = exceptionToProcess;
        // Unwraps nested ExecutionExceptions, so one that wraps a ServiceStatusException yields
        // the inner exception. The loop stops at a null cause or at a cause that is not an
        // Exception, such as an Error.
        while ( exception instanceof ExecutionException )
        {
            if( exception.getCause() instanceof Exception )
            {
                exception = (Exception) exception.getCause();
            }
            else
            {
                break;
            }
        }

        // check if its our specific Pm exception
        if ( exception instanceof ServiceStatusException )
        {
            ServiceStatus serviceStatusFromException = ((ServiceStatusException) exception).getServiceStatus();

            // The fields are copied into a new object, so setting the status string below leaves
            // the status held by the exception unchanged.
            ServiceStatus serviceStatus = new ServiceStatus();
            serviceStatus.setStatus( serviceStatusFromException.getStatus() );
            serviceStatus.setStatusCode( serviceStatusFromException.getStatusCode() );
            serviceStatus.setStatusOrigin( serviceStatusFromException.getStatusOrigin() );
            serviceStatus.setResponseMessage( serviceStatusFromException.getResponseMessage() );
            // For example, message "load failed" with status string "Not Found" gives "load
            // failed: Not Found".
            serviceStatus.setStatusString( exception.getMessage() + ": " + serviceStatusFromException.getStatusString() );
            return serviceStatus;
        }

        // its an internal or unknown error
        ServiceStatus serviceStatus = new ServiceStatus();
        serviceStatus.setStatus( ServiceStatusEnum.SRS_UNKNOWN_ERROR );

        // try to extract a http code for buildServiceStatus
        if ( exception instanceof OAuth2Exception )
        {
            // The OAuth2 HTTP error code becomes the numeric code, while the status stays
            // SRS_UNKNOWN_ERROR.
            serviceStatus.setStatusCode( BigInteger.valueOf(( (OAuth2Exception)exception ).getHttpErrorCode()) );
        }
        else
        {
            // exchange-data semantics for unknown status
            serviceStatus.setStatusCode( BigInteger.ZERO );
        }

        // collect this exception and all sub execeptions
        StringBuilder message = new StringBuilder();
        if ( exception.getMessage() != null ) message.append(exception.getMessage());
        Throwable cause = exception.getCause();
        while ( cause!=null ) {
            message.append(" | ").append( cause.getMessage() );
            cause = cause.getCause();
        }
        // Example: a 3000-character message has indexes 1000 to 2000 replaced by "...", leaving
        // 1000 + 3 + 1000 = 2003 characters. Messages of 2001 to 2100 characters are left intact.
        if ( message.length() > 2100 ) {
            // keep only the first and the last 1000 chars of an overlong message
            message.replace(1000, message.length() - 1000, "...");
        }
        serviceStatus.setStatusString( message.toString() );
        serviceStatus.setStatusOrigin( exception.getClass().getCanonicalName() );
        return serviceStatus;
    }


    public static ServiceStatus buildServiceStatus(
            ServiceStatusEnum statusEnum, BigInteger statusCode, String statusMessage )
    {
        ServiceStatus serviceStatus = new ServiceStatus();
        serviceStatus.setStatus( statusEnum );
        serviceStatus.setStatusCode( statusCode );
        // Uses the same middle cut as the exception path; a null message passes through unchanged.
        if ( statusMessage != null && statusMessage.length() > 2100 ) {
            StringBuilder sb = new StringBuilder(statusMessage);
            sb.replace(1000, statusMessage.length() - 1000, "...");
            statusMessage = sb.toString();
        }
        serviceStatus.setStatusString( statusMessage );
        return serviceStatus;
    }


    public static ServiceStatus buildServiceStatusOk()
    {
        return buildServiceStatus(HttpStatus.OK);
    }


    public static boolean isStatusOk( HttpStatus httpStatus )
    {
        // True only for the 2xx series, including codes such as 204.
        return buildServiceStatus(httpStatus).getStatus() == ServiceStatusEnum.SRS_OK;
    }


    public static boolean isOk( ServiceStatus serviceStatus )
    {
        // A null status counts as not OK.
        return ( serviceStatus != null &&  serviceStatus.getStatus()== ServiceStatusEnum.SRS_OK);
    }

}
