// Stand-in for Huawei Scan Kit's own scanning screen (the kit is not served by any registry):
// a RemoteView for the requested types that finishes with the first code under "SCAN_RESULT".
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ScanKitActivity extends Activity {
    static final String TYPES = "types";
    private RemoteView remoteView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        remoteView = new RemoteView.Builder().setContext(this)
                .setFormat(getIntent().getIntExtra(TYPES, 0)).setContinuouslyScan(false).build();
        remoteView.setOnResultCallback(hmsScans -> {
            setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", hmsScans[0]));
            finish();
        });
        setContentView(remoteView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        remoteView.onResume();
    }

    @Override
    protected void onPause() {
        remoteView.onPause();
        super.onPause();
    }
}
