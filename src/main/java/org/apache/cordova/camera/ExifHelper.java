package org.apache.cordova.camera;

/**
 * EXIF helper that InAppCameraActivity holds a field of. The activity calls nothing on it.
 */
public class ExifHelper {
}
