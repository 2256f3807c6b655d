// Stand-in for Twilio Video (video-call host service, not served here): the camera capturer holds
// which camera is in use and switches between front and back.
package com.twilio.video;

import android.content.Context;

public class CameraCapturer {
    public enum CameraSource { FRONT_CAMERA, BACK_CAMERA }

    private CameraSource cameraSource;

    public CameraCapturer(Context context, CameraSource cameraSource) {
        this.cameraSource = cameraSource;
    }

    public CameraSource getCameraSource() {
        return cameraSource;
    }

    public void switchCamera() {
        cameraSource = cameraSource == CameraSource.FRONT_CAMERA
                ? CameraSource.BACK_CAMERA : CameraSource.FRONT_CAMERA;
    }
}
