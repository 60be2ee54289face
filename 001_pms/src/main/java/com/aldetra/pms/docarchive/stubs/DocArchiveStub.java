/*
 * Contract implemented by DocArchiveProvider, which sends real requests, and by
 * DocArchiveFileMock, which replays recorded ones, so DocArchiveClient can work with either. Each
 * call takes the call context, a router id and a user id, then the postbox or document it
 * concerns, and hands back the raw response entity. Checking the status and unwrapping the body
 * are left to the client.
 */
package com.aldetra.pms.docarchive.stubs;

import com.aldetra.pms.rest.CallContext;
import com.aldetra.pms.rest.Stub;

import dev.infrontfinance.ms.docarchive.client.DocumentContent;
import dev.infrontfinance.ms.docarchive.client.DocumentUploadResponse;
import dev.infrontfinance.ms.docarchive.client.DocumentsResponse;
import dev.infrontfinance.ms.docarchive.client.GenericDocumentResponse;
import dev.infrontfinance.ms.docarchive.client.ReadStatusResponse;

import java.util.List;

import org.springframework.http.ResponseEntity;

/**
 * Calls of the document archive: documents per router (external broker) and postbox.
 */
public interface DocArchiveStub extends Stub {

  ResponseEntity<DocumentsResponse> listDocuments(CallContext callContext, String routerId, String userId,
                                                  String postboxId, List<String> sort);

  /**
   * Takes a list of postboxes, where the other calls take a single postbox or document.
   */
  ResponseEntity<DocumentUploadResponse> documentUpload(CallContext callContext, String routerId, String userId,
                                                        List<String> postboxIds, DocumentContent content);

  ResponseEntity<GenericDocumentResponse> updateDocument(CallContext callContext, String routerId, String userId,
                                                         String documentId, DocumentContent content);

  ResponseEntity<ReadStatusResponse> getReadStatus(CallContext callContext, String routerId, String userId,
                                                   String documentId);

  ResponseEntity<GenericDocumentResponse> deleteDocument(CallContext callContext, String routerId, String userId,
                                                         String documentId);
}
