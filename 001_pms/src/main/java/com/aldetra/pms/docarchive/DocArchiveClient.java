/*
 * Wraps the document archive stub in calls that turn each REST answer into a result the caller can
 * act on. Each method except deleteDocument runs the stub through call with a fresh status
 * container and error handler, then reads the status that container holds. The methods differ in
 * how a bad status reaches the caller: an exception when listing, a flag or result object on
 * upload and update, and null for the read status. The body helper unwraps the response entity.
 */
package com.aldetra.pms.docarchive;

import com.aldetra.pms.docarchive.stubs.DocArchiveStub;
import com.aldetra.pms.exchangedata.DirectServiceStatusContainer;
import com.aldetra.pms.exchangedata.ServiceStatusHelp;
import com.aldetra.pms.rest.AllowEmptyResponseErrorHandler;
import com.aldetra.pms.rest.CallContext;
import com.aldetra.pms.rest.RestResponseErrorHandler;
import com.aldetra.pms.rest.StandardClient;

import dev.infrontfinance.ms.docarchive.client.DocumentContent;
import dev.infrontfinance.ms.docarchive.client.DocumentUploadResponse;
import dev.infrontfinance.ms.docarchive.client.DocumentsResponse;
import dev.infrontfinance.ms.docarchive.client.GenericDocumentResponse;
import dev.infrontfinance.ms.docarchive.client.ReadStatusResponse;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClientException;

/**
 * Client of the document archive. Success and error messages come from the status the error
 * handler builds of each response.
 */
public class DocArchiveClient extends StandardClient<DocArchiveStub> {

  /**
   * The documents of a postbox; a postbox the archive does not know has none.
   * @throws RestClientException if the archive answers with an error
   */
  public DocumentsResponse listDocuments(CallContext callContext, String routerId, String userId,
                                         String postboxId, List<String> sort) {
    // The container is local to this call, so one call's status cannot carry over into the next.
    DirectServiceStatusContainer status = new DirectServiceStatusContainer();
    DocumentsResponse documents = body(call(callContext, new AllowEmptyResponseErrorHandler(status),
        stub -> stub.listDocuments(callContext, routerId, userId, postboxId, sort)));
    // A bad status throws here, before a null body gets replaced by an empty list below.
    if (!ServiceStatusHelp.isOk(status.getServiceStatus())) {
      throw new RestClientException("Listing the documents of postbox " + postboxId + " failed: "
          + status.getServiceStatus().getResponseMessage());
    }
    // A missing body, or one without data, becomes an empty data list, so callers can iterate
    // without null checks.
    if (documents == null || documents.getData() == null) {
      documents = new DocumentsResponse();
      documents.setData(new ArrayList<>());
    }
    return documents;
  }

  public UploadResult documentUpload(CallContext callContext, String routerId, String userId,
                                     List<String> postboxIds, DocumentContent content) {
    DirectServiceStatusContainer status = new DirectServiceStatusContainer();
    DocumentUploadResponse response = body(call(callContext, new RestResponseErrorHandler(status),
        stub -> stub.documentUpload(callContext, routerId, userId, postboxIds, content)));
    // Success needs both an OK status and a body, so an OK status with no body still counts as a
    // failure. The status message is passed on whatever the outcome.
    boolean success = ServiceStatusHelp.isOk(status.getServiceStatus()) && response != null;
    return new UploadResult(success, response, status.getServiceStatus().getResponseMessage());
  }

  public boolean updateDocument(CallContext callContext, String routerId, String userId,
                                String documentId, DocumentContent content) {
    DirectServiceStatusContainer status = new DirectServiceStatusContainer();
    call(callContext, new RestResponseErrorHandler(status),
        stub -> stub.updateDocument(callContext, routerId, userId, documentId, content));
    // Only the status decides the result; the archive's response body is dropped.
    return ServiceStatusHelp.isOk(status.getServiceStatus());
  }

  /**
   * @return the read statuses, or null if the archive answers with an error
   */
  public ReadStatusResponse getReadStatus(CallContext callContext, String routerId, String userId, String documentId) {
    DirectServiceStatusContainer status = new DirectServiceStatusContainer();
    ReadStatusResponse response = body(call(callContext, new RestResponseErrorHandler(status),
        stub -> stub.getReadStatus(callContext, routerId, userId, documentId)));
    // An error is logged at info level only and then reported as null, so callers must read null
    // as "not available".
    if (!ServiceStatusHelp.isOk(status.getServiceStatus())) {
      logger.info("Read status of document " + documentId + " not available: "
          + status.getServiceStatus().getResponseMessage());
      return null;
    }
    return response;
  }

  /**
   * @return the archive's answer, naming the deleted document or telling why it was not deleted
   */
  public GenericDocumentResponse deleteDocument(CallContext callContext, String routerId, String userId, String documentId) {
    // Calls the stub directly rather than through call, so no error handler or status container
    // takes part. The archive's answer, or null for a null entity, comes back as it is.
    return body(getStub().deleteDocument(callContext, routerId, userId, documentId));
  }

  private static <T> T body(ResponseEntity<T> response) {
    // A null entity gives null rather than an exception.
    return response == null ? null : response.getBody();
  }
}
