/*
 * Checks three parts of document handling. The first is the rights filter, run against a fake
 * backend that records what it was asked and answers with fixed flags. The second is how metadata
 * queries are split into chunks of a bounded id count and how their results are merged newest
 * first. The third is the file names under which exchange-data requests are recorded.
 */
package com.aldetra.pms.dms;

import static de.marketmaker.pmweb.exda.ShellMMType.ST_DEPOT;
import static de.marketmaker.pmweb.exda.ShellMMType.ST_KONTO;
import static de.marketmaker.pmweb.exda.UMRightBody.UMRB_READ_DOCUMENTS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.aldetra.pms.commons.TypeHelp;

import de.marketmaker.itools.pmweb.PmJaxbHandler;
import de.marketmaker.itools.pmxml.frontend.PmxmlExchangeDataRequest;
import de.marketmaker.pmweb.exda.DMSHelpHasRightOnDataItem;
import de.marketmaker.pmweb.exda.DMSHelpHasRightOnRequest;
import de.marketmaker.pmweb.exda.DMSHelpHasRightOnResponse;
import de.marketmaker.pmweb.exda.DMSHelpHasRightOnResponseItem;
import de.marketmaker.pmweb.exda.DocumentMetadata;
import de.marketmaker.pmweb.exda.MetadataQuery;
import de.marketmaker.pmweb.exda.ShellMMType;
import de.marketmaker.pmweb.exda.ShellMMTypeDesc;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

/** Rights filtering, query chunking and merging, record file names. */
class DmsRulesTest {
  private final PmJaxbHandler jaxb = new PmJaxbHandler();
  /**
   * Collects the items of every rights request from all filters in a test. It is never cleared, so
   * assertions on it must come before the next filter is used.
   */
  private final List<DMSHelpHasRightOnDataItem> asked = new ArrayList<>();

  /** A backend answering DMSHelp_HasRightOn with the given flags, in order, whatever was asked. */
  private PmRightsFilter filter(boolean... answers) {
    return new PmRightsFilter(request -> {
      // Decodes the request to record its items, then answers with one item per flag however many
      // items were asked about, which lets the tests provoke count mismatches.
      asked.addAll(jaxb.in(DMSHelpHasRightOnRequest.class, request, request.getFunctionKey()).getItems());
      DMSHelpHasRightOnResponse response = new DMSHelpHasRightOnResponse();
      for (boolean ok : answers) {
        DMSHelpHasRightOnResponseItem item = new DMSHelpHasRightOnResponseItem();
        item.setOk(ok);
        response.getItems().add(item);
      }
      return jaxb.out(response, request.getFunctionKey());
    });
  }

  private static DocumentMetadata document(String handle, String id, ShellMMType type, int day) {
    DocumentMetadata document = new DocumentMetadata();
    document.setDocumentHandle(handle);
    document.setID(id);
    document.setIDType(type);
    // Only the day varies, so the documents can be ordered by the day they were created.
    document.setDateCreated(TypeHelp.createXMLGregorianCalendar(new DateTime(2026, 12, day, 0, 0)));
    return document;
  }

  private static List<String> handles(DocumentMetadata... documents) {
    return Arrays.stream(documents).map(DocumentMetadata::getDocumentHandle).collect(Collectors.toList());
  }

  @Test
  void rightsFilterAsksOnceForDocumentsWithIdsAndMatchesTheAnswersByPosition() throws Exception {
    // Documents 2 and 3 have an empty and a null id, so they are neither asked about nor let
    // through. Only D-1 and K-4 are asked about, and the flags false and true apply to them in
    // that order, which leaves handle 4.
    DocumentMetadata[] documents = {document("1", "D-1", ST_DEPOT, 1), document("2", "", ST_KONTO, 1),
        document("3", null, ST_KONTO, 1), document("4", "K-4", ST_KONTO, 1)};
    assertEquals(List.of("4"), handles(filter(false, true).filterMetadata(documents, UMRB_READ_DOCUMENTS, "s")));
    assertEquals(List.of("D-1", "K-4"), asked.stream().map(DMSHelpHasRightOnDataItem::getExternalId)
        .collect(Collectors.toList()));

    // Two documents are asked about here, but only one flag comes back.
    assertEquals(0, filter(true).filterMetadata(documents, UMRB_READ_DOCUMENTS, "s").length,
        "an answer count that does not match lets nothing pass");
    // Here one item is asked about but two flags come back, so the check fails.
    assertFalse(filter(true, true).isAllowed("s", UMRB_READ_DOCUMENTS, "D-1", ST_DEPOT),
        "a single check needs exactly one answer");
  }

  @Test
  void queriesAreChunkedByShellObjectsAndResultsMergedNewestFirstWithoutDuplicates() {
    MetadataQuery small = new MetadataQuery();
    MetadataQuery large = new MetadataQuery();
    large.setDocumentName("*statement*");
    for (int i = 0; i < 25; i++) {
      large.getIDs().add(TypeHelp.makeMMStringFromString("D-" + i));
      large.getIDTypes().add(new ShellMMTypeDesc());
    }
    // small has no ids and passes through as the same instance. large, with 25 ids, splits into
    // chunks of 10, 10 and 5; the last chunk starts at D-20, and each chunk keeps the document
    // name and the matching id types.
    List<MetadataQuery> chunks = QueryChunking.splitShellObjects(List.of(small, large), 10);
    assertSame(small, chunks.get(0));
    assertEquals(List.of(10, 10, 5), chunks.subList(1, 4).stream().map(q -> q.getIDs().size()).collect(Collectors.toList()));
    assertEquals("D-20", chunks.get(3).getIDs().get(0).getValue());
    assertEquals("*statement*", chunks.get(3).getDocumentName());
    assertEquals(5, chunks.get(3).getIDTypes().size());

    DocumentMetadata first = document("A", "x", ST_DEPOT, 2);
    DocumentMetadata duplicate = document("A", "y", ST_DEPOT, 9);
    // The merge orders by creation day, newest first: C on day 5, A on day 2, B on day 1. The
    // duplicate A from day 9 is dropped, so the day of the copy that is kept decides where A goes.
    DocumentMetadata[] merged = QueryChunking.merge(List.of(
        new DocumentMetadata[] {document("B", "x", ST_DEPOT, 1), first},
        new DocumentMetadata[] {duplicate, document("C", "x", ST_DEPOT, 5)}));
    assertEquals(List.of("C", "A", "B"), handles(merged));
    assertSame(first, merged[1], "the first occurrence wins");
  }

  @Test
  void recordedResponsesAreNamedByKeyAndRequestContent() {
    byte[] data = "<DMS_GetDocument/>".getBytes(StandardCharsets.UTF_8);
    String name = ObjLogExchangeData.getFileName(new PmxmlExchangeDataRequest("DMS_GetDocument", "a", data));
    // The same key with equal content gives the same name even with a different second argument
    // and a cloned array, so the name follows the content, not the array identity. A different key
    // changes the name.
    assertEquals(name, ObjLogExchangeData.getFileName(new PmxmlExchangeDataRequest("DMS_GetDocument", "b", data.clone())));
    assertNotEquals(name, ObjLogExchangeData.getFileName(new PmxmlExchangeDataRequest("DMS_DeleteDocument", "a", data)));
    // A request with no data still gets a name: the key followed by _0.
    assertEquals("Async_GetState_0", ObjLogExchangeData.getFileName(new PmxmlExchangeDataRequest("Async_GetState", "", null)));
  }
}
