// Stand-in for Huawei Scan Kit's camera view (the kit is not served by any registry): it shows
// the camera's preview, decodes its NV21 frames with ZXing and reports each hit on the main
// thread; it also drives the torch. The camera is the device's, through android.hardware.Camera.
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;

import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzer;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.huawei.hms.mlsdk.common.MLFrame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class RemoteView extends SurfaceView implements Camera.PreviewCallback {
    private final int types;
    private final boolean continuouslyScan;
    private final boolean returnBitmap;
    private boolean scanning = true;
    private Camera camera;
    private OnResultCallback resultCallback;
    private OnLightVisibleCallBack lightVisibleCallBack;

    private RemoteView(Builder builder) {
        super(builder.context);
        types = builder.options.create().types;
        continuouslyScan = builder.continuouslyScan;
        returnBitmap = builder.returnBitmap;
    }

    public void setOnResultCallback(OnResultCallback callback) {
        resultCallback = callback;
    }

    public void setOnLightVisibleCallback(OnLightVisibleCallBack callBack) {
        lightVisibleCallBack = callBack;
    }

    /**
     * Empty in this stub, unlike Scan Kit's RemoteView, which needs this lifecycle call to set
     * itself up. Here all the camera work starts in onResume and nothing is read from
     * savedInstanceState.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    /** Opens the camera and takes its preview frames. */
    public void onResume() {
        if (camera != null) {
            return;
        }
        camera = Camera.open();
        try {
            camera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            Log.w("RemoteView", e);
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
        if (lightVisibleCallBack != null) {
            List<String> flashModes = camera.getParameters().getSupportedFlashModes();
            lightVisibleCallBack.onVisibleChanged(flashModes != null && !flashModes.isEmpty());
        }
    }

    public void onPause() {
        release();
    }

    public void onStop() {
        release();
    }

    public void onDestroy() {
        release();
    }

    private void release() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!scanning || resultCallback == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        MLFrame frame = MLFrame.fromByteBuffer(ByteBuffer.wrap(data),
                new MLFrame.Property.Creator().setWidth(size.width).setHeight(size.height).create());
        HmsScan[] hmsScans = HmsScanAnalyzer.decode(frame, types, false);
        if (hmsScans.length == 0) {
            return;
        }
        if (returnBitmap) {
            hmsScans[0].originalBitmap = frame.readBitmap();
        }
        // A single-shot view stops after its first code.
        scanning = continuouslyScan;
        resultCallback.onResult(hmsScans);
    }

    public void pauseContinuouslyScan() {
        scanning = false;
    }

    public void resumeContinuouslyScan() {
        scanning = continuouslyScan;
    }

    public void switchLight() {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(getLightStatus() ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
        }
    }

    public boolean getLightStatus() {
        return camera != null && Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
    }

    public static class Builder {
        private Activity context;
        private final HmsScanAnalyzerOptions.Creator options = new HmsScanAnalyzerOptions.Creator();
        private boolean continuouslyScan = true;
        private boolean returnBitmap;

        public Builder setContext(Activity activity) {
            context = activity;
            return this;
        }

        public Builder setFormat(int type, int... moreTypes) {
            options.setHmsScanTypes(type, moreTypes);
            return this;
        }

        public Builder setContinuouslyScan(boolean continuouslyScan) {
            this.continuouslyScan = continuouslyScan;
            return this;
        }

        /** Kept for the callers; the whole frame is scanned. */
        public Builder setBoundingBox(Rect rect) {
            // Scan Kit limits recognition to this rectangle. This stub drops the rectangle.
            return this;
        }

        public Builder enableReturnBitmap() {
            returnBitmap = true;
            return this;
        }

        public RemoteView build() {
            return new RemoteView(this);
        }
    }
}
