package dev.infrontfinance.ms.docarchive.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

/**
 * Stand-in for the document archive's JSON model: the read statuses of a document.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReadStatusResponse {
  private List<ReadStatusItem> readStatuses;

  public List<ReadStatusItem> getReadStatuses() {
    return readStatuses;
  }

  public void setReadStatuses(List<ReadStatusItem> readStatuses) {
    this.readStatuses = readStatuses;
  }
}
