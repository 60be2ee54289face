package standin;

import static de.marketmaker.pmweb.exda.PostboxResponseStatus.PRS_OK;
import static de.marketmaker.pmweb.exda.PostboxResponseStatus.PRS_PERSON_ERR_COULD_NOT_BE_REGISTERED;
import static de.marketmaker.pmweb.exda.PostboxResponseStatus.PRS_UUID_ALREADY_SET;
import static de.marketmaker.pmweb.exda.ShellMMType.ST_DEPOT;
import static de.marketmaker.pmweb.exda.ShellMMType.ST_KONTO;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldetra.pms.commons.TypeHelp;
import com.aldetra.pms.docarchive.DocArchiveClient;
import com.aldetra.pms.docarchive.UploadResult;
import com.aldetra.pms.docarchive.stubs.DocArchiveFileMock;
import com.aldetra.pms.rest.CallContext;

import de.marketmaker.itools.pmxml.frontend.PmxmlException;
import de.marketmaker.pmweb.exda.DMSGetDocumentResponse;
import de.marketmaker.pmweb.exda.DMSHandleRequest;
import de.marketmaker.pmweb.exda.DMSMoveFromAsyncActivityRequest;
import de.marketmaker.pmweb.exda.DMSMoveFromAsyncResponse;
import de.marketmaker.pmweb.exda.DMSMoveFromAsyncSingleRequest;
import de.marketmaker.pmweb.exda.DMSRightsResponse;
import de.marketmaker.pmweb.exda.DMSSearchDocumentsRequest;
import de.marketmaker.pmweb.exda.DMSSearchDocumentsResponse;
import de.marketmaker.pmweb.exda.DMSSetDocumentMetadataRequest;
import de.marketmaker.pmweb.exda.DocumentMetadata;
import de.marketmaker.pmweb.exda.EchoData;
import de.marketmaker.pmweb.exda.EchoDataRequest;
import de.marketmaker.pmweb.exda.EchoDataResponse;
import de.marketmaker.pmweb.exda.GetStateResponse;
import de.marketmaker.pmweb.exda.HandleRequest;
import de.marketmaker.pmweb.exda.LayoutDocumentType;
import de.marketmaker.pmweb.exda.LayoutGlobalMetaDataResponse;
import de.marketmaker.pmweb.exda.MetadataQuery;
import de.marketmaker.pmweb.exda.PostboxMessage;
import de.marketmaker.pmweb.exda.PostboxSyncPersonRequest;
import de.marketmaker.pmweb.exda.PostboxSyncPersonResponse;
import de.marketmaker.pmweb.exda.VoidRequest;
import de.marketmaker.pmweb.exda.VoidResponse;

import dev.infrontfinance.ms.docarchive.client.DocumentContent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test for each exchange-data function, through AsyncServerImpl wired as the host example wires it. */
class JobsTest extends HostTestBase {

  @Test
  void dispatchHandsKeysThePlugInDoesNotKnowToTheBackend() throws Exception {
    start();
    LayoutGlobalMetaDataResponse types = call("EvalLayout_GetGlobalMetadata", new VoidRequest(), "advisor",
        LayoutGlobalMetaDataResponse.class);
    assertEquals(List.of("Statement", "Report", "Internal"),
        types.getDocumentTypes().stream().map(LayoutDocumentType::getName).collect(Collectors.toList()));
    PmxmlException refused = assertThrows(PmxmlException.class,
        () -> call("No_Such_Key", new VoidRequest(), "advisor", VoidResponse.class));
    assertEquals("Unknown function key: No_Such_Key", refused.getMessage());
  }

  @Test
  void internalEchoAnswersWithTheLowercasedText() throws Exception {
    start();
    EchoDataRequest request = new EchoDataRequest();
    request.setData(new EchoData());
    request.getData().setText("Hello Plug-in");
    assertEquals("com.aldetra.pms.AsyncServerImpl answers your request with an echo: hello plug-in",
        call("Internal_Echo", request, "", EchoDataResponse.class).getData().getText());
  }

  @Test
  void storeDocumentChecksTheWriteRightAndUploadsAsTheDocumentTypeSays(@TempDir Path dir) throws Exception {
    data.documentTypes.get(1).setUploadPath(dir + "/<NAME>_<HANDLE>.<EXT>");
    start();
    assertTrue(store(metadata("D-100", ST_DEPOT, "Refused", "Statement"), "reader").isInsufficientRights());

    String statement = store(metadata("D-100", ST_DEPOT, "Depot statement", "Statement"));
    List<PostboxMessage> messages = messages(statement);
    assertEquals(1, messages.size(), "only the person allowing automatic uploads gets it");
    assertEquals(1, messages.get(0).getPersonId().intValue());
    assertEquals(200, rest("GET", "/docarchive/routers/internal/documents/" + messages.get(0).getExternalMessageId()
        + "/read-status").statusCode());

    String report = store(metadata("D-100", ST_DEPOT, "Q3 report/2026", "Report"));
    assertTrue(messages(report).isEmpty());
    assertEquals("%PDF Q3 report/2026", Files.readString(dir.resolve("Q3_report_2026_" + report + ".pdf")));
    DocumentMetadata noLayout = metadata("D-100", ST_DEPOT, "Q4 report", "Report");
    noLayout.setLayoutName(null);
    String q4 = store(noLayout);
    assertTrue(Files.exists(dir.resolve("Q4_report_" + q4 + ".pdf")), "the path leaves the missing layout out");
  }

  @Test
  void getDocumentServesReadableDocumentsAndFinishedReports() throws Exception {
    start();
    String handle = store(metadata("D-100", ST_DEPOT, "Depot statement", "Internal"));
    assertArrayEquals("%PDF Depot statement".getBytes(StandardCharsets.UTF_8), get(handle, "reader").getData());
    assertTrue(get(handle, "guest").isInsufficientRights());
    assertArrayEquals("%PDF-1.4 risk report".getBytes(StandardCharsets.UTF_8), get("A-2", "guest").getData());
    assertTrue(get("no-such-handle", "advisor").isInsufficientRights());
  }

  @Test
  void searchDocumentsFiltersByWildcardCustomerDesktopAndRightsAndAddsFinishedReports() throws Exception {
    start();
    String depot = store(metadata("D-100", ST_DEPOT, "Depot statement 2026", "Statement"));
    store(metadata("D-100", ST_DEPOT, "Internal statement", "Internal"));
    store(metadata("K-200", ST_KONTO, "Account statement", "Statement"));
    store(metadata("D-100", ST_DEPOT, "Letter", "Statement"));

    DMSSearchDocumentsRequest request = new DMSSearchDocumentsRequest();
    request.getQueries().add(query(null, "statement"));
    request.getQueries().add(query("A-1", null));
    request.getQueries().add(query("A-3", null));
    request.setCustomerDesktopActive(true);
    List<String> found = search(request, "reader").stream().map(DocumentMetadata::getDocumentHandle)
        .collect(Collectors.toList());
    assertEquals(List.of(depot, "A-1"), found);
  }

  @Test
  void setDocumentMetadataNeedsTheWriteRight() throws Exception {
    start();
    DocumentMetadata metadata = metadata("D-100", ST_DEPOT, "Draft", "Internal");
    metadata.setDocumentHandle(store(metadata));
    metadata.setDocumentName("Final");
    DMSSetDocumentMetadataRequest request = new DMSSetDocumentMetadataRequest();
    request.setMetaData(metadata);
    assertTrue(call("DMS_SetDocumentMetadata", request, "reader", DMSRightsResponse.class).isInsufficientRights());
    assertFalse(call("DMS_SetDocumentMetadata", request, "advisor", DMSRightsResponse.class).isInsufficientRights());
    assertEquals("Final", search(byHandle(metadata.getDocumentHandle()), "advisor").get(0).getDocumentName());
  }

  @Test
  void deleteDocumentAlsoDeletesItsUploadedPostboxMessages() throws Exception {
    start();
    String handle = store(metadata("D-100", ST_DEPOT, "Depot statement", "Statement"));
    String uploaded = messages(handle).get(0).getExternalMessageId();
    assertTrue(call("DMS_DeleteDocument", handleRequest(handle), "reader", DMSRightsResponse.class).isInsufficientRights());
    assertFalse(call("DMS_DeleteDocument", handleRequest(handle), "advisor", DMSRightsResponse.class).isInsufficientRights());
    assertEquals(404, rest("GET", "/docarchive/routers/internal/documents/" + uploaded + "/read-status").statusCode());
    assertTrue(search(byHandle(handle), "advisor").isEmpty());
  }

  @Test
  void moveFromAsyncStoresAndDeletesUnlessCopyOrCcError(@TempDir Path dir) throws Exception {
    data.documentTypes.get(1).setUploadPath(dir.toString());
    start();
    DMSMoveFromAsyncActivityRequest activity = new DMSMoveFromAsyncActivityRequest();
    activity.setID("D-100");
    activity.setIDType(ST_DEPOT);
    activity.setAdvisorNumber("ADV-7");
    activity.setFilterActivityInstanceGuid("act-1");
    DMSMoveFromAsyncResponse moved = call("DMS_MoveFromAsync", activity, "advisor", DMSMoveFromAsyncResponse.class);
    assertEquals("Q3 report", search(byHandle(moved.getHandles().get(0).getHandle()), "advisor").get(0).getDocumentName());
    assertThrows(PmxmlException.class, () -> state("A-1"), "moved out of the async store");

    DMSMoveFromAsyncSingleRequest single = new DMSMoveFromAsyncSingleRequest();
    single.setID("K-200");
    single.setIDType(ST_KONTO);
    single.setAdvisorNumber("ADV-7");
    single.setFilterHandle("A-2");
    single.setDocumentName("Risk overview");
    single.setDocumentType("Internal");
    single.setCopyNotMove(true);
    assertEquals(1, call("DMS_MoveFromAsync", single, "advisor", DMSMoveFromAsyncResponse.class).getHandles().size());
    assertNotNull(state("A-2"), "copied, not moved");
    data.persons.get(1).owners.clear();
    single.setDocumentType("Statement");
    assertFalse(call("DMS_MoveFromAsync", single, "advisor", DMSMoveFromAsyncResponse.class).isCCError(),
        "no persons linked, so nothing to upload automatically");

    data.ccDmsAvailable = false;
    single.setCopyNotMove(false);
    single.setAllowCcDms(true);
    assertTrue(call("DMS_MoveFromAsync", single, "advisor", DMSMoveFromAsyncResponse.class).isCCError());
    assertNotNull(state("A-2"), "kept after a CC error");

    assertTrue(call("DMS_MoveFromAsync", single, "reader", DMSMoveFromAsyncResponse.class).isInsufficientRights());
  }

  @Test
  void uploadDocumentRegistersInternalPersonsAndSavesTheMessages() throws Exception {
    start();
    String handle = store(metadata("D-100", ST_DEPOT, "Letter", "Internal"));
    assertEquals(PRS_OK, upload(handle, metadata("D-100", ST_DEPOT, "Letter", "Internal")).getStatus());

    String anna = data.persons.get(0).person.getAccountUUID();
    assertTrue(TypeHelp.isUUID(anna), "registered, and the UUID stored in the backend");
    assertEquals("anna.berg@example.org", json(rest("GET", "/secadmin/users/" + anna)).path("email").asText());
    List<PostboxMessage> messages = messages(handle);
    assertEquals(2, messages.size());
    assertTrue(messages.stream().allMatch(m -> m.getExternalMessageId() != null));
    assertEquals("Letter", json(rest("GET", "/docarchive/routers/broker-x/postboxes/pb-carl/documents"))
        .path("data").path(0).path("document_name").asText());

    assertEquals(PRS_UUID_ALREADY_SET, upload(handle, metadata("D-100", ST_DEPOT, "Letter", "Internal")).getStatus());

    data.persons.get(0).person.setEmail("anna@example.org");
    String second = store(metadata("D-100", ST_DEPOT, "Second letter", "Internal"));
    assertEquals(PRS_OK, upload(second, metadata("D-100", ST_DEPOT, "Second letter", "Internal")).getStatus());
    assertEquals("anna@example.org", json(rest("GET", "/secadmin/users/" + anna)).path("email").asText(),
        "checked, found changed and updated");

    data.persons.get(0).person.setAccountUUID("00000000-0000-0000-0000-000000000000");
    String third = store(metadata("D-100", ST_DEPOT, "Third letter", "Internal"));
    assertEquals(PRS_PERSON_ERR_COULD_NOT_BE_REGISTERED,
        upload(third, metadata("D-100", ST_DEPOT, "Third letter", "Internal")).getStatus(), "unknown at the security admin");
  }

  @Test
  void syncPersonReencryptsAndUpdatesEveryArchivedDocument() throws Exception {
    start();
    String handle = store(metadata("K-200", ST_KONTO, "Account statement", "Internal"));
    upload(handle, metadata("K-200", ST_KONTO, "Account statement", "Internal"));

    PostboxSyncPersonRequest request = new PostboxSyncPersonRequest();
    request.setPerson(data.persons.get(1).person);
    PostboxSyncPersonResponse response = call("Postbox_SyncPerson", request, "advisor", PostboxSyncPersonResponse.class);
    assertEquals(PRS_OK, response.getStatus());
    assertEquals(PRS_OK, response.getResponseObjects().get(0).getStatus());
    assertEquals("2026-12-01T09:30:00.001Z", json(rest("GET", "/docarchive/routers/broker-x/postboxes/pb-carl/documents"))
        .path("data").path(0).path("created_at").asText(), "updated with a changed creation time");
  }

  @Test
  void backendCallsAreRecordedAndReplayed(@TempDir Path dir) throws Exception {
    settings.setProperty("pms.record", dir.toString());
    start();
    String handle = store(metadata("D-100", ST_DEPOT, "Letter", "Internal"));
    byte[] recorded = get(handle, "advisor").getData();
    assertTrue(Files.exists(dir.resolve("pmxmlrequest/DMS_GetDocument_request.ser")));
    assertTrue(Files.exists(dir.resolve("pmxmlresponse/DMS_GetDocument_response.ser")));

    settings.remove("pms.record");
    settings.setProperty("pms.replay", dir.toString());
    start();
    assertArrayEquals(recorded, get(handle, "advisor").getData());
  }

  @Test
  void restResponsesAreRecordedAndReplayedByTheFileMocks(@TempDir Path dir) throws Exception {
    settings.setProperty("pms.record", dir.toString());
    start();
    String uploaded = messages(store(metadata("D-100", ST_DEPOT, "Statement", "Statement"))).get(0).getExternalMessageId();

    DocArchiveClient client = new DocArchiveClient();
    client.setStub(new DocArchiveFileMock(dir.toString()));
    UploadResult replayed = client.documentUpload(new CallContext(null), "internal", "", List.of("any"), new DocumentContent());
    assertTrue(replayed.isSuccess());
    assertEquals(uploaded, replayed.getOrigResponse().getDocumentRels().get(0).getDocumentId());
    assertNull(client.getReadStatus(new CallContext(null), "internal", null, uploaded), "nothing recorded");
  }

  private DMSGetDocumentResponse get(String handle, String sessionToken) throws PmxmlException {
    return call("DMS_GetDocument", handleRequest(handle), sessionToken, DMSGetDocumentResponse.class);
  }

  private GetStateResponse state(String handle) throws PmxmlException {
    HandleRequest request = new HandleRequest();
    request.setHandle(handle);
    return call("Async_GetState", request, "advisor", GetStateResponse.class);
  }

  private List<DocumentMetadata> search(DMSSearchDocumentsRequest request, String sessionToken) throws PmxmlException {
    return call("DMS_SearchDocuments", request, sessionToken, DMSSearchDocumentsResponse.class).getMetaData();
  }

  static DMSSearchDocumentsRequest byHandle(String handle) {
    DMSSearchDocumentsRequest request = new DMSSearchDocumentsRequest();
    request.getQueries().add(query(handle, null));
    return request;
  }

  static MetadataQuery query(String handle, String name) {
    MetadataQuery query = new MetadataQuery();
    query.setDocumentHandle(handle);
    query.setDocumentName(name);
    return query;
  }

  private static DMSHandleRequest handleRequest(String handle) {
    DMSHandleRequest request = new DMSHandleRequest();
    request.setHandle(handle);
    return request;
  }
}
