package com.braratec.permissionhelper;

/**
 * The answer to askCompactPermissions: all granted, some denied, or some denied for good.
 */
public interface PermissionResult {

    void permissionGranted();

    void permissionDenied();

    void permissionForeverDenied();
}
