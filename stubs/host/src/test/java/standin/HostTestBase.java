/*
 * Each test loads fresh seed data, may change data or settings, then calls start, which stops any
 * earlier host's REST server and builds a new HostExample; teardown stops the server and resets
 * the object log path to null.
 */
package standin;

import com.aldetra.pms.commons.ObjLogger;
import com.aldetra.pms.commons.TypeHelp;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.marketmaker.itools.pmweb.PmJaxbHandler;
import de.marketmaker.itools.pmxml.frontend.PmxmlException;
import de.marketmaker.pmweb.exda.DMSSetDocumentMetadataRequest;
import de.marketmaker.pmweb.exda.DMSStoreDocumentRequest;
import de.marketmaker.pmweb.exda.DMSStoreDocumentResponse;
import de.marketmaker.pmweb.exda.DocumentMetadata;
import de.marketmaker.pmweb.exda.GetMessagesRequest;
import de.marketmaker.pmweb.exda.GetMessagesResponse;
import de.marketmaker.pmweb.exda.PostboxMessage;
import de.marketmaker.pmweb.exda.PostboxUploadResponse;
import de.marketmaker.pmweb.exda.ShellMMType;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** Starts the host example on its seed data and calls the plug-in as the host does. */
abstract class HostTestBase {
  static final PmJaxbHandler JAXB = new PmJaxbHandler();

  final Properties settings = new Properties();
  BackendData data;
  HostExample host;

  @BeforeEach
  void loadData() throws Exception {
    data = BackendData.load(null);
  }

  @AfterEach
  void stop() {
    if (host != null) {
      host.rest.stop();
    }
    ObjLogger.getLog().setObjLogPath(null);
  }

  void start() throws Exception {
    if (host != null) {
      host.rest.stop();
    }
    host = new HostExample(settings, data);
  }

  <T> T call(String key, Object request, String sessionToken, Class<T> responseClass) throws PmxmlException {
    return JAXB.call(host.server, sessionToken, key, request, responseClass);
  }

  static DocumentMetadata metadata(String id, ShellMMType type, String name, String documentType) {
    DocumentMetadata metadata = new DocumentMetadata();
    metadata.setID(id);
    metadata.setIDType(type);
    metadata.setDocumentName(name);
    metadata.setDocumentType(documentType);
    metadata.setFileType("pdf");
    metadata.setAdvisorNumber("ADV-7");
    metadata.setLayoutName("Layout");
    metadata.setDateCreated(TypeHelp.createXMLGregorianCalendar(new DateTime(2026, 12, 1, 9, 30, DateTimeZone.UTC)));
    return metadata;
  }

  DMSStoreDocumentResponse store(DocumentMetadata metadata, String sessionToken) throws PmxmlException {
    DMSStoreDocumentRequest request = new DMSStoreDocumentRequest();
    request.setMetaData(metadata);
    request.setData(("%PDF " + metadata.getDocumentName()).getBytes(StandardCharsets.UTF_8));
    return call("DMS_StoreDocument", request, sessionToken, DMSStoreDocumentResponse.class);
  }

  String store(DocumentMetadata metadata) throws PmxmlException {
    return store(metadata, "advisor").getHandle();
  }

  PostboxUploadResponse upload(String handle, DocumentMetadata metadata) throws PmxmlException {
    metadata.setDocumentHandle(handle);
    DMSSetDocumentMetadataRequest request = new DMSSetDocumentMetadataRequest();
    request.setMetaData(metadata);
    return call("Postbox_UploadDocument", request, "advisor", PostboxUploadResponse.class);
  }

  /** The document's postbox messages, asked from the backend through the plug-in. */
  List<PostboxMessage> messages(String handle) throws PmxmlException {
    GetMessagesRequest request = new GetMessagesRequest();
    request.setDocumentHandle(handle);
    return call("PostboxHelp_GetMessages", request, "advisor", GetMessagesResponse.class).getMessages();
  }

  /** A call of the REST stand-in with the configuration's user and the password it accepts. */
  HttpResponse<String> rest(String method, String path) throws Exception {
    return rest(method, path, "");
  }

  HttpResponse<String> rest(String method, String path, String json) throws Exception {
    // The password comes from the pms.rest.password setting when it is set, else from the seed's
    // plain-text one.
    String credentials = data.auth.getUserName() + ":" + settings.getProperty("pms.rest.password", data.auth.getPassword());
    HttpRequest request = HttpRequest.newBuilder(URI.create(host.rest.getBaseUrl() + path))
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
        .header("Content-Type", "application/json").method(method, HttpRequest.BodyPublishers.ofString(json)).build();
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
  }

  static JsonNode json(HttpResponse<String> response) throws Exception {
    return new ObjectMapper().readTree(response.body());
  }
}
