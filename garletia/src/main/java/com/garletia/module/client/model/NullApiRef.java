/*
 * Supplies one shared ApiRef whose id and version id are both -1, created on the first getInstance
 * call and returned again afterwards.
 */
package com.garletia.module.client.model;

public class NullApiRef extends ApiRef{

  private static final Integer NULL_API_ID = -1;
  private static final Integer NULL_API_VERSION_ID = -1;
  private static NullApiRef instance = null;

  protected NullApiRef(Integer id, Integer versionId) {
    super(id, versionId);
  }

  public static NullApiRef getInstance() {
    if (instance == null) {
      instance = new NullApiRef(NULL_API_ID, NULL_API_VERSION_ID);
    }

    return instance;
  }
}
