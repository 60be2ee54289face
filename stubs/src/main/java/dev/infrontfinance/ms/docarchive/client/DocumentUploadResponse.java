package dev.infrontfinance.ms.docarchive.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

/**
 * Stand-in for the document archive's JSON model: the answer to an upload, one relation per postbox.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentUploadResponse {
  private List<DocumentIdRel> documentRels;

  public List<DocumentIdRel> getDocumentRels() {
    return documentRels;
  }

  public void setDocumentRels(List<DocumentIdRel> documentRels) {
    this.documentRels = documentRels;
  }
}
