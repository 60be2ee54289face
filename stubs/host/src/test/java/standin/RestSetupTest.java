package standin;

import static de.marketmaker.pmweb.exda.PostboxResponseStatus.PRS_OK;
import static de.marketmaker.pmweb.exda.PostboxResponseStatus.PRS_SERVICE_UNINITIALIZED;
import static de.marketmaker.pmweb.exda.ServiceStatusEnum.SRS_UNKNOWN_ERROR;
import static de.marketmaker.pmweb.exda.ShellMMType.ST_KONTO;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import com.aldetra.pms.common.SessionContextImpl;
import com.aldetra.pms.commons.ServerLogAppender;
import com.aldetra.pms.docarchive.stubs.DocArchiveProvider;
import com.aldetra.pms.rest.CallContext;
import com.aldetra.pms.rest.RestTemplateFactory;
import com.aldetra.pms.rest.ServiceHealthStatusEnum;

import de.marketmaker.pmweb.exda.AuthMode;
import de.marketmaker.pmweb.exda.PostboxResponseStatus;
import de.marketmaker.pmweb.exda.PostboxUploadResponse;
import de.marketmaker.pmweb.exda.ServiceConfigResponse;
import de.marketmaker.pmweb.exda.ServicesUrlName;
import de.marketmaker.pmweb.exda.VoidRequest;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/** REST setup per auth mode, proxy and SSL bypass; health checks and remote logging. */
class RestSetupTest extends HostTestBase {
  private static final SSLSocketFactory DEFAULT_SSL_SOCKET_FACTORY = HttpsURLConnection.getDefaultSSLSocketFactory();
  private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

  /** An upload to the external postbox of the person linked to K-200: it needs a working REST setup. */
  private PostboxResponseStatus startAndUpload() throws Exception {
    return startAndUploadResponse().getStatus();
  }

  private PostboxUploadResponse startAndUploadResponse() throws Exception {
    start();
    String handle = store(metadata("K-200", ST_KONTO, "Letter", "Internal"));
    return upload(handle, metadata("K-200", ST_KONTO, "Letter", "Internal"));
  }

  @Test
  void restIsSetUpForEveryAuthMode(@TempDir Path dir) throws Exception {
    data.auth.setMode(AuthMode.AM_BASIC);
    assertEquals(PRS_OK, startAndUpload());
    settings.setProperty("pms.rest.password", "wrong");
    assertEquals(SRS_UNKNOWN_ERROR, startAndUploadResponse().getServiceStatus().getStatus(),
        "the services refuse a wrong basic password");

    data.auth.setMode(AuthMode.AM_OFFLINE_TOKEN);
    data.auth.setOfflineToken("offline-token");
    settings.setProperty("pms.rest.password", "not the password");
    assertEquals(PRS_OK, startAndUpload(), "the offline token is granted without the password");

    settings.remove("pms.rest.password");
    data.auth.setMode(AuthMode.AM_X_509);
    Path keystore = keystore(dir);
    settings.setProperty("pms.rest.keystore", keystore.toString());
    settings.setProperty("pms.rest.keystorePassword", "changeit");
    settings.setProperty("pms.bypassSSL", "true");
    System.setProperty("javax.net.ssl.trustStore", keystore.toString());
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    data.auth.setCertificate(Base64.getEncoder().encode(clientCertificate(keystore)));
    assertEquals(PRS_OK, startAndUpload(), "the token request presents the certificate");
    data.auth.setCertificate("no keystore".getBytes(StandardCharsets.US_ASCII));
    assertEquals(PRS_SERVICE_UNINITIALIZED, startAndUpload());
  }

  /** Undoes the JVM-wide trust settings of a test: the SSL bypass and the trust store. */
  @AfterEach
  void restoreTrust() {
    HttpsURLConnection.setDefaultSSLSocketFactory(DEFAULT_SSL_SOCKET_FACTORY);
    HttpsURLConnection.setDefaultHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
    System.clearProperty("javax.net.ssl.trustStore");
    System.clearProperty("javax.net.ssl.trustStorePassword");
  }

  @Test
  void failedSetupAnswersServiceUninitialized() throws Exception {
    settings.setProperty("pms.rest.password", "wrong");
    assertEquals(PRS_SERVICE_UNINITIALIZED, startAndUpload(), "wrong password");

    settings.remove("pms.rest.password");
    data.serviceUrls.remove(ServicesUrlName.SUN_SECURITY_ADMIN);
    assertEquals(PRS_SERVICE_UNINITIALIZED, startAndUpload(), "AuthOk is false");
  }

  @Test
  void aProxyCarriesTheCalls() throws Exception {
    int port = freePort();
    settings.setProperty("pms.rest.port", String.valueOf(port));
    settings.setProperty("pms.proxy.host", "127.0.0.1");
    settings.setProperty("pms.proxy.port", String.valueOf(port));
    assertEquals(PRS_OK, startAndUpload(), "the REST stand-in also answers as proxy");
    settings.setProperty("pms.proxy.port", String.valueOf(freePort()));
    assertEquals(PRS_SERVICE_UNINITIALIZED, startAndUpload(), "no proxy listens there");
  }

  @Test
  void sslBypassTrustsTheLocalhostCertificate(@TempDir Path dir) throws Exception {
    settings.setProperty("pms.rest.keystore", keystore(dir).toString());
    settings.setProperty("pms.rest.keystorePassword", "changeit");
    assertEquals(PRS_SERVICE_UNINITIALIZED, startAndUpload(), "a self-signed certificate is not trusted");
    settings.setProperty("pms.bypassSSL", "true");
    assertEquals(PRS_OK, startAndUpload());
  }

  @Test
  void healthStatusComesFromTheManagementEndpoint() throws Exception {
    start();
    ServiceConfigResponse config = call("GetServiceConfig", new VoidRequest(), "", ServiceConfigResponse.class);
    CallContext context = new CallContext(new SessionContextImpl(
        RestTemplateFactory.buildRestTemplate(config.getServiceConfig().getAuth()), config.getServiceConfig(), ""));
    DocArchiveProvider provider = new DocArchiveProvider();
    assertEquals(ServiceHealthStatusEnum.UP, provider.getHealthStatus(context, 60000).getStatus());

    host.rest.stop();
    assertEquals(ServiceHealthStatusEnum.UP, provider.getHealthStatus(context, 60000).getStatus(), "still fresh");
    provider.updateHealthStatus(context);
    assertEquals(ServiceHealthStatusEnum.DOWN, provider.getHealthStatus(context, 60000).getStatus());
  }

  @Test
  void serverLogAppenderPostsEventsToTheReceiver() throws Exception {
    start();
    LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
    ServerLogAppender appender = new ServerLogAppender();
    appender.setContext(context);
    appender.setComponent("pms-test");
    appender.setUrl(host.rest.getBaseUrl() + "/log");
    appender.start();
    Logger logger = context.getLogger("remote-log-test");
    logger.setLevel(Level.DEBUG);
    logger.addAppender(appender);
    logger.warn("disk almost full");
    logger.debug("checking disk");
    logger.detachAppender(appender);

    String event = host.rest.getLogEvents().get(0);
    assertTrue(event.contains("\"component\":\"pms-test\"") && event.contains("\"level\":\"WARNING\"")
        && event.contains("\"message\":\"disk almost full\""), event);
    String debug = host.rest.getLogEvents().get(1);
    assertTrue(debug.contains("\"level\":\"DEBUG\"") && debug.contains("\"message\":\"checking disk\""), debug);
  }

  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /** A PKCS12 keystore for CN=localhost, IP 127.0.0.1, made by the JDK's keytool, password "changeit". */
  private static Path keystore(Path dir) throws Exception {
    Path keystore = dir.resolve("localhost.p12");
    Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1",
        "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.toString(),
        "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
    assertEquals(0, keytool.waitFor());
    return keystore;
  }

  /** The keystore again without a password, as the X509 mode reads its certificate. */
  private static byte[] clientCertificate(Path keystore) throws Exception {
    KeyStore source = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keystore.toFile())) {
      source.load(in, "changeit".toCharArray());
    }
    KeyStore target = KeyStore.getInstance("PKCS12");
    target.load(null, null);
    target.setKeyEntry("client", source.getKey("localhost", "changeit".toCharArray()), new char[0],
        source.getCertificateChain("localhost"));
    Path copy = keystore.resolveSibling("client.p12");
    try (OutputStream out = new FileOutputStream(copy.toFile())) {
      target.store(out, new char[0]);
    }
    return Files.readAllBytes(copy);
  }
}
