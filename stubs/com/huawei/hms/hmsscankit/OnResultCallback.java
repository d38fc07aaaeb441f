// Stand-in for Huawei Scan Kit (not served by any registry).
package com.huawei.hms.hmsscankit;

import com.huawei.hms.ml.scan.HmsScan;

public interface OnResultCallback {
    void onResult(HmsScan[] hmsScans);
}
