package com.sollario.droid.tce;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * Permission name, scoped by this application's package name.
   */
  public static final class permission {
    public static final String C2D_MESSAGE="com.sollario.droid.tce.permission.C2D_MESSAGE";
  }
}
