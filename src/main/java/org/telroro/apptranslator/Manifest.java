/*
 * Holds the app's custom permission name as a string constant.
 */
package org.telroro.apptranslator;

public final class Manifest {

  public static final class permission {
    public static final String C2D_MESSAGE = "org.telroro.apptranslator.permission.C2D_MESSAGE";
  }
}
