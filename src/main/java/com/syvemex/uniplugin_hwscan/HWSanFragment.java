/*
 * A platform Fragment that wraps the scan kit's RemoteView camera preview. It draws an optional
 * scan frame and an animated line from ScanSizeConfig values, and reports decodes to an
 * OnLightListener as JSON with code, data and path. The configuration setters must run before
 * onCreate, where the RemoteView is built; onViewCreated then adds the view to the layout. Each
 * camera result is parsed by FileUtils, optionally saved as a JPEG and sent to the listener, and a
 * Handler resumes scanning after sleepTime seconds. The host drives pause and stop through the
 * remote* methods and must call releaseAssets to end the view.
 */
package com.syvemex.uniplugin_hwscan;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.hmsscankit.OnLightVisibleCallBack;
import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;

import java.io.IOException;
import java.util.List;

/**
 * Host fragment around the scan-kit RemoteView: it owns the camera view, forwards results and
 * torch changes to OnLightListener, and also decodes a picked gallery image.
 * The lint check is suppressed because the fragment takes a Context in its constructor; after a
 * system re-create there is no such constructor, so it must be created and configured in code each
 * time.
 */
@SuppressLint("ValidFragment")
public class HWSanFragment extends Fragment {

    private final String TAG = "HWSanFragment";

    private Context mContext;
    /**
     * Created in onCreate and null before that, which is why the lifecycle forwards check it for
     * null.
     */
    private RemoteView remoteView;
    /**
     * Must be set before the view is shown, because the torch callbacks and the gallery path call
     * it without a null check.
     */
    private OnLightListener mOnLightListener;
    private FrameLayout frameLayout;

    private ImageView flush_btn;
    /**
     * Index 0 is the on icon and index 1 the off icon. The click handler picks one from the torch
     * state read before switching.
     */
    private int[] img = {R.drawable.flashlight_on, R.drawable.flashlight_off};
    /**
     * Matched in onActivityResult to recognise the gallery pick.
     */
    final int REQUEST_CODE_PHOTO = 0X1113;

    /**
     * scanTypes, continuous and sleepTime are read only in onCreate and the result callback, so
     * they must be set before the fragment is attached for the builder to see them.
     */
    private List<Integer> scanTypes;
    private boolean continuous = true;
    /**
     * In seconds and multiplied by 1000 for the post delay, so 3 gives a 3000 ms wait before
     * scanning resumes.
     */
    private int sleepTime = 3;

    public void setContinuous(boolean continuous) {
        this.continuous = continuous;
    }

    public void setSleepTime(int sleepTime) {
        this.sleepTime = sleepTime;
    }

    public int getSleepTime() {
        return sleepTime;
    }

    public boolean getContinuous() {
        return continuous;
    }

    public RemoteView getRemoteView() {
        return remoteView;
    }

    public void setScanTypes(List<Integer> scanTypes) {
        this.scanTypes = scanTypes;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public HWSanFragment(Context ct) {
        Log.d(TAG, "onCreateView: onCreate0");
        this.mContext = ct;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The builder's settings are fixed into this RemoteView. Changing scanTypes or continuous
        // afterwards has no effect on it.
        RemoteView.Builder mBuilder = new RemoteView.Builder();// 对应RemoteView
        mBuilder.setContext(getActivity());
        // Makes results carry originalBitmap, which the callback saves when scanResultImage is
        // set.
        mBuilder.enableReturnBitmap();
        if (scanTypes == null || scanTypes.isEmpty()) {
            // 未指定类型时识别全部码制
            mBuilder.setFormat(0);
        } else {
            // For example, a list [a, b] becomes setFormat(a, {a, b}), so the first type appears
            // twice.
            int[] hms = listToArr(scanTypes);
            // The first entry is passed apart and the whole array again.
            mBuilder.setFormat(hms[0], hms);
        }
        mBuilder.setContinuouslyScan(continuous);
        // A decode box is set only when both sizes are positive. Its top and bottom are moved 300
        // pixels down from the configured values, while left and right are used as given.
        if (ScanSizeConfig.scanWidth > 0 && ScanSizeConfig.scanHeight > 0) {
            Rect rect = new Rect();
            rect.left = ScanSizeConfig.left;
            rect.right = ScanSizeConfig.right;
            rect.top = ScanSizeConfig.top + 300;
            rect.bottom = ScanSizeConfig.bottom + 300;
            mBuilder.setBoundingBox(rect);// 设置扫码识别区域
        }
        remoteView = mBuilder.build();
        remoteView.setOnResultCallback(new OnResultCallback() {
            @Override
            public void onResult(HmsScan[] hmsScans) {
                // Only the first code is reported when several are decoded at once.
                if (hmsScans.length > 0) {
                    HmsScan hmsScan = hmsScans[0];
                    String path = "";
                    JSONObject data = FileUtils.parseResult(hmsScan);
                    // The bitmap is recycled after saving, so nothing may use originalBitmap after
                    // this point.
                    if (hmsScan.originalBitmap != null && ScanSizeConfig.scanResultImage) {
                        path = FileUtils.getPicturePath(hmsScan.originalBitmap, getActivity().getFilesDir().getAbsolutePath());
                        data.put("imgUrl", path);
                        hmsScan.originalBitmap.recycle();
                    }
                    Log.d(TAG, "onResult: " + hmsScan.getOriginalValue());
                    // The listener receives {code, data, path}: code is the raw decoded string,
                    // and path repeats data.imgUrl or is empty.
                    JSONObject result = new JSONObject();
                    result.put("code", hmsScan.getOriginalValue());
                    result.put("data", data);
                    result.put("path", path);
                    if (null != mOnLightListener) {
                        mOnLightListener.scanResult(result);
                    }
                    // Pausing happens only in continuous mode, but the resume below is posted in
                    // either mode. With sleepTime 3, it runs 3000 ms later.
                    if (continuous) {
                        remoteView.pauseContinuouslyScan();
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            resumeContinuouslyScan();
                        }
                    }, sleepTime * 1000);
                }
            }
        });
        remoteView.setOnLightVisibleCallback(new OnLightVisibleCallBack() {
            @Override
            public void onVisibleChanged(boolean b) {
                mOnLightListener.onLightVisible(b);
            }
        });
        // Called after the callbacks are attached. onStart and onResume then reach the RemoteView
        // from this fragment's own lifecycle methods.
        remoteView.onCreate(savedInstanceState);
    }

    /**
     * Unboxes each Integer in list order; a null element would throw NullPointerException on
     * unboxing.
     */
    private int[] listToArr(List<Integer> data) {
        int[] res = new int[data.size()];
        //循环赋值
        int i = 0;
        for (Integer item : data) {
            res[i++] = item;
        }
        return res;
    }

    /**
     * Bound to the looper of the thread that creates the fragment, so posted resumes run on that
     * thread. releaseAssets sets it to null.
     */
    Handler handler = new Handler();

    public void pictureScanOperation() {
        // The picker is started from the Activity, so the picked image reaches onActivityResult
        // here only if the host passes the result on.
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        getActivity().startActivityForResult(pickIntent, REQUEST_CODE_PHOTO);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "setScanType: 设置属性先进来吗3");
        return inflater.inflate(R.layout.fragment_h_w_san_fragment, null);
    }

    private ImageView scan_area;
    private View view_line;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        frameLayout = view.findViewById(R.id.rim);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Places the RemoteView built in onCreate full size inside the rim container, so onCreate
        // must have run first.
        frameLayout.addView(remoteView, params);
        flush_btn = view.findViewById(R.id.flush_btn);
        flush_btn.setOnClickListener((v) -> {
            // The icon follows the state from before the switch: if the light was on, it is
            // switched off and img[1] is shown.
            if (remoteView.getLightStatus()) {
                remoteView.switchLight();
                flush_btn.setImageResource(img[1]);
            } else {
                remoteView.switchLight();
                flush_btn.setImageResource(img[0]);
            }
        });
        scan_area = view.findViewById(R.id.scan_area);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scan_area.getLayoutParams();
        // The overlay frame takes its size and top offset from ScanSizeConfig in pixels, without
        // the 300 offset used for the decode box.
        layoutParams.width = ScanSizeConfig.scanWidth;
        layoutParams.height = ScanSizeConfig.scanHeight;
        layoutParams.topMargin = ScanSizeConfig.top;
        scan_area.setLayoutParams(layoutParams);
        if (ScanSizeConfig.showScanFrame) {
            scan_area.setVisibility(View.VISIBLE);
        } else {
            scan_area.setVisibility(View.GONE);
        }
        if (ScanSizeConfig.showScanLine) {
            view_line = view.findViewById(R.id.view_scan_line);
            view_line.setVisibility(View.VISIBLE);
            view_line.setBackgroundColor(Color.parseColor(ScanSizeConfig.scanLineColor));
            RelativeLayout.LayoutParams lineLayoutParams = (RelativeLayout.LayoutParams) view_line.getLayoutParams();
            // At density 3.0, dip2px(8) is 24, so a 600 px wide frame gets a 576 px line. The line
            // starts 6 px below the frame top and travels scanHeight minus 12 px.
            lineLayoutParams.width = ScanSizeConfig.scanWidth - dip2px(8.0f);
            lineLayoutParams.topMargin = ScanSizeConfig.top + dip2px(2.0f);
            view_line.setLayoutParams(lineLayoutParams);
            TranslateAnimation animation = initAnimation(ScanSizeConfig.scanHeight - dip2px(4.0f));
            view_line.setAnimation(animation);
            animation.start();
        }
        Log.d(TAG, "onCreateView: onViewCreated3");

    }

    /**
     * Moves only along Y, from 0 to value and back, because REVERSE makes every other repeat run
     * backwards. lineAnimationDuration is in seconds.
     */
    private TranslateAnimation initAnimation(float value) {
        TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, value);
        animation.setDuration(ScanSizeConfig.lineAnimationDuration * 1000);
        animation.setRepeatCount(Integer.MAX_VALUE);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setInterpolator(new LinearInterpolator());
        return animation;
    }

    public int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 2.0 dp at density 2.75 is
        // 5.5 + 0.5, which gives 6 px.
        return (int) (dpValue * scale + 0.5f);
    }

    // 用于向activity回调扫码结果
    public interface OnLightListener {
        void onLightVisible(boolean status);

        void scanResult(JSONObject data);

        void lightStatus(boolean status);
    }

    /// 切换闪光灯并回调当前状态
    public void switchLight() {
        remoteView.switchLight();
        // The state is read after switching, so the listener gets the new state.
        mOnLightListener.lightStatus(remoteView.getLightStatus());
    }

    /// 暂停连扫
    public void pauseContinuouslyScan() {
        if (remoteView != null) {
            remoteView.pauseContinuouslyScan();
        }
    }

    /// 恢复连扫
    public void resumeContinuouslyScan() {
        if (remoteView != null) {
            remoteView.resumeContinuouslyScan();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (remoteView != null) {
            remoteView.onStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (remoteView != null) {
            remoteView.onResume();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PHOTO) {
            if (data != null) {
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), data.getData());
                    // scanTypes are not applied here, because the options argument is null.
                    HmsScan[] hmsScans = ScanUtil.decodeWithBitmap(getActivity(), bitmap, null);
                    if (hmsScans.length > 0) {
                        HmsScan hmsScan = hmsScans[0];
                        JSONObject dataResult = FileUtils.parseResult(hmsScan);
                        String path = "";
                        // Unlike the camera path, which needs originalBitmap from the kit, the
                        // picked bitmap is saved whenever scanResultImage is set.
                        if (ScanSizeConfig.scanResultImage) {
                            path = FileUtils.getPicturePath(bitmap, getActivity().getFilesDir().getAbsolutePath());
                            dataResult.put("imgUrl", path);
                        }
                        bitmap.recycle();

                        JSONObject result = new JSONObject();
                        result.put("code", hmsScan.getOriginalValue());
                        result.put("data", dataResult);
                        result.put("path", path);
                        mOnLightListener.scanResult(result);
                    } else {
                        bitmap.recycle();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Ends the camera view; the host must call this, as onDestroy does not. A pending delayed
     * resume is dropped with the handler.
     */
    public void releaseAssets() {
        if (remoteView != null) {
            remoteView.onDestroy();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * The remote* methods forward lifecycle steps the host controls. Pause and stop reach the
     * RemoteView only through these, since this fragment does not override onPause or onStop.
     */
    public void remotePause() {
        if (remoteView != null) {
            remoteView.onPause();
        }
    }

    public void remoteStop() {
        if (remoteView != null) {
            remoteView.onStop();
        }
    }

    public void remoteResume() {
        if (remoteView != null) {
            remoteView.onResume();
        }
    }

    public void remoteStart() {
        if (remoteView != null) {
            remoteView.onStart();
        }
    }

    public void setmOnLightListener(OnLightListener mOnLightListener) {
        this.mOnLightListener = mOnLightListener;
    }


}
