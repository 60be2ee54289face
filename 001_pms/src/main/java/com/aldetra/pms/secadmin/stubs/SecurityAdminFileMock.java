/*
 * Answers each security admin call with readResponseObj for the call context, ignoring the user id
 * and the user map. It reports the same service name as SecurityAdminProvider.
 */
package com.aldetra.pms.secadmin.stubs;

import com.aldetra.pms.rest.AbstractFileMock;
import com.aldetra.pms.rest.CallContext;

import de.marketmaker.pmweb.exda.ServicesUrlName;

import java.util.Map;

import org.springframework.http.ResponseEntity;

/**
 * Replays the responses {@link SecurityAdminProvider} recorded in the object log.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class SecurityAdminFileMock extends AbstractFileMock implements SecurityAdminStub {

  public SecurityAdminFileMock(String basePath) {
    // Passes the base path on to AbstractFileMock unchanged.
    super(basePath);
  }

  @Override
  public ServicesUrlName getServicesUrlName() {
    return ServicesUrlName.SUN_SECURITY_ADMIN;
  }

  @Override
  public ResponseEntity<Map> registerUser(CallContext callContext, Map<String, Object> user) {
    return readResponseObj(callContext);
  }

  @Override
  public ResponseEntity<Map> getUser(CallContext callContext, String userId) {
    return readResponseObj(callContext);
  }

  @Override
  public ResponseEntity<Map> updateUser(CallContext callContext, String userId, Map<String, Object> user) {
    return readResponseObj(callContext);
  }
}
