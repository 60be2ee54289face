/*
 * Holds per-call state for REST service calls on top of a SessionContext. Template, service URL,
 * realm and language lookups are forwarded to the session, and an optional language override takes
 * precedence. Encryption goes through a lazily built Crypt keyed by the realm and the decrypted
 * session key. The context also keeps the current error handler with a push/pop stack, plus
 * optional extended fields. A static ThreadLocal lets code reach the context bound to the running
 * thread.
 */
package com.aldetra.pms.rest;

import com.aldetra.pms.commons.Crypt;

import de.marketmaker.itools.pmxml.frontend.PmxmlCryptUtil;
import de.marketmaker.pmweb.exda.ServicesUrlName;

import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Stack;

import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class CallContext {

  // CallContext bound to the current thread
  private static ThreadLocal<CallContext> threadCallContext = new ThreadLocal<>();

  /**
   * Each thread sees only the context it set itself; getThreadCallContext returns null on a thread
   * that never set one.
   */
  public static void setThreadCallContext(CallContext callContext) {
    threadCallContext.set(callContext);
  }

  public static CallContext getThreadCallContext() {
    return threadCallContext.get();
  }


  private final SessionContext sessionContext;

  private RestResponseErrorHandler mErrorHandler;
  /**
   * Handlers replaced by pushErrorHandler are saved here so that popErrorHandler can restore them
   * in reverse order.
   */
  private Stack<RestResponseErrorHandler> mErrorHandlerStack = new Stack<>();

  // if set it overrides the language of the sessionContext
  private String mLanguage = null;

  private Crypt mCrypt = null;


  // extendedFields (header query body) for service-calls
  private ExtendedFields mExtendedFields = null;

  /**
   * Key used to decrypt base64 encoded settings in getEncryptionKey and decryptSetting.
   */
  private static final String SETTING_PK = "<setting-key>";


  public CallContext(SessionContext delegate) {
    sessionContext = delegate;
  }

  public CallContext(SessionContext delegate, String language) {
    sessionContext = delegate;
    mLanguage = language;
  }

  public RestTemplate getRestTemplate() {
    return sessionContext.getRestTemplate();
  }

  String getServiceUrl(ServicesUrlName serviceKey) {
    return sessionContext.getServiceUrl(serviceKey);
  }

  public String getRealm() {
    return sessionContext.getRealm();
  }

  public String getLanguage() {
    if (mLanguage != null) {
      return mLanguage;
    }
    return sessionContext.getLanguage();
  }

  public synchronized String encrypt(String plainText) throws RestClientException {
    try {
      // Checked security errors are rethrown as RestClientException, so callers handle only
      // Spring's unchecked client exception.
      return getCrypt().encrypt(plainText);
    } catch (GeneralSecurityException e) {
      throw new RestClientException("error on encrypt", e);
    }
  }

  public synchronized String decrypt(String encrypted) throws RestClientException {
    try {
      return getCrypt().decrypt(encrypted);
    } catch (GeneralSecurityException rce) {
      throw new RestClientException("error on decrypt.", rce);
    }
  }

  public String getEncryptionKey() {
    String secret = sessionContext.getEncryptionKeyC();
    // A null or empty key skips decryption, and a null key is returned as an empty string.
    if (secret != null && secret.length() > 0) {
      // incoming secret is encryptionKeyC (encrypted and base64 encoded)
      byte[] encryptedKey = Base64.getDecoder().decode(secret);
      try {
        // If decryption throws, the error is dropped and the base64 text is returned unchanged; a
        // value that is not valid base64 throws earlier, in the decode call above.
        secret = PmxmlCryptUtil.decrypt(SETTING_PK, encryptedKey);
        int idx = secret.indexOf(0); // cut any additional data behind \0
        if (idx >= 0) {
          secret = secret.substring(0, idx);
        }
      } catch (Exception ignore) {
      }
    }
    return secret == null ? "" : secret;
  }

  // decrypts an encrypted and base64 encoded setting without a sessionContext
  static String decryptSetting(String secret) {
    if (secret != null && secret.length() > 0) {
      byte[] encryptedKey = Base64.getDecoder().decode(secret);
      try {
        secret = PmxmlCryptUtil.decrypt(SETTING_PK, encryptedKey);
        int idx = secret.indexOf(0); // cut any additional data behind \0
        if (idx >= 0) {
          secret = secret.substring(0, idx);
        }
      } catch (Exception e) {
        // Unlike getEncryptionKey, a decryption failure here is thrown as an unchecked exception.
        throw new RuntimeException("Error on decryptSetting", e);
      }
    }
    return secret == null ? "" : secret;
  }

  private synchronized Crypt getCrypt() throws GeneralSecurityException {
    // Built once per context from the realm and the key at first use; a later change of the
    // session key does not reach an existing Crypt.
    if (mCrypt == null) {
      String secret = getEncryptionKey();
      mCrypt = new Crypt(sessionContext.getRealm(), secret);
    }
    return mCrypt;
  }

  public RestResponseErrorHandler getErrorHandler() {
    return mErrorHandler;
  }

  public void setErrorHandler(RestResponseErrorHandler errorHandler) {
    this.mErrorHandler = errorHandler;
  }

  public void pushErrorHandler(RestResponseErrorHandler errorHandler) {
    // The previous handler is saved even when it is null, so each push is undone by exactly one
    // pop.
    mErrorHandlerStack.push(mErrorHandler);
    mErrorHandler = errorHandler;
  }

  public void popErrorHandler() {
    // Popping more often than pushing leaves the current handler unchanged.
    if (!mErrorHandlerStack.empty()) {
      mErrorHandler = mErrorHandlerStack.pop();
    }
  }

  ExtendedFields getExtendedFields() {
    return mExtendedFields;
  }

  public void setExtendedFields(ExtendedFields extendedFields) {
    this.mExtendedFields = extendedFields;
  }

  public void clearExtendedFields() {
    this.mExtendedFields = null;
  }

}
