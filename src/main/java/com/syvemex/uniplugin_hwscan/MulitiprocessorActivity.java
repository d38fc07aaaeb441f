/*
 * Runs a camera or photo-album barcode scan and hands the decoded values back to the caller
 * through setResult. The launching intent supplies a "mode" (1, 2 or 3) and a "scanOptions" JSON
 * string; configScanOptions reads these into the scan types and the return-policy flags. The
 * camera opens only once the preview surface exists: onResume opens it directly when isShow says
 * the surface survived, and otherwise waits for SurfaceCallBack.surfaceCreated. A CommonHandler is
 * built from the camera, the mode and the scan types, and camera results come into
 * refreshScanResult. Every result intent stores the value under SCAN_RESULT; a "list" boolean set
 * to true marks it as a string list rather than a single string.
 */
package com.syvemex.uniplugin_hwscan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzer;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.huawei.hms.mlsdk.common.MLFrame;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for the marker images that refreshScanResult places over each
 * detected code.
 */
public class MulitiprocessorActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "CommonActivity";

    /**
     * True while the preview surface exists; surfaceCreated sets it and surfaceDestroyed clears
     * it, and onResume and onPause branch on it.
     */
    private boolean isShow;

    public CameraOperation cameraOperation;

    private SurfaceHolder surfaceHolder;

    /**
     * Built lazily in initCamera and quit and nulled in onPause, so every resume gets a fresh
     * handler.
     */
    private CommonHandler handler;

    /**
     * Intent extra key for the result, whether it is one string or a string list.
     */
    public static final String SCAN_RESULT = "result";

    private TextView cancelBtn;

    private ImageView backBtn;

    private ImageView imgBtn;

    private SurfaceView cameraPreview;

    private SurfaceCallBack surfaceCallBack;

    // different detect mode
    private int mode = 3;

    // Surface custom layout
    private RelativeLayout result_layout;

    // Surface custom layout toolbar
    private RelativeLayout tool_navigate;

    /**
     * Starts empty so that the containsKey checks in configScanOptions work when the intent
     * carries no options.
     */
    private JSONObject scanoptions = new JSONObject();

    private TextView tv_scan_tips;

    // 扫码界面title
    private TextView tv_title;

    public boolean multicodeReturn;

    private boolean oneCodeReturn;

    private boolean identificationNumberReturn;

    /**
     * How many codes a frame must hold before a list is returned when identificationNumberReturn
     * is on; configScanOptions makes it at least 1.
     */
    private int identificationNumber;

    private boolean identificationMoreMax;

    /**
     * Request code that matches the album picker's reply in onActivityResult.
     */
    private int REQUEST_CODE_PHOTO = 4377;

    /**
     * A scan's position in this list equals its marker view's id minus 100, which is how onClick
     * finds it.
     */
    private ArrayList<HmsScan> mHmsScans = new ArrayList<>();

    // 扫码支持的code类型
    int[] scanTypes = new int[0];

    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mulitiprocessor);

        Intent intent = getIntent();
        // Without a "mode" extra this falls back to 1, replacing the field's initial 3.
        mode = intent.getIntExtra("mode", 1);

        // navigate bar
        tool_navigate = findViewById(R.id.tool_navigate);
        // result cancel
        cancelBtn = findViewById(R.id.scan_result_cancel);
        // The cancel button shows only in marker mode; pressing it discards the markers and
        // restarts the preview.
        cancelBtn.setOnClickListener(v -> rescan());
        // tv_scan_tips
        tv_scan_tips = findViewById(R.id.tv_scan_tips);
        // tv_title
        tv_title = findViewById(R.id.tv_title);
        // mImg_btn
        imgBtn = findViewById(R.id.img_btn);

        // configScanOptions writes to tv_title, imgBtn, cancelBtn and tv_scan_tips, so all of them
        // must be looked up before it runs.
        cameraPreview = findViewById(R.id.surfaceView);
        // custom result
        result_layout = findViewById(R.id.result_layout);

        // 扫码配置
        configScanOptions();

        // 开启相机
        cameraOperation = new CameraOperation();
        surfaceCallBack = new SurfaceCallBack();
        adjustSurface(cameraPreview);
        surfaceHolder = cameraPreview.getHolder();
        // The surface does not exist yet, so the first onResume registers surfaceCallBack instead
        // of opening the camera.
        isShow = false;

        // 返回
        setBackOperation();
        //扫描图片
        setPictureScanOperation();

    }

    // 扫码配置
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void configScanOptions() {
        Intent intent = getIntent();
        // Without a non-empty scanOptions extra scanoptions stays empty and the defaults apply.
        if (!TextUtils.isEmpty(intent.getStringExtra("scanOptions")))
            scanoptions = JSON.parseObject(intent.getStringExtra("scanOptions"));

        // An empty or unmatched scanType list falls back to the single-element array {0}. This
        // keeps scanTypes[0] readable in every analyzer setup that passes it as the first type.
        int[] res = new int[]{};
        if (scanoptions.containsKey("scanType"))
            res = HWScanUtils.scanTypeConversion(scanoptions.getJSONArray("scanType"));
        if (res.length > 0) {
            scanTypes = res;
        } else {
            scanTypes = new int[]{0};
        }

        // The album button's visibility changes only when scanTypeOptions is present; otherwise
        // the layout's own setting stays.
        if (scanoptions.containsKey("scanTypeOptions")) {
            JSONObject scanTypeOptions = scanoptions.getJSONObject("scanTypeOptions");
            if (scanTypeOptions.containsKey("scanTitle")) {
                tv_title.setVisibility(View.VISIBLE);
                tv_title.setText(scanTypeOptions.getString("scanTitle"));
            }
            if (scanTypeOptions.containsKey("showPhotoAlbum") && scanTypeOptions.getBooleanValue("showPhotoAlbum")) {
                imgBtn.setVisibility(View.VISIBLE);
            } else {
                imgBtn.setVisibility(View.GONE);
            }
        }


        identificationMoreMax = false;
        // oneCodeReturn multicodeReturn identificationNumberReturn identificationNumber
        if (mode == 3 || mode == 2) {
            // Mode 1 skips this block, so oneCodeReturn, multicodeReturn and
            // identificationNumberReturn stay false and every camera result takes the marker path.
            if (scanoptions.containsKey("multiOptions")) {
                JSONObject multiOptions = scanoptions.getJSONObject("multiOptions");
                if (multiOptions.containsKey("oneCodeReturn")) {
                    // A missing key leaves oneCodeReturn unchanged rather than resetting it to
                    // false.
                    oneCodeReturn = multiOptions.getBooleanValue("oneCodeReturn");
                }
                if (multiOptions.containsKey("scanCancelBtnTitle") && !TextUtils.isEmpty(multiOptions.getString("scanCancelBtnTitle")))
                    cancelBtn.setText(multiOptions.getString("scanCancelBtnTitle"));

                if (multiOptions.containsKey("scanResultTips") && !TextUtils.isEmpty(multiOptions.getString("scanResultTips")))
                    tv_scan_tips.setText(multiOptions.getString("scanResultTips"));

                //开启多码识别
                multicodeReturn = false;
                if (multiOptions.containsKey("multicodeReturn") && multiOptions.getBooleanValue("multicodeReturn")) {
                    multicodeReturn = true;
                }
                //是否开启指定个数识别回调
                identificationNumberReturn = false;
                if (multiOptions.containsKey("identificationNumberReturn") && multiOptions.getBooleanValue("identificationNumberReturn")) {
                    identificationNumberReturn = true;
                }

                // Zero or negative counts are ignored, so identificationNumber is always at least
                // 1 here.
                identificationNumber = 1;
                //开启多码识别并识别指定个数条码时，指定识别个数
                if (multiOptions.containsKey("identificationNumber") && multiOptions.getIntValue("identificationNumber") > 0) {
                    identificationNumber = multiOptions.getIntValue("identificationNumber");
                }
                //当识别个数多于指定识别个数时，是否直接返回
                if (multiOptions.containsKey("identificationMoreMax") && multiOptions.getBooleanValue("identificationMoreMax")) {
                    identificationMoreMax = true;
                }
            }
        }

    }

    /**
     * Sizes the preview to a 1080:1920 aspect that covers the whole screen and centres it, using a
     * negative margin to crop the overflow.
     */
    private void adjustSurface(SurfaceView cameraPreview) {
        // Set the Surface to full screen
        FrameLayout.LayoutParams paramSurface = (FrameLayout.LayoutParams) cameraPreview.getLayoutParams();
        // Without a window service the layout params are left as inflated.
        if (getSystemService(Context.WINDOW_SERVICE) != null) {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display defaultDisplay = windowManager.getDefaultDisplay();
            Point outPoint = new Point();
            defaultDisplay.getRealSize(outPoint);
            float screenWidth = outPoint.x;
            float screenHeight = outPoint.y;
            // For a 1080x2400 screen, 1.0 is not greater than 1.25, so the else branch gives rate
            // 1.25, width 1350 and leftMargin -(1350-1080)/2 = -135. For 1440x2560 both ratios are
            // equal, so the width is 1440 and the margin of 0 is not applied.
            if (screenWidth / 1080 > screenHeight / 1920) {
                float rate = screenWidth / 1080;
                int targetHeight = (int) (1920 * rate);
                paramSurface.width = FrameLayout.LayoutParams.MATCH_PARENT;
                paramSurface.height = targetHeight;
                int topMargin = (int) (-(targetHeight - screenHeight) / 2);
                if (topMargin < 0) {
                    paramSurface.topMargin = topMargin;
                }
            } else {
                float rate = screenHeight / 1920;
                int targetWidth = (int) (1080 * rate);
                paramSurface.width = targetWidth;
                paramSurface.height = FrameLayout.LayoutParams.MATCH_PARENT;
                int leftMargin = (int) (-(targetWidth - screenWidth) / 2);
                if (leftMargin < 0) {
                    paramSurface.leftMargin = leftMargin;
                }
            }
        }
    }

    // 返回
    private void setBackOperation() {
        backBtn = findViewById(R.id.back_img);

        backBtn.setOnClickListener(v -> finish());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Modes 2 and 3 report RESULT_CANCELED explicitly; mode 1 sets no result here.
        if (mode == 2 || mode == 3)
            setResult(RESULT_CANCELED);

        finish();
    }


    /**
     * 扫描图片
     */
    private void setPictureScanOperation() {
        imgBtn.setOnClickListener(v -> {
            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            // The picked image comes back in onActivityResult under REQUEST_CODE_PHOTO.
            startActivityForResult(pickIntent, REQUEST_CODE_PHOTO);
        });
    }

    /**
     * 单码识别，识别本地图片
     */
    private void decodeBitmap(Bitmap bitmap) {
        // Photo mode on a still image. Only the first code's value is returned, as a single string
        // without the "list" extra.
        HmsScan[] hmsScans = ScanUtil.decodeWithBitmap(this, bitmap, new HmsScanAnalyzerOptions
                .Creator()
                .setHmsScanTypes(scanTypes[0], scanTypes)
                .setPhotoMode(true)
                .create());
        // When nothing readable is found, the activity stays open and no result is set.
        if (hmsScans != null && hmsScans.length > 0 && hmsScans[0] != null && !TextUtils.isEmpty(hmsScans[0].getOriginalValue())) {
            Intent intent = new Intent();
            intent.putExtra(MulitiprocessorActivity.SCAN_RESULT, hmsScans[0].getOriginalValue());
            setResult(RESULT_OK, intent);
            finish();
        }
    }


    /**
     * 多码识别，异步，识别本地图片
     */
    private void decodeMultiAsyn(Bitmap bitmap) {
        MLFrame image = MLFrame.fromBitmap(bitmap);
        HmsScanAnalyzer analyzer = new HmsScanAnalyzer.Creator(this)
                .setHmsScanTypes(scanTypes[0], scanTypes)
                .create();

        // The listeners fire later, after this method has returned. A failure is only logged and
        // leaves the activity open. A successful empty list still finishes, with an empty result
        // list.
        analyzer.analyzInAsyn(image)
                .addOnSuccessListener(new OnSuccessListener<List<HmsScan>>() {
                    @Override
                    public void onSuccess(List<HmsScan> hmsScans) {
                        Intent intent = new Intent();
                        // true tells the caller that SCAN_RESULT holds an ArrayList of strings.
                        intent.putExtra("list", true);
                        ArrayList<String> list = new ArrayList<>();
                        for (HmsScan hmsScan : hmsScans)
                            list.add(hmsScan.getOriginalValue());

                        intent.putStringArrayListExtra(MulitiprocessorActivity.SCAN_RESULT, list);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.w(TAG, e);
            }
        });
    }

    /**
     * 多码识别，同步，识别本地图片
     */
    private void decodeMultiSyn(Bitmap bitmap) {
        MLFrame image = MLFrame.fromBitmap(bitmap);
        HmsScanAnalyzer analyzer = new HmsScanAnalyzer.Creator(this)
                .setHmsScanTypes(scanTypes[0], scanTypes)
                .create();

        // Like the asynchronous path, this returns the values as a string list with "list" set.
        SparseArray<HmsScan> result = analyzer.analyseFrame(image);
        // Returns only when the first decoded value is non-empty; otherwise the activity stays
        // open.
        if (result != null && result.size() > 0 && result.valueAt(0) != null && !TextUtils.isEmpty(result.valueAt(0).getOriginalValue())) {
            ArrayList<String> info = new ArrayList<>();
            for (int index = 0; index < result.size(); index++) {
                info.add(result.valueAt(index).getOriginalValue());
            }
            Intent intent = new Intent();
            intent.putExtra("list", true);
            intent.putStringArrayListExtra(MulitiprocessorActivity.SCAN_RESULT, info);
            setResult(RESULT_OK, intent);
            finish();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // When the surface outlived the pause the camera can reopen at once; otherwise opening
        // waits for surfaceCreated.
        if (isShow) {
            // init camera
            initCamera();
        } else {
            surfaceHolder.addCallback(surfaceCallBack);
        }

    }

    @Override
    protected void onPause() {
        // The handler is stopped before the camera closes, and nulling it makes initCamera build a
        // new one on the next resume.
        if (handler != null) {
            handler.quit();
            handler = null;
        }
        cameraOperation.close();
        // Keeps surfaceCallBack registered exactly once. It is removed here only when the surface
        // is gone and onResume will add it again. When the surface still exists it stays
        // registered, and onResume does not add it.
        if (!isShow) {
            surfaceHolder.removeCallback(surfaceCallBack);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initCamera() {
        try {
            // If open throws, the failure is logged and no handler is created, so no scan results
            // arrive.
            cameraOperation.open(surfaceHolder);
            if (handler == null) {
                handler = new CommonHandler(this, cameraOperation, mode, scanTypes);
            }
        } catch (IOException ioe) {
            Log.w(TAG, ioe);
        }
    }

    class SurfaceCallBack implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The isShow guard stops a second surfaceCreated from opening the camera twice.
            if (!isShow) {
                isShow = true;
                initCamera();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            isShow = false;
        }
    }


    public int px2dip(float pxValue) {
        float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest: 102px at density 3 gives 34.5, which
        // becomes 34.
        return (int) (pxValue / scale + 0.5f);
    }

    public int dip2px(float dipValue) {
        float scale = getResources().getDisplayMetrics().density;
        // At density 3, dip2px(34) gives 102.5, which becomes 102 pixels, the marker size used in
        // refreshScanResult.
        return (int) (dipValue * scale + 0.5f);
    }

    //重新扫描
    private void rescan() {
        // handler must be non-null, because resumePreView is called on it directly. The markers
        // are removed and the toolbar, cancel button and tips go back to their pre-result state.
        handler.resumePreView();
        result_layout.removeAllViews();
        tool_navigate.setVisibility(View.VISIBLE);

        cancelBtn.setVisibility(View.GONE);
        tv_scan_tips.setVisibility(View.GONE);
    }

    /**
     * 扫码回调
     */
    public void refreshScanResult(HmsScan[] hmsScans) {
        // A lone code with oneCodeReturn set returns a single string with "list" false, unless a
        // fixed count was requested.
        if (hmsScans.length == 1 && oneCodeReturn && !identificationNumberReturn) {

            Log.d(TAG, "refreshScanResult: 111111111111");

            HmsScan hmsScan = hmsScans[0];
            Intent intent = new Intent();
            intent.putExtra(MulitiprocessorActivity.SCAN_RESULT, hmsScan.getOriginalValue());
            intent.putExtra("list", false);
            setResult(RESULT_OK, intent);
            finish();

        } else if (multicodeReturn) {
            ArrayList<String> hms = new ArrayList<>();
            for (HmsScan hmsScan : hmsScans) {
                hms.add(hmsScan.getOriginalValue());
            }
            if (identificationNumberReturn) {
                // With identificationNumber 3, three codes return immediately. Four codes return
                // only when identificationMoreMax is set. Two codes do nothing, so the preview
                // keeps running until a later callback meets the count.
                if (hms.size() == identificationNumber || (hms.size() > identificationNumber && identificationMoreMax)) {
                    cameraOperation.stopPreview();

                    Intent intent = new Intent();
                    intent.putStringArrayListExtra(MulitiprocessorActivity.SCAN_RESULT, hms);
                    intent.putExtra("list", true);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } else {
                cameraOperation.stopPreview();

                Intent intent = new Intent();
                intent.putStringArrayListExtra(MulitiprocessorActivity.SCAN_RESULT, hms);
                intent.putExtra("list", true);
                setResult(RESULT_OK, intent);
                finish();
            }
        } else {

            // Marker mode: the preview freezes and one tappable marker is drawn per code, so the
            // user can pick one.
            cameraOperation.stopPreview();

            Log.d(TAG, "refreshScanResult: 222222222222");

            tool_navigate.setVisibility(View.GONE);
            cancelBtn.setVisibility(View.VISIBLE);
            tv_scan_tips.setVisibility(View.VISIBLE);
            // Clearing the list and the views together keeps the view-id-to-index mapping aligned
            // with the current scans.
            mHmsScans.clear();
            result_layout.removeAllViews();
            float heightScaleFactor;
            float widthScaleFactor;
            // The factors scale border coordinates given against a 1920-by-1080 frame into the
            // layout's actual pixel size.
            heightScaleFactor = (float) (result_layout.getHeight() / 1920.0);
            widthScaleFactor = (float) (result_layout.getWidth() / 1080.0);

            Rect valueRect;
            for (int i = 0; i < hmsScans.length; i++) {
                HmsScan hmsScan = hmsScans[i];
                mHmsScans.add(hmsScan);
                ImageView img = new ImageView(this);
                img.setImageDrawable(getDrawable(R.drawable.scan_scuess));

                valueRect = hmsScan.getBorderRect();
                Rect resRect = new Rect();
                // The border rect is mapped with axes swapped: top becomes an x mirrored in the
                // layout's width and left becomes y. At width 1080 (scale 1), top 200 gives left 880.
                resRect.left = (int) (result_layout.getWidth() - valueRect.top * widthScaleFactor);
                resRect.top = (int) (valueRect.left * heightScaleFactor);
                resRect.right = (int) (result_layout.getWidth() - valueRect.bottom * widthScaleFactor);
                resRect.bottom = (int) (valueRect.right * heightScaleFactor);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dip2px(34),
                        dip2px(34));
                // The margins centre the 34dp marker on the mapped rectangle's midpoint.
                layoutParams.topMargin = (int) (((resRect.top + resRect.bottom) - dip2px(34)) / 2.0);
                layoutParams.leftMargin = (int) (((resRect.right + resRect.left) - dip2px(34)) / 2.0);
                // The id 100 + i lets onClick recover the scan's index by subtracting 100.
                img.setId(100 + i);
                img.setOnClickListener(this);
                result_layout.addView(img, layoutParams);
            }
        }
    }

    @SuppressLint("ResourceType")
    @Override
    public void onClick(View v) {
        // Marker ids start at 100, so the marker with id 102 picks mHmsScans.get(2). The result is
        // a single string without the "list" extra.
        int index = v.getId() - 100;
        HmsScan hmsScan = mHmsScans.get(index);
        Intent intent = new Intent();
        intent.putExtra(MulitiprocessorActivity.SCAN_RESULT, hmsScan.getOriginalValue());
        setResult(RESULT_OK, intent);
        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a cancelled picker or a missing intent all leave the scanner as it
        // was.
        if (requestCode != REQUEST_CODE_PHOTO || resultCode != RESULT_OK || data == null)
            return;

        try {

            // Mode 1 decodes a single code synchronously, mode 2 decodes many synchronously and
            // mode 3 decodes many asynchronously; any other mode ignores the picked image.
            if (mode == 1) {

                decodeBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData()));

            } else if (mode == 2) {

                decodeMultiSyn(MediaStore.Images.Media.getBitmap(this.getContentResolver(),
                        data.getData()));

            } else if (mode == 3) {

                decodeMultiAsyn(MediaStore.Images.Media.getBitmap(this.getContentResolver(),
                        data.getData()));

            }

        } catch (IOException e) {
            // An image that cannot be loaded is logged, and the activity stays open without a
            // result.
            e.printStackTrace();
        }
    }

}
