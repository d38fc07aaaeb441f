// Stand-in for uni-app's runtime: the data a component is created from (unused here).
package io.dcloud.feature.uniapp.ui.action;

public class AbsComponentData {
}
