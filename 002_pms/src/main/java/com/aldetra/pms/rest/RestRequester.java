/*
 * Request headers and body are completed from the call context's extended fields. Header fields
 * are set on a fresh header map. Body fields are merged over the caller's body, which the shared
 * object mapper first turns into a map. The entity carries observe as its response callback, and
 * the exchange runs on the context's rest template at the URI the builder produces.
 */
package com.aldetra.pms.rest;

import com.aldetra.pms.commons.ObjLogger;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.RestClientException;

/**
 * Sends one request through the rest template of a call context. The raw response goes to the
 * context's error handler, when one is set, and the response entity is recorded in the object log
 * under the name of the calling provider method, where a file mock finds it.
 */
public class RestRequester {

    /** Frames between ObjLogger.logResponseEntity and the provider method calling request. */
    private static final int PROVIDER_STACK_DEPTH = 2;

    private final CallContext mCallContext;

    private RestRequester(CallContext callContext) {
        mCallContext = callContext;
    }

    public static RestRequester create(CallContext callContext) {
        return new RestRequester(callContext);
    }

    public ResponseEntity<Object> request(RequestUriBuilder uriBuilder, HttpMethod method) {
        return exchange(uriBuilder, method, null, Object.class);
    }

    public <T> ResponseEntity<T> request(RequestUriBuilder uriBuilder, HttpMethod method, Object body, Class<T> responseType) {
        return exchange(uriBuilder, method, body, responseType);
    }

    @SuppressWarnings("unchecked")
    private <T> ResponseEntity<T> exchange(RequestUriBuilder uriBuilder, HttpMethod method, Object body, Class<T> responseType) {
        ExtendedFields fields = mCallContext.getExtendedFields();
        HttpHeaders headers = new HttpHeaders();
        if (fields != null && fields.hasHeaderFields()) {
            headers.setAll(fields.getHeaderFieldMap());
        }
        Object requestBody = body;
        if (fields != null && fields.hasBodyFields()) {
            // Insertion order puts the converted body's keys first, and putAll then lets a body
            // field override a key of the same name. For example, body {a:1, b:2} with field b=3
            // is sent as {a:1, b:3}. With a null body, only the fields are sent.
            Map<String, Object> merged = new LinkedHashMap<>();
            if (body != null) {
                merged.putAll(RestTemplateFactory.getObjectMapper().convertValue(body, Map.class));
            }
            merged.putAll(fields.getBodyFieldMap());
            requestBody = merged;
        }
        // A content type is set only when something is sent, so a request with no body and no body
        // fields carries none.
        if (requestBody != null) {
            headers.setContentType(MediaType.APPLICATION_JSON);
        }

        ObservableHttpEntity<Object> entity = new ObservableHttpEntity<>(requestBody, this::observe, headers);
        ResponseEntity<T> response = mCallContext.getRestTemplate().exchange(uriBuilder.build(), method, entity, responseType);
        ObjLogger.getLog().logResponseEntity(response, "restresponse", PROVIDER_STACK_DEPTH);
        return response;
    }

    private void observe(ClientHttpResponse response) {
        RestResponseErrorHandler errorHandler = mCallContext.getErrorHandler();
        if (errorHandler != null) {
            try {
                // handleError runs only when hasError says so. RestResponseErrorHandler answers
                // true even for a 200, so it records a status for every response.
                if (errorHandler.hasError(response)) {
                    errorHandler.handleError(response);
                }
            } catch (IOException e) {
                // The IOException is wrapped in Spring's unchecked RestClientException so that a
                // read failure leaves through the exchange call.
                throw new RestClientException("Error handling the response", e);
            }
        }
    }
}
