// Stand-in for uni-app's runtime: the page's callback for a module method.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invokeAndKeepAlive(Object data);
}
