package com.aldetra.pms.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * A {@link ResponseEntity} can not be serialized, but we need to hold it in the log. So we transform it to a {@link Serializable} object
 * loses the header but then should be usable to store for logging (One might later also include the headers since these are
 * {@link Serializable})
 */
public class RestResponseLogObj implements Serializable
{

    private static final long serialVersionUID = -6391945211014132285L;

    /**
     * The runtime class of the body is recorded so getResponseObject can read the JSON back into
     * the same type. A null body is stored as Object.class with the JSON text "null".
     */
    private Class mBodyClass;

    private String mJsonBody;

    private HttpStatus mStatus;

    /**
     * Creates a new instance of {@link RestResponseLogObj}.
     * 
     * @param responseEntity
     * @throws JsonProcessingException
     */
    public RestResponseLogObj(ResponseEntity responseEntity) throws JsonProcessingException
    {
        // This uses the shared factory mapper so date/time fields are written here the same way
        // they are read back later.
        final ObjectMapper mapper = RestTemplateFactory.getObjectMapper();
        mBodyClass = responseEntity.getBody() != null ? responseEntity.getBody().getClass() : Object.class;
        mJsonBody = mapper.writeValueAsString(responseEntity.getBody());
        mStatus = responseEntity.getStatusCode();
    }

    /**
     * Constructs the {@link ResponseEntity} from the stored values.
     * 
     * @return a {@link ResponseEntity}
     * @throws IOException
     */
    ResponseEntity getResponseObject() throws IOException
    {
        final ObjectMapper mapper = RestTemplateFactory.getObjectMapper();
        final Object body = mapper.readValue(mJsonBody, mBodyClass);
        // Only body and status are restored; headers were never stored.
        return new ResponseEntity(body, mStatus);
    }

}
