/*
 * Stands in for the archive provider by reporting the same service name and answering each of the
 * five archive calls with readResponseObj for the call context. Which answer comes back therefore
 * depends only on the call context and on what the base class makes of it, never on the router,
 * user, postbox, document or content arguments.
 */
package com.aldetra.pms.docarchive.stubs;

import com.aldetra.pms.rest.AbstractFileMock;
import com.aldetra.pms.rest.CallContext;

import de.marketmaker.pmweb.exda.ServicesUrlName;

import dev.infrontfinance.ms.docarchive.client.DocumentContent;
import dev.infrontfinance.ms.docarchive.client.DocumentUploadResponse;
import dev.infrontfinance.ms.docarchive.client.DocumentsResponse;
import dev.infrontfinance.ms.docarchive.client.GenericDocumentResponse;
import dev.infrontfinance.ms.docarchive.client.ReadStatusResponse;

import java.util.List;

import org.springframework.http.ResponseEntity;

/**
 * Replays the responses {@link DocArchiveProvider} recorded in the object log.
 */
@SuppressWarnings("unchecked")
public class DocArchiveFileMock extends AbstractFileMock implements DocArchiveStub {

  public DocArchiveFileMock(String basePath) {
    // The base path goes to AbstractFileMock unchanged.
    super(basePath);
  }

  @Override
  public ServicesUrlName getServicesUrlName() {
    // Matches DocArchiveProvider's service name.
    return ServicesUrlName.SUN_DOCUMENT_ARCHIVE;
  }

  @Override
  public ResponseEntity<DocumentsResponse> listDocuments(CallContext callContext, String routerId, String userId,
                                                         String postboxId, List<String> sort) {
    // The sort and postbox are ignored. The generic result of readResponseObj is returned as the
    // typed entity, which the class-wide unchecked suppression covers.
    return readResponseObj(callContext);
  }

  @Override
  public ResponseEntity<DocumentUploadResponse> documentUpload(CallContext callContext, String routerId, String userId,
                                                               List<String> postboxIds, DocumentContent content) {
    return readResponseObj(callContext);
  }

  @Override
  public ResponseEntity<GenericDocumentResponse> updateDocument(CallContext callContext, String routerId, String userId,
                                                                String documentId, DocumentContent content) {
    return readResponseObj(callContext);
  }

  @Override
  public ResponseEntity<ReadStatusResponse> getReadStatus(CallContext callContext, String routerId, String userId,
                                                          String documentId) {
    return readResponseObj(callContext);
  }

  @Override
  public ResponseEntity<GenericDocumentResponse> deleteDocument(CallContext callContext, String routerId, String userId,
                                                                String documentId) {
    return readResponseObj(callContext);
  }
}
