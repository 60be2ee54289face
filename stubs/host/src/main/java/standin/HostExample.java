package standin;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import com.aldetra.pms.AsyncServerImpl;
import com.aldetra.pms.commons.ServerLogAppender;
import com.aldetra.pms.dms.ObjLogExchangeData;
import com.aldetra.pms.dms.ReplayExchangeData;
import com.aldetra.pms.dms.implref.PmDmsAdapterRefImpl;
import com.aldetra.pms.docarchive.stubs.DocArchiveFileMock;
import com.aldetra.pms.docarchive.stubs.DocArchiveProvider;
import com.aldetra.pms.http.ProxyConfig;
import com.aldetra.pms.secadmin.stubs.SecurityAdminFileMock;
import com.aldetra.pms.secadmin.stubs.SecurityAdminProvider;

import de.marketmaker.itools.pmweb.PmJaxbHandler;
import de.marketmaker.itools.pmxml.frontend.PmxmlExchangeData;
import de.marketmaker.itools.pmxml.frontend.PmxmlExchangeDataRequest;
import de.marketmaker.pmweb.exda.ServiceConfigResponse;
import de.marketmaker.pmweb.exda.VoidRequest;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host program: the example start. Starts the REST stand-in, creates the backend
 * stand-in, wires AsyncServerImpl as the host does, then answers lines from standard input, each
 * "FUNCTION_KEY request.xml [sessionToken]", with the response XML. Settings are system
 * properties, see the README.
 */
public class HostExample {

  final RestStandIn rest;
  final AsyncServerImpl server;

  HostExample(Properties settings) throws Exception {
    this(settings, BackendData.load(settings.getProperty("pms.data")));
  }

  HostExample(Properties settings, BackendData data) throws Exception {
    rest = new RestStandIn(Integer.parseInt(settings.getProperty("pms.rest.port", "0")),
        settings.getProperty("pms.rest.keystore"), settings.getProperty("pms.rest.keystorePassword"));

    PmxmlExchangeData backend = new BackendStandIn(data, rest.getBaseUrl());
    if (settings.getProperty("pms.record") != null) {
      ObjLogExchangeData recorder = new ObjLogExchangeData();
      recorder.setObjLogPath(settings.getProperty("pms.record"));
      recorder.setDelegate(backend);
      backend = recorder;
    }
    if (settings.getProperty("pms.replay") != null) {
      // With pms.replay set, the chain built so far, including any pms.record wrapper, is dropped
      // and only ReplayExchangeData is used.
      backend = new ReplayExchangeData(settings.getProperty("pms.replay"));
    }
    ServiceConfigResponse config = new PmJaxbHandler().call(backend, "", "GetServiceConfig", new VoidRequest(),
        ServiceConfigResponse.class);
    rest.setCredentials(config.getServiceConfig().getAuth(),
        settings.getProperty("pms.rest.password", data.auth == null ? null : data.auth.getPassword()));

    PmDmsAdapterRefImpl dmsAdapter = new PmDmsAdapterRefImpl();
    dmsAdapter.setService(backend);
    server = new AsyncServerImpl();
    server.setService(backend);
    server.setPmDmsAdapter(dmsAdapter);
    String fileMocks = settings.getProperty("pms.fileMocks");
    server.setStubDocArchive(fileMocks == null ? new DocArchiveProvider() : new DocArchiveFileMock(fileMocks));
    server.setStubSecAdmin(fileMocks == null ? new SecurityAdminProvider() : new SecurityAdminFileMock(fileMocks));
    server.setClientEncryptionKey(BackendStandIn.encryptSetting(settings.getProperty("pms.clientEncryptionKey", "")));
    server.setBypassSSLSecurity(Boolean.parseBoolean(settings.getProperty("pms.bypassSSL")));
    if (settings.getProperty("pms.proxy.host") != null) {
      server.setProxyConfig(new ProxyConfig(settings.getProperty("pms.proxy.host"),
          Integer.parseInt(settings.getProperty("pms.proxy.port", "8080")), settings.getProperty("pms.proxy.user"),
          settings.getProperty("pms.proxy.password"), false));
    }
    if (Boolean.parseBoolean(settings.getProperty("pms.remoteLog"))) {
      LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
      ServerLogAppender appender = new ServerLogAppender();
      appender.setContext(context);
      appender.setComponent("pms");
      appender.setUrl(rest.getBaseUrl() + "/log");
      appender.start();
      context.getLogger("com.aldetra.pms").addAppender(appender);
    }
  }

  /** Answers each line "FUNCTION_KEY request.xml [sessionToken]"; blank lines and # comments are skipped. */
  void answer(BufferedReader in, PrintStream out) throws Exception {
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      String[] words = line.trim().split("\\s+");
      if (line.isBlank() || words[0].startsWith("#")) {
        continue;
      }
      out.println("### " + line.trim());
      try {
        if (words.length < 2) {
          throw new IllegalArgumentException("expected: FUNCTION_KEY request.xml [sessionToken]");
        }
        byte[] request = Files.readAllBytes(Paths.get(words[1]));
        String sessionToken = words.length > 2 ? words[2] : "";
        byte[] response = server.exchangeData(new PmxmlExchangeDataRequest(words[0], sessionToken, request)).getData();
        out.println(new String(response, StandardCharsets.UTF_8));
      } catch (Exception e) {
        out.println("ERROR: " + e.getMessage());
      }
    }
  }

  public static void main(String[] args) throws Exception {
    HostExample host = new HostExample(System.getProperties());
    System.err.println("REST stand-in listening at " + host.rest.getBaseUrl());
    host.answer(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
    host.rest.stop();
  }
}
