/*
 * Enum singleton exposing one fixed list of supported version strings, returning the same list
 * object on every call.
 */
package com.adobe.pms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum CFSupportedVersions {

  Instance;
  private String[] versions = { "2023" };
  private final List<String> cfVersions = new ArrayList<String>(Arrays.asList(versions));

  public List<String> getSupportedCFVersions() {
    return cfVersions;
  }
}
