package com.aldetra.pms.secadmin.stubs;

import com.aldetra.pms.rest.CallContext;
import com.aldetra.pms.rest.Stub;

import java.util.Map;

import org.springframework.http.ResponseEntity;

/**
 * Calls of the security admin: the end users of the internal postbox, as JSON objects.
 */
@SuppressWarnings("rawtypes")
public interface SecurityAdminStub extends Stub {

  ResponseEntity<Map> registerUser(CallContext callContext, Map<String, Object> user);

  ResponseEntity<Map> getUser(CallContext callContext, String userId);

  ResponseEntity<Map> updateUser(CallContext callContext, String userId, Map<String, Object> user);
}
