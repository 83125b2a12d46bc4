// Stand-in for the camera library's CameraListener (cameraview 1.x, not served at 1.x).
package com.otaliastudios.cameraview;

public abstract class CameraListener {
    public void onPictureTaken(byte[] jpeg) {}
}
