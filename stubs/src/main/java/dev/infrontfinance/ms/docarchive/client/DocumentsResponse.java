package dev.infrontfinance.ms.docarchive.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

/**
 * Stand-in for the document archive's JSON model: the documents of a postbox.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentsResponse {
  private List<DocumentMeta> data;

  public List<DocumentMeta> getData() {
    return data;
  }

  public void setData(List<DocumentMeta> data) {
    this.data = data;
  }
}
