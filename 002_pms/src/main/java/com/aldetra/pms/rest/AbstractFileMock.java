package com.aldetra.pms.rest;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.ResponseEntity;

/**
 * base class for file-based rest stubs
 */
public abstract class AbstractFileMock implements Stub {
  protected final Log logger = LogFactory.getLog(getClass());

  /**
   * When null, the base path is taken from the service URL in the call context.
   */
  private String mBasePath;


  protected AbstractFileMock(String basePath) {
    mBasePath = basePath;
    logger.info("Instance of stub created: " + getClass().getCanonicalName());
    logger.info("fix basePath: " + mBasePath);
  }

  protected AbstractFileMock() {
    logger.info("Instance of stub created: " + getClass().getCanonicalName());
  }

  /**
   * path of the restresponse folder holding the files stored for this stub,
   * below the fixed base path or else the service url
   */
  public String getRequestUrl(CallContext context) {
    String url = mBasePath;
    if (url == null) {
      url = context.getServiceUrl(getServicesUrlName());
    }

    // Ensures one separator before the restresponse folder: "/data" and "/data/" both give
    // "/data/restresponse/".
    if (!url.endsWith(File.separator)) {
      url += File.separator;
    }

    url += "restresponse" + File.separator;

    return url;
  }

  /**
   * loads the serialized stub call object for the calling stub method and returns its response-object
   *
   * destination
   *  <requestUrl>/<stub-classname without FileMock>Provider_<stub-methodname>.ser
   *
   */
  protected ResponseEntity readResponseObj(CallContext context) {
    ResponseEntity responseEntity = null;
    try {
      // destination lookup via stack information
      //
      String className = Thread.currentThread().getStackTrace()[2].getClassName();
      // The class name must contain "FileMock": "a.b.FooFileMock" gives "FooProvider". Without it,
      // substring throws and null is returned.
      className = className.substring(className.lastIndexOf('.')+1, className.indexOf("FileMock")) + "Provider";
      String fName = getRequestUrl(context) + className + "_" + Thread.currentThread().getStackTrace()[2].getMethodName() + ".ser";

      try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(fName))) {
        RestResponseLogObj restResponseLogObj = (RestResponseLogObj) in.readObject();

        // deserialize response-object; the stream is closed on leaving
        //
        responseEntity = restResponseLogObj.getResponseObject();
      }
    } catch (Exception exc) {
      logger.error(exc);
    }

    return responseEntity;
  }

  @Override
  public ServiceHealth getHealthStatus(CallContext callContext, long timeout) {
    return new ServiceHealth(ServiceHealthStatusEnum.UP);
  }

  @Override
  public void updateHealthStatus(CallContext callContext) {

  }
}
