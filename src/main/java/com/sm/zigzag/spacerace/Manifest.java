/*
 * Declares the custom cloud-messaging permission name as a string constant.
 */
package com.sm.zigzag.spacerace;

public final class Manifest
{
  public static final class permission
  {
    public static final String C2D_MESSAGE = "com.sm.zigzag.spacerace.permission.C2D_MESSAGE";
  }
}
