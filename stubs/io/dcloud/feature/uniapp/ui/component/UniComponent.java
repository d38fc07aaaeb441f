// Stand-in for uni-app's runtime: base of a component. createView and updateProperties do the
// runtime's part: the host view is made first, then the page's props reach their setters.
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.lang.reflect.Method;
import java.util.Map;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

public abstract class UniComponent<T extends View> {
    public UniSDKInstance mUniSDKInstance;
    private T hostView;

    /**
     * The parent container and component data are ignored in this stub, while uni-app's component
     * keeps its parent.
     */
    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        mUniSDKInstance = instance;
    }

    protected void onCreate() {
    }

    protected abstract T initComponentHostView(Context context);

    public T createView() {
        hostView = initComponentHostView(mUniSDKInstance.getContext());
        onCreate();
        return hostView;
    }

    public T getHostView() {
        return hostView;
    }

    public void updateProperties(Map<String, Object> props) throws ReflectiveOperationException {
        for (Method method : getClass().getMethods()) {
            UniComponentProp prop = method.getAnnotation(UniComponentProp.class);
            if (prop != null && props.containsKey(prop.name())) {
                method.invoke(this, props.get(prop.name()));
            }
        }
    }

    public void fireEvent(String type, Map<String, Object> params) {
        mUniSDKInstance.fireEvent(type, params);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityStart() {
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityStop() {
    }

    public void onActivityDestroy() {
    }
}
