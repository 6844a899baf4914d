/*
 * Holds the app's custom permission name as a string constant.
 */
package com.syrafen;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.siembrawlmobile.newliferescue.permission.C2D_MESSAGE";
  }
}
