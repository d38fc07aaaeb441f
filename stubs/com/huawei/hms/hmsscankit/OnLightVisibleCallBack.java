// Stand-in for Huawei Scan Kit (not served by any registry).
package com.huawei.hms.hmsscankit;

public interface OnLightVisibleCallBack {
    void onVisibleChanged(boolean visible);
}
