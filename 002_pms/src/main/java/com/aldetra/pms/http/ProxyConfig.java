/*
 * Holds proxy settings: host, port, credentials and a flag that turns the proxy off. The password
 * can be given in plain text. It can also be given through setPasswordc as a base64 encoded
 * encrypted value, which is decoded and decrypted at once into the plain password.
 */
package com.aldetra.pms.http;

import de.marketmaker.itools.pmxml.frontend.PmxmlCryptUtil;

import java.util.Base64;

public class ProxyConfig {

  private String  host;
  private Integer port;
  private String  username;
  private String  password;
  private String  passwordc;

  private boolean proxyOff;

  public ProxyConfig() {
  }

  public ProxyConfig(String host, int port, String username, String password, boolean proxyOff) {
    this.host = host;
    this.port = port;
    this.username = username;
    this.password = password;
    this.proxyOff = proxyOff;
    // This constructor keeps the plain password as given and does no decryption.
    passwordc = "";
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public Integer getPort() {
    return port;
  }

  public void setPort(Integer port) {
    this.port = port;
  }

  public String getUsername() {
    return username;
  }

  public boolean hasUsername() {
    // A username needs more than one character to count; for example "a" returns false.
    return username != null && username.length() > 1;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  /**
   * @return encrypted/base64 encoded password
   */
  public String getPasswordc() {
    return passwordc;
  }

  /**
   * use this to configure an encrypted/base64 encoded password
   */
  public void setPasswordc(String passwordc) {
    // The plain password is cleared first, so it stays empty when passwordc is null or when
    // decryption throws.
    this.password = "";

    this.passwordc = passwordc;
    if(passwordc != null) {
      String key = "<proxy-password-key>";
      byte[] encryptedPassword = Base64.getDecoder().decode(passwordc);

      try {
        this.password = PmxmlCryptUtil.decrypt(key, encryptedPassword);
        // The decrypted text is cut at the first NUL character; for example "abc\0\0" gives idx 3
        // and becomes "abc".
        int idx = this.password.indexOf(0);
        if(idx >= 0) {
          this.password = this.password.substring(0, idx);
        }
      } catch (Exception ignore) {
      }
    }
  }

  public boolean isProxyOff() {
    return proxyOff;
  }

  public void setProxyOff(boolean proxyOff) {
    this.proxyOff = proxyOff;
  }

  @Override
  public String toString() {
    // Password and passwordc are left out of this text.
    return "ProxyConfig{" +
        "host='" + host + '\'' +
        ", port=" + port +
        ", username='" + username + '\'' +
        ", proxyOff=" + proxyOff +
        '}';
  }
}
