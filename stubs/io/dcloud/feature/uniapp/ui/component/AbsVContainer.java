// Stand-in for uni-app's runtime: the component's parent container (unused here).
package io.dcloud.feature.uniapp.ui.component;

public class AbsVContainer {
}
