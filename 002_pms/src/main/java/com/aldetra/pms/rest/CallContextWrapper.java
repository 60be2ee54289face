/*
 * Wraps another CallContext and forwards template, service URL, realm, language, crypto and key
 * lookups to it. It keeps its own error handler, handler stack and extended field map, so handlers
 * pushed here leave the wrapped context untouched.
 */
package com.aldetra.pms.rest;

import de.marketmaker.pmweb.exda.ServicesUrlName;

import java.util.Stack;

import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class CallContextWrapper extends CallContext {
  private final CallContext mDelegate;

  private RestResponseErrorHandler mErrorHandler;
  private Stack<RestResponseErrorHandler> mErrorHandlerStack = new Stack<>();

  // extended field map for service-calls
  private ExtendedFields mExtendedFields = null;

  public CallContextWrapper(CallContext delegate) {
    // The superclass gets no session context; every superclass method that would use it is
    // overridden here to call the delegate.
    super(null);
    mDelegate = delegate;
  }

  @Override
  public RestTemplate getRestTemplate() {
    return mDelegate.getRestTemplate();
  }

  @Override
  String getServiceUrl(ServicesUrlName serviceKey) {
    return mDelegate.getServiceUrl(serviceKey);
  }

  @Override
  public String getRealm() {
    return mDelegate.getRealm();
  }

  @Override
  public String getLanguage() {
    return mDelegate.getLanguage();
  }

  @Override
  public String encrypt(String plainText) throws RestClientException {
    return mDelegate.encrypt(plainText);
  }

  @Override
  public String decrypt(String encrypted) throws RestClientException {
    return mDelegate.decrypt(encrypted);
  }

  @Override
  public String getEncryptionKey() {
    return mDelegate.getEncryptionKey();
  }

  @Override
  public RestResponseErrorHandler getErrorHandler() {
    return mErrorHandler;
  }

  @Override
  public void setErrorHandler(RestResponseErrorHandler errorHandler) {
    mErrorHandler = errorHandler;
  }

  @Override
  public void pushErrorHandler(RestResponseErrorHandler errorHandler) {
    // Pushing null replaces the current handler without saving it, so the next pop returns to the
    // handler saved by an earlier push.
    if (errorHandler != null) {
      mErrorHandlerStack.push(mErrorHandler);
    }
    mErrorHandler = errorHandler;
  }

  @Override
  public void popErrorHandler() {
    if (!mErrorHandlerStack.empty()) {
      mErrorHandler = mErrorHandlerStack.pop();
    }
  }

  /**
   * This field is separate from the inherited getExtendedFields and setExtendedFields, which use
   * the superclass field.
   */
  public ExtendedFields getExtendedFieldMap() {
    return mExtendedFields;
  }

  public void setExtendedFieldMap(ExtendedFields extendedFields) {
    this.mExtendedFields = extendedFields;
  }
}
