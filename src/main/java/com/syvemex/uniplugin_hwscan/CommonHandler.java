package com.syvemex.uniplugin_hwscan;

import android.hardware.Camera;
import android.util.Log;

import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzer;
import com.huawei.hms.mlsdk.common.MLFrame;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Takes the multi-code screen's preview frames one by one and decodes them off the main thread:
 * one code for mode 1, every code in the frame for modes 2 and 3. What it finds goes to
 * MulitiprocessorActivity.refreshScanResult on the main thread; then it asks for the next frame
 * until the preview is stopped or it quits.
 */
public final class CommonHandler implements Camera.PreviewCallback {

    private static final String TAG = "CommonHandler";

    private final MulitiprocessorActivity activity;
    private final CameraOperation cameraOperation;
    private final int mode;
    private final HmsScanAnalyzer analyzer;
    private boolean quit;

    public CommonHandler(MulitiprocessorActivity activity, CameraOperation cameraOperation, int mode, int[] scanTypes) {
        this.activity = activity;
        this.cameraOperation = cameraOperation;
        this.mode = mode;
        this.analyzer = new HmsScanAnalyzer.Creator(activity).setHmsScanTypes(scanTypes[0], scanTypes).create();
        cameraOperation.callbackFrame(this);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (quit) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        MLFrame frame = MLFrame.fromByteBuffer(ByteBuffer.wrap(data),
                new MLFrame.Property.Creator().setWidth(size.width).setHeight(size.height).create());
        analyzer.analyzInAsyn(frame).addOnSuccessListener(this::decoded).addOnFailureListener(e -> {
            Log.w(TAG, e);
            decoded(null);
        });
    }

    private void decoded(List<HmsScan> hmsScans) {
        if (quit) {
            return;
        }
        if (hmsScans != null && !hmsScans.isEmpty()) {
            activity.refreshScanResult(mode == 1 ? new HmsScan[]{hmsScans.get(0)} : hmsScans.toArray(new HmsScan[0]));
        }
        cameraOperation.callbackFrame(this);
    }

    public void quit() {
        quit = true;
    }

    public void resumePreView() {
        cameraOperation.startPreview();
        cameraOperation.callbackFrame(this);
    }
}
