/*
 * Has final fields and is filled by DocArchiveClient.documentUpload from one call. The response
 * may be null, and the message is whatever the status held, even when the upload succeeded.
 */
package com.aldetra.pms.docarchive;

import dev.infrontfinance.ms.docarchive.client.DocumentUploadResponse;

/**
 * Outcome of one document upload: success, the archive's answer, or the error message.
 */
public class UploadResult {

  private final boolean mSuccess;
  private final DocumentUploadResponse mOrigResponse;
  private final String mErrorMessage;

  public UploadResult(boolean success, DocumentUploadResponse origResponse, String errorMessage) {
    mSuccess = success;
    mOrigResponse = origResponse;
    mErrorMessage = errorMessage;
  }

  public boolean isSuccess() {
    return mSuccess;
  }

  public DocumentUploadResponse getOrigResponse() {
    return mOrigResponse;
  }

  public String getErrorMessage() {
    return mErrorMessage;
  }
}
