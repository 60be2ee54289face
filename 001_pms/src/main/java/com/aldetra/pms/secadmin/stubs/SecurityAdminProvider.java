/*
 * Sends the security admin's user calls below its service URL: POST /users registers a user, and
 * GET or PUT /users/{userId} reads or replaces one user. Each answer comes back as a raw map.
 */
package com.aldetra.pms.secadmin.stubs;

import com.aldetra.pms.rest.CallContext;
import com.aldetra.pms.rest.RestRequester;
import com.aldetra.pms.rest.StandardStub;

import de.marketmaker.pmweb.exda.ServicesUrlName;

import java.util.Map;

import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * REST provider of the security admin.
 */
@SuppressWarnings("rawtypes")
public class SecurityAdminProvider extends StandardStub implements SecurityAdminStub {

  @Override
  public ServicesUrlName getServicesUrlName() {
    return ServicesUrlName.SUN_SECURITY_ADMIN;
  }

  @Override
  public ResponseEntity<Map> registerUser(CallContext callContext, Map<String, Object> user) {
    // There is no user id in the path here; SecAdminClient reads the new id from the response map.
    return RestRequester.create(callContext)
        .request(getUriBuilder(callContext).setPath("/users"), HttpMethod.POST, user, Map.class);
  }

  @Override
  public ResponseEntity<Map> getUser(CallContext callContext, String userId) {
    // The user id is expanded into the path, so /users/{userId} with id 42 becomes /users/42.
    return RestRequester.create(callContext)
        .request(getUriBuilder(callContext).setPath("/users/{userId}", userId), HttpMethod.GET, null, Map.class);
  }

  @Override
  public ResponseEntity<Map> updateUser(CallContext callContext, String userId, Map<String, Object> user) {
    return RestRequester.create(callContext)
        .request(getUriBuilder(callContext).setPath("/users/{userId}", userId), HttpMethod.PUT, user, Map.class);
  }
}
