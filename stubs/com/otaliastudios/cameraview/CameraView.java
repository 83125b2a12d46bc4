// Stand-in for the camera device behind cameraview 1.x's CameraView (not served at 1.x; there is
// no camera here). A snapshot is the JPEG file that the system property lu.camera.image names,
// else a plain grey frame, handed to the listeners on the main thread while the camera runs.
package com.otaliastudios.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {
    private final List<CameraListener> listeners = new ArrayList<>();
    private Facing facing = Facing.BACK;
    private boolean started;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
    }

    public Facing getFacing() {
        return facing;
    }

    public void setFacing(Facing facing) {
        this.facing = facing;
    }

    public void addCameraListener(CameraListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public void destroy() {
        stop();
        listeners.clear();
    }

    public void captureSnapshot() {
        if (!started) return;
        byte[] jpeg = frame();
        post(() -> {
            for (CameraListener listener : new ArrayList<>(listeners)) listener.onPictureTaken(jpeg);
        });
    }

    private static byte[] frame() {
        String image = System.getProperty("lu.camera.image");
        if (image != null) {
            try {
                return Files.readAllBytes(Paths.get(image));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
