/*
 * Runs a full-screen camera barcode scanner whose look and behaviour come from a JSON string
 * passed in the "scanOptions" intent extra. onCreate finds the overlay views, then
 * configScanOptions reads the options into fields and into a RemoteView.Builder, sizes the
 * overlays around a centred scan frame, and only after that is the RemoteView built, given its
 * light and result callbacks, and added to the layout. In single-shot mode the first decoded value
 * is handed back through setResult and the activity finishes. In continuous mode each result is
 * broadcast with HWScanModule.MyReceiver.ACTION, recognition is paused and then resumed through
 * the handler, and the activity stays open. A picked album image is decoded with the same formats
 * and returned the same way as a single-shot result.
 */
package com.syvemex.uniplugin_hwscan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import java.io.IOException;

public class CustomizedActivity  extends Activity implements View.OnClickListener {
    private  RemoteView remoteView;
    private FrameLayout frameLayout;
    private ImageView im_back;

    private TextView tv_title;
    private ImageView im_flashlight;

    private ImageView scan_area;


    private TextView tv_scan_message;

    private ImageView im_select_potho;

    private JSONObject scanoptions = new JSONObject();

    private RemoteView.Builder hwBuilder;

    private  int scanSize  = 240;

    /**
     * Request code matched in onActivityResult to recognise the album pick started from onClick.
     */
    final int REQUEST_CODE_PHOTO = 0X1114; //请求码 - 从相册选择
    /**
     * Formats chosen in configScanOptions, kept here so album decoding uses the same formats as
     * the camera; left empty, both fall back to all scan types.
     */
    int[] scanTypes = {};
    int mScreenWidth ;
    int mScreenHeight ;
    private boolean showLightBtn =false;
    /**
     * Indexed by onClick after a light toggle: index 0 when getLightStatus() is true, index 1 when
     * it is false.
     */
    private int[] img = {R.drawable.flashlight_off, R.drawable.flashlight_on};
    private boolean continuouslyScan;
    private boolean scanResultImage = false;
    /**
     * Seconds that continuous scanning stays paused after each result; only a positive "sleep"
     * option replaces the default of 1.
     */
    private  int sleep=1;
    private  View scan_line;
    /**
     * Seconds for one pass of the scan-line animation; only a positive option replaces the default
     * of 3.
     */
    private  int lineAnimationDuration = 3;
    private  boolean showToast;
    private  String toastTitle;
    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_customized);


        // The views must be found before configScanOptions runs, because it sets their visibility,
        // text and layout params.
        im_back = findViewById(R.id.image_back);
        tv_title = findViewById(R.id.tv_title);
        im_flashlight = findViewById(R.id.im_flashlight);
        scan_area = findViewById(R.id.scan_frame);
        tv_scan_message = findViewById(R.id.tv_scan_message);
        im_select_potho = findViewById(R.id.im_select_potho);
        scan_line = findViewById(R.id.view_scan_line);
        im_back.setOnClickListener(this);
        tv_title.setOnClickListener(this);
        im_select_potho.setOnClickListener(this);
        im_flashlight.setOnClickListener(this);
        configScanOptions();

        // Built only after configScanOptions, so the formats, bounding box and continuous flag set
        // on the builder take effect.
        remoteView = hwBuilder.build();

        remoteView.setOnLightVisibleCallback((boolean visible) -> {
            /**
             * lightVisible: true，设备支持开启闪光灯，false，设备不支持开启闪光灯
             */
            if (visible) {
                // The button appears only when the device reports a usable flashlight and the
                // "showLight" option was set.
                if(showLightBtn){
                    im_flashlight.setVisibility(View.VISIBLE);

                }
            }
        });
        remoteView.setOnResultCallback(hmsScans -> {
            // Only the first scan of the array is used, and an empty array is ignored.
            if (hmsScans.length>0){
                HmsScan hmsScan = hmsScans[0];
                Intent broadIntent = new Intent(HWScanModule.MyReceiver.ACTION);
                Intent intent = new Intent();
                intent.putExtra("result", hmsScan.getOriginalValue());
                if(hmsScan.getOriginalBitmap() != null){
                   if(!continuouslyScan && scanResultImage){
                       // The bitmap is saved to the media store only for single-shot scans with
                       // scanResultImage set. Continuous scans, and a save the media store refuses,
                       // never carry a "potho" extra.
                       String saved = MediaStore.Images.Media.insertImage(this.getContentResolver(), hmsScan.originalBitmap, null,null);
                       if (saved != null) {
                           Uri uri = Uri.parse(saved);
                           intent.putExtra("potho", uri.toString());
                           broadIntent.putExtra("potho", uri.toString());
                       }
                   }

                }

                // Single-shot mode returns "result", plus "potho" when the image was saved, to the
                // caller and closes the scanner.
                if(!continuouslyScan){
                    setResult(RESULT_OK, intent);
                    finish();
                }else{
                    Log.d("TAG", "扫描结果: "+hmsScan.getOriginalValue());
                    broadIntent.putExtra("result", hmsScan.getOriginalValue());
                    sendBroadcast(broadIntent);
                    if(showToast){
                        String message = hmsScan.getOriginalValue();
                        // A non-empty toastTitle replaces the scanned text in the toast, so every
                        // toast shows the same fixed message.
                        if(!TextUtils.isEmpty(toastTitle)){
                            message = toastTitle;
                        }
                        Toast toast = Toast.makeText(this, message,Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }

                    // Pauses recognition after each result and resumes it sleep seconds later, for
                    // example 1000 ms with the default sleep of 1.
                    remoteView.pauseContinuouslyScan();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            remoteView.resumeContinuouslyScan();
                        }
                    },sleep*1000);

                }


            }

        });

        // Load the customized view to the activity.
        remoteView.onCreate(savedInstanceState);
        // The scanner view fills the custom_view container with MATCH_PARENT in both directions.
        frameLayout = findViewById(R.id.custom_view);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        frameLayout.addView(remoteView,params);

    }

    /**
     * Created when the activity is constructed, so it posts to the thread that builds the
     * activity; it is used only to delay resuming continuous scanning.
     */
    Handler handler = new Handler();
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void configScanOptions() {
        // Starts false on every call, so continuous mode is on only when
        // scanTypeOptions.scanContinue is true.
        continuouslyScan = false;
        if(hwBuilder == null){

            hwBuilder = new RemoteView.Builder();
        }
        hwBuilder.setContext(this);
        // Return the original bitmap together with the scan results
        hwBuilder.enableReturnBitmap();
        Intent intent = this.getIntent();
        // Without the extra, or with an empty string, scanoptions stays an empty JSONObject, every
        // containsKey check fails, and the defaults apply.
        if(!TextUtils.isEmpty(intent.getStringExtra("scanOptions"))){
            scanoptions = JSON.parseObject(intent.getStringExtra("scanOptions"));
        }
        int[] res = new int[] {};
        if(scanoptions.containsKey("scanType")){
            res = HWScanUtils.scanTypeConversion(scanoptions.getJSONArray("scanType"));
        }

        // The first converted type goes in as the main format and the whole array as the full
        // list; with no types, all scan types are accepted.
        if(res.length > 0){
            hwBuilder.setFormat(res[0], res);
            scanTypes  = res;
        }else{
            hwBuilder.setFormat(HmsScan.ALL_SCAN_TYPE, new int[] {});
        }
        if(scanoptions.containsKey("scanResultImage") && scanoptions.getBooleanValue("scanResultImage")){
            scanResultImage = true;
        }

        // Everything below, including the bounding box and overlay layout, runs only when
        // "scanTypeOptions" exists; without it no bounding box is set and setContinuouslyScan is
        // never called on the builder.
        if(scanoptions.containsKey("scanTypeOptions")){
            JSONObject scanTypeOptions = scanoptions.getJSONObject("scanTypeOptions");
            if(scanTypeOptions.containsKey("sleep") && scanTypeOptions.getIntValue("sleep") > 0){
                sleep = scanTypeOptions.getIntValue("sleep");
            }
            if(scanTypeOptions.containsKey("lineAnimationDuration") && scanTypeOptions.getIntValue("lineAnimationDuration") > 0){
                lineAnimationDuration = scanTypeOptions.getIntValue("lineAnimationDuration");
            }
            if(scanTypeOptions.containsKey("scanContinue") && scanTypeOptions.getBooleanValue("scanContinue")){
                continuouslyScan = true;
                hwBuilder.setContinuouslyScan(true);
            }else{
                hwBuilder.setContinuouslyScan(false);
            }
            if(scanTypeOptions.containsKey("scanTitle")){
                tv_title.setVisibility(View.VISIBLE);
                tv_title.setText(scanTypeOptions.getString("scanTitle"));

            }
            if(scanTypeOptions.containsKey("showPhotoAlbum") && scanTypeOptions.getBooleanValue("showPhotoAlbum")){
                im_select_potho.setVisibility(View.VISIBLE);
            }else{
                im_select_potho.setVisibility(View.GONE);
            }
            if(scanTypeOptions.containsKey("showLight") && scanTypeOptions.getBooleanValue("showLight")){
                showLightBtn = true;
                im_flashlight.setVisibility(View.VISIBLE);
            }else{
                im_flashlight.setVisibility(View.GONE);
            }
            if(scanTypeOptions.containsKey("scanFrameSize") ){
                // Taken in dp and used as-is; it is multiplied by the screen density below.
                scanSize = scanTypeOptions.getIntValue("scanFrameSize");

            }
            DisplayMetrics dm = getResources().getDisplayMetrics();
            float density = dm.density;
            mScreenWidth = dm.widthPixels;
            mScreenHeight = dm.heightPixels;
            // Frame side in pixels, with the decimals cut off: 240 dp at density 2.75 gives 660
            // px.
            int scanFrameSize =  (int)(scanSize * density);
            // The frame sits 30 dp above the screen centre, and every overlay below subtracts the
            // same offset so it stays lined up with the frame.
            int top = dip2px(30);
            Rect rect = new Rect();
            rect.left = mScreenWidth / 2 - scanFrameSize / 2;
            rect.right = mScreenWidth / 2 + scanFrameSize / 2;
            rect.top = mScreenHeight / 2 - scanFrameSize / 2 -top;
            rect.bottom = mScreenHeight / 2 + scanFrameSize / 2 -top;
            // Example at 1080x2340 px and density 3 with the default 240 dp: the frame is 720 px
            // and top is 90 px, so the box is left 180, right 900, top 720, bottom 1440.
            hwBuilder.setBoundingBox(rect);
            if(scanTypeOptions.containsKey("showLine") && scanTypeOptions.getBooleanValue("showLine")){
                scan_line.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams lineLayoutParams = (RelativeLayout.LayoutParams)scan_line.getLayoutParams();
                // The line is 6 dp narrower than the frame and starts 2 dp below its top edge.
                lineLayoutParams.width = scanFrameSize- dip2px(6);
                lineLayoutParams.topMargin=mScreenHeight/2-scanFrameSize/2 + dip2px(2) -top;
                scan_line.setLayoutParams(lineLayoutParams);
                // It moves down by the frame height minus 4 dp, so it stays inside the frame, then
                // reverses back up.
                TranslateAnimation animation = initAnimation( (scanFrameSize - dip2px(4)));
                scan_line.setAnimation(animation);
                animation.start();


            }else{
                scan_line.setVisibility(View.GONE);
            }
            if(scanTypeOptions.containsKey("scanLineColor") && !TextUtils.isEmpty(scanTypeOptions.getString("scanLineColor"))){
                // Color.parseColor accepts strings like "#RRGGBB" or "#AARRGGBB" and throws
                // IllegalArgumentException on any other text.
                scan_line.setBackgroundColor(Color.parseColor(scanTypeOptions.getString("scanLineColor")));

            }

            RelativeLayout.LayoutParams lightBtnLayoutParams = (RelativeLayout.LayoutParams)im_flashlight.getLayoutParams();

            // Places the flashlight button 15 dp below the bottom edge of the scan frame, whether
            // or not the frame itself is shown.
            lightBtnLayoutParams.topMargin=mScreenHeight/2 + scanFrameSize/2 + dip2px(15) - top;
            im_flashlight.setLayoutParams(lightBtnLayoutParams);

            if(scanTypeOptions.containsKey("showScanFrame") && scanTypeOptions.getBooleanValue("showScanFrame")){
                scan_area.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)scan_area.getLayoutParams();
                layoutParams.width=scanFrameSize;
                layoutParams.height=scanFrameSize;
                layoutParams.topMargin=mScreenHeight/2-scanFrameSize/2 - top;
                scan_area.setLayoutParams(layoutParams);

                // Restyles the alartview_color drawable: the stroke is 3 dp wide, and the fill and
                // corners come from the options.
                GradientDrawable gradientDrawable = (GradientDrawable) getDrawable(R.drawable.alartview_color);
                if(scanTypeOptions.containsKey("scanFrameStrokeColor") && !TextUtils.isEmpty(scanTypeOptions.getString("scanFrameStrokeColor"))){

                    gradientDrawable.setStroke(dip2px(3), Color.parseColor(scanTypeOptions.getString("scanFrameStrokeColor")));

                }
                if(scanTypeOptions.containsKey("scanFrameBackgroudColor") && !TextUtils.isEmpty(scanTypeOptions.getString("scanFrameBackgroudColor"))){
                    gradientDrawable.setColor(Color.parseColor(scanTypeOptions.getString("scanFrameBackgroudColor")));

                }
                if(scanTypeOptions.containsKey("scanFrameRoundedCorner") ){
                    int radius = scanTypeOptions.getIntValue("scanFrameRoundedCorner");
                    // setCornerRadius takes pixels, so this option is applied as raw pixels,
                    // unlike scanFrameSize, which is in dp.
                    gradientDrawable.setCornerRadius(radius);

                }
                scan_area.setBackground(gradientDrawable);
                if(scanTypeOptions.containsKey("showScanMessage") && scanTypeOptions.getBooleanValue("showScanMessage")){
                    tv_scan_message.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams tvLayoutParams = (RelativeLayout.LayoutParams)tv_scan_message.getLayoutParams();
                    // Puts the message 28 dp above the top edge of the scan frame.
                    tvLayoutParams.topMargin=mScreenHeight/2-scanFrameSize/2 - dip2px(28) - top;
                    if(scanTypeOptions.containsKey("scanMessage")){
                        tv_scan_message.setText(scanTypeOptions.getString("scanMessage"));
                    }


                }

            }
            if(scanTypeOptions.containsKey("showToast") && scanTypeOptions.getBooleanValue("showToast")){
                showToast = true;
            }else{
                showToast= false;
            }

            // Set on every call, to the option or to "", so the result callback only needs a
            // TextUtils.isEmpty check.
            if(scanTypeOptions.containsKey("toastTitle") && !TextUtils.isEmpty(scanTypeOptions.getString("toastTitle"))){
                toastTitle = scanTypeOptions.getString("toastTitle");
            }else{
                toastTitle= "";
            }
        }


    }

    private TranslateAnimation initAnimation(float y) {
        // The line moves only along y, from 0 down to the given pixel distance.
        TranslateAnimation animation =  new TranslateAnimation(0, 0, 0, y);
        animation.setDuration(lineAnimationDuration*1000);//动画时间
        // With REVERSE mode, each repeat alternates direction, so the line sweeps down and back
        // up; it stops only when the view or activity goes away.
        animation.setRepeatCount(Integer.MAX_VALUE);//动画几乎无限循环
        animation.setRepeatMode(Animation.REVERSE);//第二轮是从后面到前面来
        animation.setInterpolator(new LinearInterpolator());
        return animation;
    }


    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public int px2dip(float pxValue) {
        // Adding 0.5 before the int cast rounds to the nearest dp: 100 px at density 3 gives
        // 33.33, which becomes 33.
        final float scale = this.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public int dip2px(float dpValue) {
        // Rounds to the nearest pixel: 30 dp at density 2.75 gives 82.5 + 0.5, which casts to 83
        // px.
        final float scale = this.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
    /**
     * Each lifecycle callback is forwarded to the RemoteView so the camera preview starts and
     * stops with the activity; the null check covers a view that was never built.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (remoteView != null) {
            remoteView.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (remoteView != null) {
            remoteView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (remoteView != null) {
            remoteView.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (remoteView != null) {
            remoteView.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        // The scanner view is destroyed first, then pending resume callbacks are removed so none
        // run after that; setting handler to null makes a second onDestroy skip this block.
        if (remoteView != null) {
            remoteView.onDestroy();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;

        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The back arrow and the title both close the scanner without setting a result.
        if(v.getId() == R.id.image_back || v.getId() == R.id.tv_title){
            finish();
        }
        if(v.getId() == R.id.im_select_potho){
            // Opens the gallery for images only; the chosen image comes back in onActivityResult
            // under REQUEST_CODE_PHOTO.
            Intent pickIntent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
            startActivityForResult(pickIntent,REQUEST_CODE_PHOTO);
        }
        if(v.getId() == R.id.im_flashlight){
            if (remoteView != null) {

                remoteView.switchLight();
                // The icon is chosen from the light status after the toggle, using the img field's
                // index rule.
                int i = remoteView.getLightStatus()?0:1;
                im_flashlight.setImageResource(img[i]);
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code and non-null data are checked before decoding; resultCode is not
        // checked.
        if (requestCode == REQUEST_CODE_PHOTO && data != null) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), data.getData());
                // Decode barcodes from the selected image
                HmsScanAnalyzerOptions.Creator creator = new HmsScanAnalyzerOptions.Creator();
                // Photo mode is set for decoding a still image rather than camera frames, and the
                // formats mirror the camera setup made in configScanOptions.
                creator.setPhotoMode(true);
                if (scanTypes.length > 0) {
                    creator.setHmsScanTypes(scanTypes[0], scanTypes);
                } else {
                    creator.setHmsScanTypes(HmsScan.ALL_SCAN_TYPE);
                }
                HmsScanAnalyzerOptions options = creator.create();

                    HmsScan[] hmsScans = ScanUtil.decodeWithBitmap(this, bitmap, options);

                    // When no code is found in the image, or reading it throws IOException, the
                    // scanner stays open and camera scanning goes on.
                    if (hmsScans.length > 0) {
                        HmsScan hmsScan = hmsScans[0];
                        Intent  intent = new Intent();
                        intent.putExtra("result", hmsScan.getOriginalValue());
                        setResult(RESULT_OK, intent);
                        finish();
                    }


            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
