/*
 * Keeps the persons of the internal postbox in step with the security admin. toUser turns a person
 * into a map of email, first name and last name, and that map is posted to register a user,
 * compared with the stored user in checkUser, or put to update one. Each call gets its own status
 * container and error handler, and a bad status is logged and returned as null, false or ERROR
 * rather than thrown.
 */
package com.aldetra.pms.secadmin;

import com.aldetra.pms.exchangedata.DirectServiceStatusContainer;
import com.aldetra.pms.exchangedata.ServiceStatusHelp;
import com.aldetra.pms.rest.CallContext;
import com.aldetra.pms.rest.RestResponseErrorHandler;
import com.aldetra.pms.rest.StandardClient;
import com.aldetra.pms.secadmin.stubs.SecurityAdminStub;

import de.marketmaker.pmweb.exda.PersonInitData;
import de.marketmaker.pmweb.exda.RegisterUserRequest;
import de.marketmaker.pmweb.exda.RegisterUserResponse;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.http.ResponseEntity;

/**
 * Client of the security admin, where the persons of the internal postbox are registered.
 */
@SuppressWarnings("rawtypes")
public class SecAdminClient extends StandardClient<SecurityAdminStub> {

  public enum CheckUserResult { UNCHANGED, CHANGED, ERROR }

  /**
   * @return the response holding the new user's id, or null if the registration failed
   */
  public RegisterUserResponse registerUser(CallContext callContext, RegisterUserRequest request) {
    DirectServiceStatusContainer status = new DirectServiceStatusContainer();
    ResponseEntity<Map> response = call(callContext, new RestResponseErrorHandler(status),
        stub -> stub.registerUser(callContext, toUser(request.getPerson())));
    if (!ServiceStatusHelp.isOk(status.getServiceStatus()) || response.getBody() == null) {
      logger.error("Registering the user failed: " + status.getServiceStatus().getResponseMessage());
      return null;
    }
    RegisterUserResponse result = new RegisterUserResponse();
    // The new id is read from the id field of the raw map; a missing id gives an ID of null.
    result.setID((String) response.getBody().get("id"));
    return result;
  }

  /**
   * Compares the person with the user registered under its account UUID.
   */
  public CheckUserResult checkUser(CallContext callContext, PersonInitData person) {
    DirectServiceStatusContainer status = new DirectServiceStatusContainer();
    ResponseEntity<Map> response = call(callContext, new RestResponseErrorHandler(status),
        stub -> stub.getUser(callContext, person.getAccountUUID()));
    if (!ServiceStatusHelp.isOk(status.getServiceStatus()) || response.getBody() == null) {
      logger.error("Checking the user " + person.getAccountUUID() + " failed: "
          + status.getServiceStatus().getResponseMessage());
      return CheckUserResult.ERROR;
    }
    Map registered = response.getBody();
    // Only the three mapped fields are compared, in map order. Extra fields of the stored user are
    // ignored, and a missing field counts as changed because get returns null.
    for (Map.Entry<String, Object> field : toUser(person).entrySet()) {
      // Values from toUser are never null, so this call cannot fail on the left side.
      if (!field.getValue().equals(registered.get(field.getKey()))) {
        return CheckUserResult.CHANGED;
      }
    }
    return CheckUserResult.UNCHANGED;
  }

  public boolean updateUser(CallContext callContext, PersonInitData person) {
    DirectServiceStatusContainer status = new DirectServiceStatusContainer();
    call(callContext, new RestResponseErrorHandler(status),
        stub -> stub.updateUser(callContext, person.getAccountUUID(), toUser(person)));
    return ServiceStatusHelp.isOk(status.getServiceStatus());
  }

  private static Map<String, Object> toUser(PersonInitData person) {
    Map<String, Object> user = new LinkedHashMap<>();
    // String.valueOf turns a null field into the text "null", so a person without an email is sent
    // and compared using that text.
    user.put("email", String.valueOf(person.getEmail()));
    user.put("first_name", String.valueOf(person.getVorname()));
    user.put("last_name", String.valueOf(person.getNachname()));
    return user;
  }
}
