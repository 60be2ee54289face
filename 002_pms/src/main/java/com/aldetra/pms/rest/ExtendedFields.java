/*
 * Holds optional header, query and body fields to add to service calls, each as a map that is null
 * until set.
 */
package com.aldetra.pms.rest;

import java.util.Map;

public class ExtendedFields {
  private Map<String, String> mHeaderFieldMap = null;
  private Map<String, String> mQueryFieldMap  = null;
  private Map<String, Object> mBodyFieldMap   = null;

  public Map<String, String> getHeaderFieldMap() {
    return mHeaderFieldMap;
  }

  public void setHeaderFieldMap(Map<String, String> headerFieldMap) {
    this.mHeaderFieldMap = headerFieldMap;
  }

  public Map<String, String> getQueryFieldMap() {
    return mQueryFieldMap;
  }

  public void setQueryFieldMap(Map<String, String> queryFieldMap) {
    this.mQueryFieldMap = queryFieldMap;
  }

  public Map<String, Object> getBodyFieldMap() {
    return mBodyFieldMap;
  }

  public void setBodyFieldMap(Map<String, Object> bodyFieldMap) {
    this.mBodyFieldMap = bodyFieldMap;
  }

  /**
   * Each has-method is true only for a map that is set and not empty, so callers can treat null
   * and empty maps alike.
   */
  public boolean hasHeaderFields() {
    return mHeaderFieldMap != null && mHeaderFieldMap.size() > 0;
  }

  public boolean hasQueryFields() {
    return mQueryFieldMap != null && mQueryFieldMap.size() > 0;
  }

  public boolean hasBodyFields() {
    return mBodyFieldMap != null && mBodyFieldMap.size() > 0;
  }
}
