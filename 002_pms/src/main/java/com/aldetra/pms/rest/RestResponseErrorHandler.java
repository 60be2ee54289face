package com.aldetra.pms.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.aldetra.pms.exchangedata.ServiceStatusContainer;
import com.aldetra.pms.exchangedata.ServiceStatusHelp;

import de.marketmaker.pmweb.exda.ServiceStatus;
import de.marketmaker.pmweb.exda.ServiceStatusEnum;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.DefaultResponseErrorHandler;

/**
 * RestTemplate Error Handler extended by methods providing direct access to the ServiceStatus.
 */
public class RestResponseErrorHandler extends DefaultResponseErrorHandler
{
    /**
     * May be null; the status is then only kept in this handler and never forwarded.
     */
    private ServiceStatusContainer mStatusContainer;
    private ServiceStatus mStatus = null;

    /**
     * Creates a new instance of {@link RestResponseErrorHandler}.
     * 
     * @param serviceStatusContainer
     */
    public RestResponseErrorHandler(ServiceStatusContainer serviceStatusContainer)
    {
        mStatusContainer = serviceStatusContainer;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.springframework.web.client.DefaultResponseErrorHandler#hasError(org.springframework.http.client.ClientHttpResponse)
     */
    @Override
    public boolean hasError(ClientHttpResponse response)
    {
        // Always build the ServiceStatus in handleError()
        return true;
    }

    /**
     * True if no error occured.
     * 
     * @return True if no error occured.
     */
    public boolean isOk()
    {
        // False until a response has been handled, because mStatus starts as null.
        return mStatus != null && mStatus.getStatus() == ServiceStatusEnum.SRS_OK;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.springframework.web.client.DefaultResponseErrorHandler#handleError(org.springframework.http.client.ClientHttpResponse)
     */
    @Override
    public void handleError(ClientHttpResponse response) throws IOException
    {
        // hasError always answers true, so this runs for every response, 2xx included. The stored
        // status therefore always reflects the most recent call, successful or not.
        ServiceStatus status = buildStatus(response);
        setServiceStatus(status);
    }

    /**
     * The last {@link ServiceStatus} buildet.
     * 
     * @return The last {@link ServiceStatus} buildet.
     */
    public ServiceStatus getServiceStatus()
    {
        return mStatus;
    }

    /**
     * Set a new {@link ServiceStatus}.
     * 
     * @param status
     */
    public void setServiceStatus(ServiceStatus status)
    {
        mStatus = status;
        if (mStatusContainer != null) {
            mStatusContainer.setServiceStatus(mStatus);
        }
    }

    /**
     * Build the {@link ServiceStatus} of {@link ClientHttpResponse}.
     * 
     * @param response
     * @return Returns the {@link ServiceStatus} of {@link ClientHttpResponse}.
     * @throws IOException
     */
    protected ServiceStatus buildStatus(ClientHttpResponse response) throws IOException
    {
        ServiceStatus status;
        try {
            status = ServiceStatusHelp.buildServiceStatus(response.getStatusCode());
        } catch (IllegalArgumentException ex) {
            // An unknown raw status code makes getStatusCode throw, so the status is built from
            // that exception instead.
            status = ServiceStatusHelp.buildServiceStatus(ex);
        }

        // Set response message.
        // On success use statusCode/statusText. Otherwise try to parse the payload
        // as JSON and use its 'message' field if that is text. Otherwise just use payload.
        if (status.getStatus() == ServiceStatusEnum.SRS_OK) {
            // The success path never reads the body, so it is left for the normal message
            // conversion.
            status.setResponseMessage(response.getStatusCode() + " (" + response.getRawStatusCode() + ") "
                    + response.getStatusText());
        }
        else {
            // This reads the whole body into memory with the platform default charset and consumes
            // the stream.
            String message = IOUtils.toString(response.getBody(), Charset.defaultCharset());
            try {
                ObjectMapper mapper = new ObjectMapper();
                // Any parse failure, such as non-JSON or an empty body, is swallowed, and the raw
                // text is kept.
                JsonNode bodyObj = mapper.readValue(message, JsonNode.class);
                if (bodyObj.path("message").isTextual()) {
                    message = bodyObj.get("message").textValue();
                }
            } catch (Exception excIgnore) {
                // just take message as plain text
            }
            // Bodies up to 2100 characters are kept whole. A 5000-character body becomes the first
            // 999 characters, then "...", then the last 1000, for 2002 characters.
            if (message.length() > 2100) {
                // make small - we do not want to have megabytes in logs/exceptions
                message = message.substring(0, 999) + "..." + message.substring(message.length() - 1000);
            }
            status.setResponseMessage(message);
        }
        return status;
    }
}
