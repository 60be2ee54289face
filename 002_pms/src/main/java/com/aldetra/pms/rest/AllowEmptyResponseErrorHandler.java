/*
 * Error handler that builds its status like RestResponseErrorHandler, but turns a 404 Not Found
 * into the status built for 200 OK.
 */
package com.aldetra.pms.rest;

import com.aldetra.pms.exchangedata.ServiceStatusContainer;
import com.aldetra.pms.exchangedata.ServiceStatusHelp;

import de.marketmaker.pmweb.exda.ServiceStatus;

import java.io.IOException;

import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;

public class AllowEmptyResponseErrorHandler extends RestResponseErrorHandler {

  public AllowEmptyResponseErrorHandler(ServiceStatusContainer serviceStatusContainer) {
    super(serviceStatusContainer);
  }

  @Override
  protected ServiceStatus buildStatus(ClientHttpResponse response) throws IOException {
    ServiceStatus status = super.buildStatus(response);

    // Only a 404 is replaced here; every other status from the parent is returned unchanged.
    if(status.getStatusCode().intValue() == HttpStatus.NOT_FOUND.value()) {
      status = ServiceStatusHelp.buildServiceStatus(HttpStatus.OK);
    }

    return status;
  }

}
