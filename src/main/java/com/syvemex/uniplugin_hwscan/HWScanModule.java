/*
 * Exposes HMS scan kit features to uni-app JS. generatingCode builds a code bitmap and returns it
 * as a base64 data URL, while hwScan stores the JS callback and scan options and then requests
 * camera and image permissions. The scan itself starts only in onRequestPermissionsResult, which
 * picks a flow from scanOptions.scanMode: the kit's default page, a custom activity, a multi-code
 * activity, an album pick, or decoding a base64 picture in place. Activity-based flows report back
 * through onActivityResult, matched by request code, and scan results go to the saved callback
 * through invokeAndKeepAlive so that one callback can fire many times. Custom mode also registers
 * a broadcast receiver that forwards result strings to that callback until the activity is
 * destroyed.
 */
package com.syvemex.uniplugin_hwscan;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.hmsscankit.WriterException;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.IOException;

public class HWScanModule extends UniModule {
    private final String TAG = "HWScanModule";
    /**
     * Request code handed to ScanUtil.startScan for the default UI; its result arrives in the
     * SCAN_RESULT extra.
     */
    private final int REQUEST_CODE_SCAN = 100;
    final int CAMERA_REQ_CODE = 2;
    final int PERMISSIONS_LENGTH = 2;

    /**
     * Request codes for the three activity-based flows; onActivityResult tells them apart only by
     * these values, so they must stay distinct from each other and from REQUEST_CODE_SCAN.
     */
    final int CUSTOMIZED_SCAN = 4373;

    public final int MULTIPROCESSOR_SCAN = 4374;

    final int BITMAP_SCAN = 4375;

    /**
     * Replaced on each hwScan call, so results from any flow, including the broadcast receiver, go
     * to the callback of the most recent request.
     */
    private UniJSCallback mCallback;

    //自定义广播，接收自定义UI返回的结果
    private MyReceiver receiver;

    /**
     * Kept from the last hwScan call that supplied scanOptions; a call without them reuses the
     * earlier options.
     */
    private JSONObject scanOptions;

    /**
     * Prepended to base64 image data so that JS can use the string directly as an image source.
     */
    private final String prefixStr = "data:image/jpeg;base64,";

    /**
     * Created once and reused across default-mode scans, so each scan overwrites the types set by
     * the previous one.
     */
    private HmsScanAnalyzerOptions.Creator creator;
    private int[] res;

    @UniJSMethod(uiThread = true)
    public void generatingCode(JSONObject jsonObject, UniJSCallback callback){
        JSONObject object = new JSONObject();
        // Each failed check replies with only a msg field and returns; width and height are
        // checked for presence only, not for positive values.
        if(!jsonObject.containsKey("width")||!jsonObject.containsKey("height")){
            object.put("msg","请传入生成码的宽高");
            callback.invokeAndKeepAlive(object);
            return;
        }

        if(!jsonObject.containsKey("content")||TextUtils.isEmpty(jsonObject.getString("content"))){
            object.put("msg","content不能为空");
            callback.invokeAndKeepAlive(object);
            return;
        }

        if(!jsonObject.containsKey("codeType")||TextUtils.isEmpty(jsonObject.getString("codeType"))){
            object.put("msg","codeType不能为空");
            callback.invokeAndKeepAlive(object);
            return;
        }
        String content = jsonObject.getString("content");

        int width = jsonObject.getIntValue("width");

        int height = jsonObject.getIntValue("height");

        int type = HWScanUtils.searchCodeTypeWithStr(jsonObject.getString("codeType"));

        try {
            //生成码,使用华为工具类
            Bitmap bitmap = ScanUtil.buildBitmap(content, type, width, height, null);
            String photo = prefixStr + HWScanUtils.bitmapToBase64(bitmap);
            object.put("msg","success");
            object.put("photo",photo);
            callback.invokeAndKeepAlive(object);
        } catch (WriterException e) {
            e.printStackTrace();
            object.put("msg","生成码失败");
            callback.invokeAndKeepAlive(object);
        }

    }

    @UniJSMethod(uiThread = true)
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void hwScan(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "hwScan: " + options);
        // 先保存UniCallBack
        mCallback = callback;
        // Without scanOptions, options from an earlier call are used if any exist; the second
        // permission is READ_MEDIA_IMAGES on Android 13 and later and READ_EXTERNAL_STORAGE
        // before, and both must be granted for any flow to start.
        if (options != null && options.containsKey("scanOptions")) {
            scanOptions = options.getJSONObject("scanOptions");
        }
         ((Activity) mUniSDKInstance.getContext()).requestPermissions(new String[]{
                 Manifest.permission.CAMERA,
                 Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE
         }, CAMERA_REQ_CODE);

    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // 将回调通知给利用uniapp开发者
        if (requestCode == REQUEST_CODE_SCAN && intent != null) {
            HmsScan obj = intent.getParcelableExtra("SCAN_RESULT");
            if (obj != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("result",obj.getOriginalValue());
                mCallback.invokeAndKeepAlive(jsonObject);
            }
        }

        //自定义扫码页面返回
        if (requestCode == CUSTOMIZED_SCAN && resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                JSONObject jsonObject = new JSONObject();
                String result = intent.getStringExtra("result");
                jsonObject.put("result", result);
                // The extra named potho holds an image URI; when present, the image is loaded and
                // attached as a base64 data URL, and if loading fails the result is still sent
                // without the photo.
                if (!TextUtils.isEmpty(intent.getStringExtra("potho"))) {
                    Uri uri = Uri.parse(intent.getStringExtra("potho"));
                        try {
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(mUniSDKInstance.getContext().getContentResolver(), uri);
                            String photo = prefixStr + HWScanUtils.bitmapToBase64(bitmap);
                            jsonObject.put("photo", photo);
                            // Recycled only after encoding, once the base64 string no longer needs
                            // the pixels.
                            bitmap.recycle();
                            Log.d(TAG, "onActivityResult: "+photo);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                }
                mCallback.invokeAndKeepAlive(jsonObject);
            }
        }

        //bitmap解码回调
        if (requestCode == BITMAP_SCAN && resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                // Builds decode options from scanOptions.scanType, passing the first type together
                // with the whole array, e.g. [a, b] becomes setHmsScanTypes(a, [a, b]); with no
                // types, 0 and an empty array are passed.
                HmsScanAnalyzerOptions.Creator creator = new HmsScanAnalyzerOptions.Creator();
                int[] res = new int[]{};
                if (scanOptions.containsKey("scanType")) {
                    res = HWScanUtils.scanTypeConversion(scanOptions.getJSONArray("scanType"));
                }
                if (res.length > 0) {
                    creator.setHmsScanTypes(res[0],res);
                } else {
                    creator.setHmsScanTypes(0, new int[0]);
                }
                try {
                    // Decodes the picked image in photo mode and returns only the first non-empty
                    // result; if nothing decodes, the callback is not invoked.
                    HmsScan[] hmsScan = ScanUtil.decodeWithBitmap(mUniSDKInstance.getContext(), MediaStore.Images.Media.getBitmap(mUniSDKInstance.getContext().getContentResolver(), intent.getData()), creator.setPhotoMode(true).create());
                    if (hmsScan != null && hmsScan.length > 0 && hmsScan[0] != null && !TextUtils.isEmpty(hmsScan[0].getOriginalValue())) {
                        JSONObject jsonObject = new JSONObject();
                        String scanResult = hmsScan[0].getOriginalValue();
                        jsonObject.put("result", scanResult);
                        mCallback.invokeAndKeepAlive(jsonObject);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }

        //拉起多码扫描页面返回
        if (requestCode == MULTIPROCESSOR_SCAN && resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                JSONObject jsonObject = new JSONObject();
                // The list flag chooses between an array of strings and a single string, both sent
                // under the same result key.
                if (intent.getBooleanExtra("list", false)) {
                    Log.d(TAG, "onActivityResult: "+intent.getStringArrayListExtra("result"));
                    jsonObject.put("result", intent.getStringArrayListExtra("result"));
                }
                else
                {
                    jsonObject.put("result", intent.getStringExtra("result"));
                }
                mCallback.invokeAndKeepAlive(jsonObject);
            }
        }
    }


    /**
     * Inner class so it can reach mCallback; it is registered only in customizedMode and
     * unregistered in onActivityDestroy, and a missing result extra is forwarded as null.
     */
    public class MyReceiver extends BroadcastReceiver {
        public static final String ACTION = "com.syvemex.uniplugin_hwscan.HWScanModule.MyReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("result");
            if (mCallback != null) {
                JSONObject object = new JSONObject();
                object.put("result", result);
                mCallback.invokeAndKeepAlive(object);
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case CAMERA_REQ_CODE: {
                // Requires exactly two results, both granted; a denial of either ends here with no
                // reply to JS.
                if (grantResults.length == PERMISSIONS_LENGTH && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    if (scanOptions != null) {
                        int[] res = new int[0];
                        if (scanOptions.containsKey("scanType")) {
                            res = HWScanUtils.scanTypeConversion(scanOptions.getJSONArray("scanType"));
                        }
                        // scanMode is matched case-sensitively against fixed strings, so a missing
                        // or unknown mode does nothing.
                        if ("defaultMode".equals(scanOptions.getString("scanMode"))) { // 默认UI
                            // 创建一个参数构建器。
                            if (creator == null) {
                                creator = new HmsScanAnalyzerOptions.Creator();
                            }
                            if (res.length > 0) {
                                creator.setHmsScanTypes(res[0],res);
                            } else {
                                creator.setHmsScanTypes(0, new int[0]);
                            }
                            // 创建参数
                            HmsScanAnalyzerOptions options = creator.setViewType(1).create();
                            // 启动扫码页面
                            ScanUtil.startScan((Activity) mUniSDKInstance.getContext(), REQUEST_CODE_SCAN, options);

                        } else if ("customizedMode".equals(scanOptions.getString("scanMode"))) { // 自定义UI
                            // Registered at most once per module instance; from Android 13 it is
                            // flagged RECEIVER_NOT_EXPORTED, so broadcasts from other apps do not
                            // reach it.
                            if (receiver == null) {
                                receiver = new MyReceiver();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    mUniSDKInstance.getContext().registerReceiver(receiver, new IntentFilter(MyReceiver.ACTION), Context.RECEIVER_NOT_EXPORTED);
                                } else {
                                    mUniSDKInstance.getContext().registerReceiver(receiver, new IntentFilter(MyReceiver.ACTION));
                                }
                            }
                            Intent intent = new Intent();
                            // The whole options object is passed to the activity serialized as a
                            // JSON string.
                            intent.putExtra("scanOptions", JSON.toJSONString(scanOptions));
                            intent.setClass(mUniSDKInstance.getContext(), CustomizedActivity.class);
                            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, CUSTOMIZED_SCAN);
                        } else if ("multiProcessorMode".equals(scanOptions.getString("scanMode"))) { //多码
                            Intent intent = new Intent();
                            intent.putExtra("scanOptions", JSON.toJSONString(scanOptions));
                            intent.putExtra("mode", 3);
                            intent.setClass(mUniSDKInstance.getContext(), MulitiprocessorActivity.class);


                            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent,MULTIPROCESSOR_SCAN );
                        }
                        // bitmap模式
                        else if ("BitmapMode".equals(scanOptions.getString("scanMode"))) {
                            // Opens the image picker; the chosen image is decoded in
                            // onActivityResult under BITMAP_SCAN.
                            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(pickIntent, BITMAP_SCAN);
                        }
                        // base64模式
                        else if ("Base64".equals(scanOptions.getString("scanMode"))) {
                            // 根据base64创建bitmap
                            String pictureBase64 = scanOptions.getString("pictureBase64");
                            Log.d(TAG, "onRequestPermissionsResult: "+pictureBase64+scanOptions);
                            // Decodes synchronously on this thread, passing type 0 and an empty
                            // array without consulting scanOptions.scanType, and replies only when
                            // the first result has a non-empty value.
                            Bitmap bitmap = HWScanUtils.base64ToBitmap(pictureBase64);
                            HmsScan[] hmsScan = ScanUtil.decodeWithBitmap(mUniSDKInstance.getContext(), bitmap, new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(0, new int[0]).setPhotoMode(true).create());
                            if (hmsScan != null && hmsScan.length > 0 && hmsScan[0] != null && !TextUtils.isEmpty(hmsScan[0].getOriginalValue())) {
                                JSONObject jsonObject = new JSONObject();
                                String scanResult = hmsScan[0].getOriginalValue();
                                jsonObject.put("result", scanResult);
                                mCallback.invokeAndKeepAlive(jsonObject);
                            }

                        }


                    }


                }
                break;
            }
            default:
                break;
        }
    }
    @UniJSMethod(uiThread = true)
    public void clearCacheWithFilePath(String filePath, UniJSCallback callback) {
        JSONObject object = new JSONObject();
        // A null or empty path answers false; otherwise the result is whatever File.delete
        // returns, which is false for a missing file or a non-empty directory.
        if (filePath == null ||  TextUtils.isEmpty(filePath)) {
            object.put("result", false);
        } else {
            File file = new File(filePath);
            boolean isSuccess = file.delete();
            Log.d(TAG, "clearCacheWithFilePath: "+filePath);
            Log.d(TAG, "结果: "+isSuccess);
            object.put("result", isSuccess);
        }
        callback.invokeAndKeepAlive(object);
    }

    @Override
    public void onActivityDestroy() {

        // The receiver exists only if customizedMode ran, and it is unregistered before the
        // superclass teardown.
        if (receiver != null) {
            mUniSDKInstance.getContext().unregisterReceiver(receiver);
        }
        super.onActivityDestroy();
    }
}
