// Stand-in for the camera library's Facing (cameraview 1.x, not served at 1.x).
package com.otaliastudios.cameraview;

public enum Facing {
    BACK, FRONT
}
