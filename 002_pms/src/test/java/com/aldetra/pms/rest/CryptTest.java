/*
 * Tests the decryption of stored settings and the encryption of session values. Settings are built
 * as PmxmlCryptUtil output in base64 and read back through ProxyConfig and
 * CallContext.decryptSetting. Session values go through CallContext: the result must equal what a
 * Crypt built from the session's realm and decrypted client key produces, must round-trip, and
 * must reject tampering. InternalCrypt is checked on its own for keyed, compressed messages that
 * get a fresh vector on each call.
 */
package com.aldetra.pms.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldetra.pms.commons.Crypt;
import com.aldetra.pms.commons.InternalCrypt;
import com.aldetra.pms.http.ProxyConfig;

import de.marketmaker.itools.pmxml.frontend.PmxmlCryptUtil;
import de.marketmaker.pmweb.exda.ServicesUrlName;

import java.security.GeneralSecurityException;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/** Settings and session encryption, Crypt and InternalCrypt. */
class CryptTest {

  private static String setting(String key, String value) throws GeneralSecurityException {
    return Base64.getEncoder().encodeToString(PmxmlCryptUtil.encrypt(key, value));
  }

  /** Replaces one character in the middle of a base64url text. */
  private static String tamper(String text) {
    // Any middle character becomes A, and an A becomes B, so the text always changes. It also
    // stays in the base64url alphabet, so decryption fails on the altered content rather than on
    // decoding.
    int i = text.length() / 2;
    return text.substring(0, i) + (text.charAt(i) == 'A' ? 'B' : 'A') + text.substring(i + 1);
  }

  private static SessionContext session(String encryptionKeyC) {
    // Only the realm, language and key are filled. The rest template and service URLs stay null,
    // which the crypto paths tested here do not touch.
    return new SessionContext() {
      public RestTemplate getRestTemplate() {
        return null;
      }

      public String getServiceUrl(ServicesUrlName serviceType) {
        return null;
      }

      public String getRealm() {
        return "realm-1";
      }

      public String getLanguage() {
        return "de";
      }

      public String getEncryptionKeyC() {
        return encryptionKeyC;
      }
    };
  }

  @Test
  void settingsAreDecryptedWithTheHostKeysAndCutAtTheFirstZero() throws Exception {
    ProxyConfig proxy = new ProxyConfig();
    proxy.setPasswordc(setting("<proxy-password-key>", "proxy-secret"));
    assertEquals("proxy-secret", proxy.getPassword());
    // Five zero bytes do not decrypt. The proxy getter falls back to an empty password, while
    // decryptSetting below throws for the same input.
    proxy.setPasswordc(Base64.getEncoder().encodeToString(new byte[5]));
    assertEquals("", proxy.getPassword(), "an undecryptable password is cleared");

    assertEquals("oauth-secret", CallContext.decryptSetting(setting("<setting-key>", "oauth-secret")));
    assertThrows(RuntimeException.class, () -> CallContext.decryptSetting(Base64.getEncoder().encodeToString(new byte[5])));
    assertEquals("", CallContext.decryptSetting(null));
  }

  @Test
  void sessionEncryptionUsesTheRealmAndTheDecryptedClientKey() throws Exception {
    // The session's key is itself a stored setting, so the context decrypts it before use, as
    // getEncryptionKey shows.
    CallContext context = new CallContext(session(setting("<setting-key>", "client-key")));
    assertEquals("client-key", context.getEncryptionKey());
    String encrypted = context.encrypt("DE44 5001 0517 5407 3249 31");
    assertEquals(new Crypt("realm-1", "client-key").encrypt("DE44 5001 0517 5407 3249 31"), encrypted);
    // A CallContextWrapper around the context decrypts what the context encrypted, so both work
    // with the same realm and key.
    assertEquals("DE44 5001 0517 5407 3249 31", new CallContextWrapper(context).decrypt(encrypted));
    assertThrows(RestClientException.class, () -> context.decrypt(tamper(encrypted)));
    assertEquals("plain", new CallContext(session(null)).encrypt("plain"), "no key, no encryption");
  }

  @Test
  void cryptDetectsTamperingAndAnotherRealm() throws Exception {
    Crypt crypt = new Crypt("realm-1", "key");
    String encrypted = crypt.encrypt("secret value");
    assertEquals("secret value", crypt.decrypt(encrypted));
    assertThrows(GeneralSecurityException.class, () -> crypt.decrypt(tamper(encrypted)));
    // The realm counts as well as the key: the same key text under realm-2 cannot decrypt a value
    // encrypted under realm-1.
    assertThrows(GeneralSecurityException.class, () -> new Crypt("realm-2", "key").decrypt(encrypted));
  }

  @Test
  void internalCryptMessagesAreSignedWithTheMessageKey() {
    InternalCrypt crypt = new InternalCrypt();
    String message = "{\"password\":\"" + "p".repeat(200) + "\"}";
    String encrypted = crypt.encryptMessage("message-key", message);
    assertEquals(message, crypt.decryptMessage("message-key", encrypted));
    assertNotEquals(encrypted, crypt.encryptMessage("message-key", message), "a random vector each time");
    // A run of 200 identical characters compresses well enough that the result, with everything
    // encryption adds, stays shorter than the input.
    assertTrue(encrypted.length() < message.length(), "compressed before encryption");
    RuntimeException tampered = assertThrows(RuntimeException.class, () -> crypt.decryptMessage("message-key", tamper(encrypted)));
    // The cause's message shows that the failure comes from the authentication check.
    assertEquals("Crypto auth failed", tampered.getCause().getMessage());
    assertThrows(RuntimeException.class, () -> crypt.decryptMessage("other-key", encrypted));
    assertEquals(message, crypt.encryptMessage("", message), "no key, no encryption");
  }
}
