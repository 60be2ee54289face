/*
 * Collects a path with its variables and the query parameters step by step, and each setter
 * returns the builder so calls can chain. build looks up the service URL through the call context
 * only at that point and assembles the URI.
 */
package com.aldetra.pms.rest;

import de.marketmaker.pmweb.exda.ServicesUrlName;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Builds a request URI from the service URL of the call context, a path with its variables, query
 * parameters and the query fields of the context's extended fields.
 */
public class RequestUriBuilder {

    private final CallContext mCallContext;
    private final ServicesUrlName mServicesUrlName;
    private String mPath = "";
    private Object[] mUriVariables = new Object[0];
    private final MultiValueMap<String, Object> mQueryParams = new LinkedMultiValueMap<>();

    public RequestUriBuilder(CallContext callContext, ServicesUrlName servicesUrlName) {
        mCallContext = callContext;
        mServicesUrlName = servicesUrlName;
    }

    /**
     * Replaces any earlier path and variables. The variables are only expanded in build, by
     * position.
     */
    public RequestUriBuilder setPath(String path, Object... uriVariables) {
        mPath = path;
        mUriVariables = uriVariables;
        return this;
    }

    /**
     * Repeats the parameter once for each value, so sort with a and b gives sort=a&sort=b. Calling
     * again with the same name appends more values.
     */
    public RequestUriBuilder addQueryParam(String name, Object... values) {
        for (Object value : values) {
            mQueryParams.add(name, value);
        }
        return this;
    }

    public URI build() {
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(mCallContext.getServiceUrl(mServicesUrlName)).path(mPath);
        // The builder's own parameters come first, in insertion order, followed by the extended
        // query fields.
        for (Map.Entry<String, List<Object>> param : mQueryParams.entrySet()) {
            builder.queryParam(param.getKey(), param.getValue().toArray());
        }
        ExtendedFields fields = mCallContext.getExtendedFields();
        if (fields != null && fields.hasQueryFields()) {
            for (Map.Entry<String, String> field : fields.getQueryFieldMap().entrySet()) {
                builder.queryParam(field.getKey(), field.getValue());
            }
        }
        // Variables are expanded before encoding, so their values are encoded in the URI too.
        return builder.buildAndExpand(mUriVariables).encode().toUri();
    }
}
