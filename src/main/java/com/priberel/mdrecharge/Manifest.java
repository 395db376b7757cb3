/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant for the messaging setup.
 */
package com.priberel.mdrecharge;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
  public static final class permission {
    /** The C2DM permission allowing to register for messaging. */
    public static final java.lang.String C2D_MESSAGE="com.priberel.mdrecharge.permission.C2D_MESSAGE";
  }
}
