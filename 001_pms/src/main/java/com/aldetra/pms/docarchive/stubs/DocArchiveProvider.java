/*
 * Maps each archive call onto a REST request. The uri helper builds the path below the archive's
 * service URL and adds the user id, each method adds its own query parameters, and a new
 * RestRequester made from the call context sends the request with its HTTP method, body and
 * expected response type. Update, delete and read status share one document path, while list and
 * upload are addressed by router and postbox.
 */
package com.aldetra.pms.docarchive.stubs;

import com.aldetra.pms.rest.CallContext;
import com.aldetra.pms.rest.RequestUriBuilder;
import com.aldetra.pms.rest.RestRequester;
import com.aldetra.pms.rest.StandardStub;

import de.marketmaker.pmweb.exda.ServicesUrlName;

import dev.infrontfinance.ms.docarchive.client.DocumentContent;
import dev.infrontfinance.ms.docarchive.client.DocumentUploadResponse;
import dev.infrontfinance.ms.docarchive.client.DocumentsResponse;
import dev.infrontfinance.ms.docarchive.client.GenericDocumentResponse;
import dev.infrontfinance.ms.docarchive.client.ReadStatusResponse;

import java.util.List;

import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * REST provider of the document archive.
 */
public class DocArchiveProvider extends StandardStub implements DocArchiveStub {

  /**
   * Shared by update and delete and, with /read-status appended, by the read-status call. routerId
   * and documentId fill the placeholders in that order.
   */
  private static final String DOCUMENT_PATH = "/routers/{routerId}/documents/{documentId}";

  @Override
  public ServicesUrlName getServicesUrlName() {
    return ServicesUrlName.SUN_DOCUMENT_ARCHIVE;
  }

  @Override
  public ResponseEntity<DocumentsResponse> listDocuments(CallContext callContext, String routerId, String userId,
                                                         String postboxId, List<String> sort) {
    // The sort list must not be null, and each entry becomes its own sort parameter, placed after
    // user_id because the query keeps insertion order. Example: router r1, postbox p2, user u and
    // sort [a, b] give /routers/r1/postboxes/p2/documents?user_id=u&sort=a&sort=b.
    RequestUriBuilder uri = uri(callContext, userId, "/routers/{routerId}/postboxes/{postboxId}/documents", routerId, postboxId)
        .addQueryParam("sort", sort.toArray());
    return RestRequester.create(callContext).request(uri, HttpMethod.GET, null, DocumentsResponse.class);
  }

  @Override
  public ResponseEntity<DocumentUploadResponse> documentUpload(CallContext callContext, String routerId, String userId,
                                                               List<String> postboxIds, DocumentContent content) {
    // Each postbox id becomes a repeated postbox_id parameter, so one upload can target several
    // postboxes. The content is sent as the POST body.
    RequestUriBuilder uri = uri(callContext, userId, "/routers/{routerId}/documents", routerId)
        .addQueryParam("postbox_id", postboxIds.toArray());
    return RestRequester.create(callContext).request(uri, HttpMethod.POST, content, DocumentUploadResponse.class);
  }

  @Override
  public ResponseEntity<GenericDocumentResponse> updateDocument(CallContext callContext, String routerId, String userId,
                                                                String documentId, DocumentContent content) {
    RequestUriBuilder uri = uri(callContext, userId, DOCUMENT_PATH, routerId, documentId);
    return RestRequester.create(callContext).request(uri, HttpMethod.PUT, content, GenericDocumentResponse.class);
  }

  @Override
  public ResponseEntity<ReadStatusResponse> getReadStatus(CallContext callContext, String routerId, String userId,
                                                          String documentId) {
    RequestUriBuilder uri = uri(callContext, userId, DOCUMENT_PATH + "/read-status", routerId, documentId);
    return RestRequester.create(callContext).request(uri, HttpMethod.GET, null, ReadStatusResponse.class);
  }

  @Override
  public ResponseEntity<GenericDocumentResponse> deleteDocument(CallContext callContext, String routerId, String userId,
                                                                String documentId) {
    RequestUriBuilder uri = uri(callContext, userId, DOCUMENT_PATH, routerId, documentId);
    return RestRequester.create(callContext).request(uri, HttpMethod.DELETE, null, GenericDocumentResponse.class);
  }

  /**
   * The path below the archive's URL; a user id, where one is given, goes along as query parameter.
   */
  private RequestUriBuilder uri(CallContext callContext, String userId, String path, Object... uriVariables) {
    RequestUriBuilder uri = getUriBuilder(callContext).setPath(path, uriVariables);
    // An empty user id is treated like null and adds no parameter.
    if (userId != null && !userId.isEmpty()) {
      uri.addQueryParam("user_id", userId);
    }
    return uri;
  }
}
