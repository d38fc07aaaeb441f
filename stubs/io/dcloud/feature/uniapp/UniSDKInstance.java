// Stand-in for uni-app's runtime (not served by any registry): the page instance that hosts
// modules and components. Events that components fire reach the page through fireEvent.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** The page's side of a component event; a page overrides it to receive the event. */
    public void fireEvent(String type, Map<String, Object> params) {
    }
}
