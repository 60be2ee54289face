package standin;

import static de.marketmaker.pmweb.exda.PostboxResponseStatus.PRS_OK;
import static de.marketmaker.pmweb.exda.ShellMMType.ST_DEPOT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.aldetra.pms.commons.TypeHelp;

import de.marketmaker.pmweb.exda.DMSSearchDocumentsRequest;
import de.marketmaker.pmweb.exda.DMSSearchDocumentsResponse;
import de.marketmaker.pmweb.exda.DocumentMetadata;
import de.marketmaker.pmweb.exda.PostboxMessage;

import java.math.BigInteger;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

/** The rules the postbox jobs rest on: legacy messages and read times. */
class PostboxRulesTest extends HostTestBase {

  @Test
  void legacyUploadsBecomeMessagesOfTheirReaderInsteadOfBeingUploadedAgain() throws Exception {
    start();
    store(metadata("D-100", ST_DEPOT, "First", "Statement"));
    String anna = data.persons.get(0).person.getAccountUUID();
    String legacyId = json(rest("POST", "/docarchive/routers/internal/documents?postbox_id=" + anna,
        "{\"document_name\":\"Legacy\"}")).path("document_rels").path(0).path("document_id").asText();

    DocumentMetadata legacy = metadata("D-100", ST_DEPOT, "Legacy", "Internal");
    legacy.getPostboxUUIDList().add(TypeHelp.makeMMStringFromString(legacyId));
    String handle = store(legacy);
    assertEquals(PRS_OK, upload(handle, metadata("D-100", ST_DEPOT, "Legacy", "Internal")).getStatus());

    PostboxMessage annas = message(messages(handle), 1);
    assertEquals(legacyId, annas.getExternalMessageId());
    assertEquals(anna, annas.getExternalPostboxId());
    assertEquals(2, json(rest("GET", "/docarchive/routers/internal/postboxes/" + anna + "/documents"))
        .path("data").size(), "the first upload and the legacy one, nothing new");
  }

  @Test
  void searchFetchesReadTimesAndKeepsTheEarliestPerDocument() throws Exception {
    start();
    String handle = store(metadata("D-100", ST_DEPOT, "Statement", "Statement"));
    upload(handle, metadata("D-100", ST_DEPOT, "Statement", "Statement"));
    String unread = store(metadata("D-100", ST_DEPOT, "Unread", "Statement"));
    List<PostboxMessage> messages = messages(handle);
    String carlRead = markRead("broker-x", message(messages, 2).getExternalMessageId());
    Thread.sleep(5);
    String annaRead = markRead("internal", message(messages, 1).getExternalMessageId());

    DMSSearchDocumentsRequest request = JobsTest.byHandle(handle);
    request.getQueries().add(JobsTest.query(unread, null));
    request.setProcessPostboxTimestamps(true);
    List<DocumentMetadata> found = call("DMS_SearchDocuments", request, "advisor", DMSSearchDocumentsResponse.class)
        .getMetaData();

    DocumentMetadata read = found.get(0).getDocumentHandle().equals(handle) ? found.get(0) : found.get(1);
    DocumentMetadata notRead = read == found.get(0) ? found.get(1) : found.get(0);
    assertEquals(DateTime.parse(carlRead).getMillis(), millis(read.getPostboxReadTimestamp()));
    assertNull(notRead.getPostboxReadTimestamp());
    assertEquals(DateTime.parse(annaRead).getMillis(), millis(message(messages(handle), 1).getReadTime()), "saved");
  }

  private String markRead(String router, String documentId) throws Exception {
    return json(rest("POST", "/docarchive/routers/" + router + "/documents/" + documentId + "/read"))
        .path("read_statuses").path(0).path("date").asText();
  }

  private static long millis(javax.xml.datatype.XMLGregorianCalendar calendar) {
    return TypeHelp.xmlCalendarToDateTime(calendar).getMillis();
  }

  private static PostboxMessage message(List<PostboxMessage> messages, int personId) {
    return messages.stream().filter(m -> BigInteger.valueOf(personId).equals(m.getPersonId())).findFirst().get();
  }
}
