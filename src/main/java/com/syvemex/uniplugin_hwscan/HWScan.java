/*
 * Hosts an HMS scanning fragment inside a uni-app native component. initComponentHostView requests
 * camera and storage permissions, inflates the root layout, and waits for the first global layout
 * to fit a centred scan frame into the container's measured size. Frame geometry and display
 * options live in static ScanSizeConfig fields, so props such as scanSize, showScanLine or
 * scanLineColor act through that shared state rather than through the fragment. The continue,
 * sleepTime and scanType props are cached on the component and pushed into the fragment both when
 * it is created and on every later change. The fragment's callbacks become the JS events
 * lightType, scanResult and lightVisible, while JS methods and activity results reach the fragment
 * only once it exists.
 */
package com.syvemex.uniplugin_hwscan;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.ml.scan.HmsScan;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HWScan extends UniComponent<LinearLayout> {

    /**
     * Request code used both by the permission request in initComponentHostView and by the check
     * in onRequestPermissionsResult; PERMISSIONS_LENGTH matches the two permissions asked for
     * there.
     */
    final int CAMERA_REQ_CODE = 2;
    final int PERMISSIONS_LENGTH = 2;

    final String TAG = "HWScanComponent";

    LinearLayout mContentViewRootView;

    Context mContext;

    /**
     * Null until the first global layout pass creates it; prop setters cache their value in that
     * window, while the JS methods simply do nothing.
     */
    private HWSanFragment fragment;

    // props set before the fragment exists, handed to it when it is created
    private boolean continuous = true;
    /**
     * Default handed to the fragment's setSleepTime when the sleepTime prop has not been set
     * before the fragment is created.
     */
    private int sleepTime = 3;
    /**
     * Remains null until the scanType prop arrives, and that null is what the fragment receives if
     * it is created first.
     */
    private List<Integer> scanTypes;

    public HWScan(final UniSDKInstance instance, final AbsVContainer parent, final AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    protected void onCreate() {
        super.onCreate();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("TAG", "onRequestPermissionsResult: ");
        // Only the camera request code is examined, and a grant of both permissions is merely
        // logged; nothing here starts or restarts scanning.
        switch (requestCode) {
            case CAMERA_REQ_CODE:{
                if (grantResults.length == PERMISSIONS_LENGTH && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("TAG", "onRequestPermissionsResult: 进来");
                }
                break;
            }
            default:
                break;
        }

    }

    //组件布局初始化方法
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected LinearLayout initComponentHostView(@NonNull Context context) {
        // The Activity casts in this method require the host context to be an Activity, and
        // requestPermissions needs API 23, hence the RequiresApi annotation.
        Log.d(TAG, "setScanType: 设置属性先进来吗2");
        ((Activity) context).requestPermissions(new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE
        }, CAMERA_REQ_CODE);
        mContext = context;
        // The fragment transaction later targets R.id.hw_scan, so this inflated layout must
        // contain a view with that id.
        View view = ((Activity) context).getLayoutInflater().inflate(R.layout.root_layout, null);
        mContentViewRootView = new LinearLayout(context);
        mContentViewRootView.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mContentViewRootView.setLayoutParams(rootLayoutParams);
        //监听父容器宽高
        ViewTreeObserver observer = mContentViewRootView.getViewTreeObserver();
        // Sizing waits for the first global layout because getWidth and getHeight return 0 before
        // the root is measured; the listener removes itself at the end so that the fragment is
        // created only once.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int parentHeight = mContentViewRootView.getHeight();
                int parentWidth = mContentViewRootView.getWidth();
                //扫描框宽高不超过父容器宽高
                int kuangWidth;
                // Clamp each side of the configured frame to the container, e.g. a 900px wide
                // frame in a 720px wide container becomes 720px, while a 600px frame is kept as it
                // is.
                if (ScanSizeConfig.scanWidth > parentWidth) { // 屏幕小于扫描框取屏幕宽
                    kuangWidth = parentWidth;
                } else {
                    kuangWidth = ScanSizeConfig.scanWidth;
                }

                int kuangHeight;
                if (ScanSizeConfig.scanHeight > parentHeight) { // 屏幕小于扫描框取屏幕高
                    kuangHeight = parentHeight;
                } else {
                    kuangHeight = ScanSizeConfig.scanHeight;
                }
                // Writes the clamped size back into the shared static config, so later readers see
                // the fitted frame rather than the requested one.
                ScanSizeConfig.scanWidth = kuangWidth;
                ScanSizeConfig.scanHeight = kuangHeight;
                //扫描框居中时的四边坐标 left top right bottom
                int left = (parentWidth - kuangWidth) / 2;
                int top = (parentHeight - kuangHeight) / 2;
                int right = (parentWidth + kuangWidth) / 2;
                int bottom = (parentHeight + kuangHeight) / 2;
                ScanSizeConfig.left = left;
                ScanSizeConfig.top = top;
                ScanSizeConfig.right = right;
                ScanSizeConfig.bottom = bottom;
                FragmentManager fragmentManager = ((Activity) context).getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Cached prop values are copied in before the commit, so the fragment receives any
                // continue, sleepTime and scanType values set before it existed.
                fragment = new HWSanFragment(context);
                fragment.setContinuous(continuous);
                fragment.setSleepTime(sleepTime);
                fragment.setScanTypes(scanTypes);
                // commit is asynchronous, so attaching the listener right after it still happens
                // before the transaction actually runs.
                transaction.replace(R.id.hw_scan, fragment).commit();

                fragment.setmOnLightListener(new HWSanFragment.OnLightListener() {
                    @Override
                    public void lightStatus(boolean status) {
                        // Every event wraps its payload under a detail key, which is how uni-app
                        // exposes it to the JS handler.
                        Map<String, Object> params = new HashMap<>();
                        Map<String, Object> detail = new HashMap<>();
                        detail.put("lightType", status);
                        params.put("detail", detail);
                        // 向js抛投事件
                        HWScan.this.fireEvent("lightType", params);
                    }

                    @Override
                    public void scanResult(JSONObject result) {
                        Map<String, Object> params = new HashMap<>();
                        Map<String, Object> detail = new HashMap<>();
                        // Unpacks the fragment's JSON result into detail.result (taken from the
                        // code field), detail.path and detail.data.
                        detail.put("result", result.getString("code"));
                        detail.put("path", result.getString("path"));
                        detail.put("data", result.getJSONObject("data"));
                        params.put("detail", detail);
                        Log.d(TAG, "识别类型结果: " + params);
                        // 向js抛投事件
                        HWScan.this.fireEvent("scanResult", params);
                    }

                    @Override
                    public void onLightVisible(boolean light) {
                        Map<String, Object> params = new HashMap<>();
                        Map<String, Object> detail = new HashMap<>();
                        detail.put("result", light);
                        params.put("detail", detail);
                        // 向js抛投事件
                        HWScan.this.fireEvent("lightVisible", params);
                    }
                });
                //移除监听
                mContentViewRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        // The inflated layout fills the root, so the measured root size equals the area in which
        // the scan frame is centred.
        mContentViewRootView.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return mContentViewRootView;
    }

    /**
     * 配置是否连续扫码
     *
     * @param cont 是否连续扫码
     */
    @UniComponentProp(name = "continue")
    public void setContinue(boolean cont) {
        Log.d(TAG, "setContinue: " + cont);
        // Cached so that a fragment created later still receives it, and forwarded at once if the
        // fragment already exists.
        continuous = cont;
        if (fragment != null) {
            fragment.setContinuous(cont);

        }
    }

    /**
     * 配置连续扫码时休眠时间
     *
     * @param sleep 休眠
     */
    @UniComponentProp(name = "sleepTime")
    public void setSleepTime(int sleep) {
        Log.d(TAG, "sleepTime: " + sleep);
        // Same cache-then-forward pattern as setContinue, so the value survives whether it arrives
        // before or after the fragment is created.
        sleepTime = sleep;
        if (fragment != null) {
            fragment.setSleepTime(sleep);
        }
    }


    /**
     * 设置扫码类型
     */
    @UniComponentProp(name = "scanType")
    public void setScanType(List<String> scanType) {
        Log.d(TAG, "setScanType: 设置属性先进来吗");
        // Maps each known name to its HMS type constant; unknown names are ignored, and no match
        // yields an empty list rather than null. The output follows the order of the checks, not
        // the input: ["QR", "EAN-13"] gives EAN13 then QR.
        List<Integer> optionsList = new ArrayList<>();
        if (scanType.contains("Code128")) {
            optionsList.add(HmsScan.CODE128_SCAN_TYPE);
        }
        if (scanType.contains("Code39")) {
            optionsList.add(HmsScan.CODE39_SCAN_TYPE);
        }
        if (scanType.contains("Code93")) {
            optionsList.add(HmsScan.CODE93_SCAN_TYPE);
        }
        if (scanType.contains("Codabar")) {
            optionsList.add(HmsScan.CODABAR_SCAN_TYPE);
        }
        if (scanType.contains("EAN-13")) {
            optionsList.add(HmsScan.EAN13_SCAN_TYPE);
        }
        if (scanType.contains("EAN-8")) {
            optionsList.add(HmsScan.EAN8_SCAN_TYPE);
        }
        if (scanType.contains("ITF14")) {
            optionsList.add(HmsScan.ITF14_SCAN_TYPE);
        }
        if (scanType.contains("UPC-A")) {
            optionsList.add(HmsScan.UPCCODE_A_SCAN_TYPE);
        }
        if (scanType.contains("UPC-E")) {
            optionsList.add(HmsScan.UPCCODE_E_SCAN_TYPE);
        }
        if (scanType.contains("QR")) {
            optionsList.add(HmsScan.QRCODE_SCAN_TYPE);
        }
        if (scanType.contains("PDF417")) {
            optionsList.add(HmsScan.PDF417_SCAN_TYPE);
        }
        if (scanType.contains("Aztec")) {
            optionsList.add(HmsScan.AZTEC_SCAN_TYPE);
        }
        if (scanType.contains("DataMatrix")) {
            optionsList.add(HmsScan.DATAMATRIX_SCAN_TYPE);
        }
        scanTypes = optionsList;
        if (fragment != null) {
            fragment.setScanTypes(optionsList);
        }
    }

    /**
     * 是否在扫码界面识别图片
     */
    @UniComponentProp(name = "scanResultImage")
    public void setScanResultImage(boolean resultImage) {
        // Stored only in static config and never forwarded to the fragment, so it takes effect
        // wherever ScanSizeConfig is next read.
        ScanSizeConfig.scanResultImage = resultImage;
    }


    /**
     * 是否显示扫码框
     */
    @UniComponentProp(name = "showScanFrame")
    public void setShowScanFrame(boolean show) {
        ScanSizeConfig.showScanFrame = show;
    }

    /**
     * 设置扫描框宽高
     */
    @UniComponentProp(name = "scanSize")
    public void setScanSize(JSONObject scanSize) {
        // Ignored unless width is positive; height defaults to width, giving a square frame, and
        // both are converted from dp to px. Example: width 250 at density 2.0 gives 500px on both
        // sides.
        if (scanSize.containsKey("width") && scanSize.getIntValue("width") > 0) {
            int width = scanReSize(
                    scanSize.getIntValue("width"));
            int height = width;
            if (scanSize.containsKey("height") && scanSize.getIntValue("height") > 0) {
                height = scanReSize(
                        scanSize.getIntValue("height"));
            }
            // These values may be clamped again to the container size on the first layout pass if
            // they exceed it.
            ScanSizeConfig.scanWidth = width;
            ScanSizeConfig.scanHeight = height;
        }
    }

    /**
     * Scales a dp value by the display density and truncates the result, e.g. 125 at density 1.5
     * gives 187.
     */
    private int scanReSize(int oldSize) {
        // DisplayMetrics：一个描述普通显示信息的结构, 例如显示大小, 密度, 字体.
        DisplayMetrics dm =
                mUniSDKInstance.getContext().getResources().getDisplayMetrics();
        return (int) (dm.density * oldSize);
    }


    /**
     * 是否显示扫描线
     */
    @UniComponentProp(name = "showScanLine")
    public void setShowScanLine(boolean scanLine) {
        ScanSizeConfig.showScanLine = scanLine;
    }

    /**
     * 设置滑动线颜色
     */
    @UniComponentProp(name = "scanLineColor")
    public void setScanLineColor(String scanLineColor) {
        // A null or empty value keeps the existing colour; any other string is stored exactly as
        // given.
        if (scanLineColor == null || TextUtils.isEmpty(scanLineColor)) {
            return;
        }
        ScanSizeConfig.scanLineColor = scanLineColor;
    }

    /**
     * 设置扫描线移动时间
     */
    @UniComponentProp(name = "lineAnimationDuration")
    public void setLineAnimationDuration(String duration) {
        if (duration == null || TextUtils.isEmpty(duration)) {
            return;
        }
        // A non-numeric value is only logged and leaves the previous duration in place.
        try {
            ScanSizeConfig.lineAnimationDuration = Integer.parseInt(duration);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }


    /**
     * 相机画面暂停
     */
    @UniJSMethod
    public void remotePause() {
        // Like every JS method below it, this is a no-op until the fragment has been created by
        // the first layout pass.
        if (fragment != null) {
            fragment.remotePause();
        }
    }

    /**
     * 相机画面恢复
     */
    @UniJSMethod
    public void remoteResume() {
        if (fragment != null) {
            fragment.remoteResume();
        }
    }

    @UniJSMethod
    public void remoteStart() {
        if (fragment != null) {
            fragment.remoteStart();
        }
    }

    @UniJSMethod
    public void remoteStop() {
        if (fragment != null) {
            fragment.remoteStop();
        }
    }

    @UniJSMethod
    public void releaseAssets() {
        if (fragment != null) {
            fragment.releaseAssets();
        }
    }

    @UniJSMethod
    public void switchLight() {
        if (fragment != null) {
            fragment.switchLight();
        }
    }

    /**
     * 打开相册后扫码识别码
     */
    @UniJSMethod
    public void pictureScan() {
        if (fragment != null) {
            fragment.pictureScanOperation();
        }
    }

    /**
     * 暂停连续扫描
     */
    @UniJSMethod
    public void pauseScan() {
        // Also requires the fragment's remote view to be non-null; otherwise the call is silently
        // dropped.
        if (fragment != null&&fragment.getRemoteView()!=null) {
            fragment.pauseContinuouslyScan();
        }

    }
    /**
     * 恢复连续扫描
     */
    @UniJSMethod
    public void resumeScan() {
        if (fragment != null&&fragment.getRemoteView()!=null) {
            fragment.resumeContinuouslyScan();
        }

    }


    /**
     * These lifecycle hooks only log and call the superclass; none of them drives the fragment.
     */
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        Log.d("TAG", "onActivityDestroy: ");
    }

    @Override
    public void onActivityStart() {
        super.onActivityStart();
        Log.d(TAG, "onActivityStart: ");
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        Log.d(TAG, "onActivityResume: ");
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        Log.d(TAG, "onActivityPause: ");
    }

    @Override
    public void onActivityStop() {
        super.onActivityStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d(TAG, "onActivityResult: 进来了");
        // Every activity result is forwarded unfiltered, so matching request codes is left to the
        // fragment.
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, intent);
        }
    }

}
