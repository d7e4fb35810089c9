package com.solvador.permission;

import android.Manifest;

/** Enumeration of MXP required Android permissions. */
public enum PluginPermission {

  /** Permissions required for barcode module. */
  BARCODE(new String[] {
      Manifest.permission.CAMERA,
      Manifest.permission.WRITE_EXTERNAL_STORAGE
  }),

  /** Permissions required for camera module. */
  CAMERA(new String[] {
      Manifest.permission.CAMERA,
      Manifest.permission.WRITE_EXTERNAL_STORAGE
  }),

  /** Permissions required for capture module. */
  CAPTURE(new String[] {
      Manifest.permission.CAMERA,
      Manifest.permission.WRITE_EXTERNAL_STORAGE
  }),

  /** Permissions required for contacts module. */
  CONTACTS(new String[] {
      Manifest.permission.READ_CONTACTS,
      Manifest.permission.WRITE_CONTACTS
  }),

  /** Permissions required for geolocation module. */
  LOCATION(new String[] {
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION
  }),

  /** Permissions required for media module. */
  MICROPHONE(new String[] {
      Manifest.permission.RECORD_AUDIO,
      Manifest.permission.WRITE_EXTERNAL_STORAGE
  }),

  /** Permissions required for telephony module. */
  PHONE(new String[] {
      Manifest.permission.READ_PHONE_STATE
  }),

  /** Permissions required for file use case. */
  STORAGE(new String[] {
      Manifest.permission.WRITE_EXTERNAL_STORAGE
  });

  /**
   * getPermissions returns this same array, not a copy, so a caller that changes it changes the
   * group for every later caller. The order here is the order passed to requestPermissions and
   * checked by hasPermissions.
   */
  private String[] permissions;

  PluginPermission(String[] permissions) {
    this.permissions = permissions;
  }

  /**
   * Returns a String array with the Android permissions.
   *
   * @return a String array with the Android permissions
   */
  public final String[] getPermissions() {
    return this.permissions;
  }

}
