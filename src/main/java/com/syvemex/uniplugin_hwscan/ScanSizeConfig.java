package com.syvemex.uniplugin_hwscan;

/**
 * 扫码相关配置常量
 * All fields are mutable statics shared process-wide, so values set for one scan persist into
 * later scans.
 */
public class ScanSizeConfig {

    // 设置扫码画面大小
    public static int scanHeight = 0;
    public static int scanWidth = 0;

    // 扫码框中截取的矩形图片坐标
    public static int top = 0;
    public static int left = 0;
    public static int right = 1000;
    public static int bottom = 1000;

    // 是否返回图片
    public static boolean scanResultImage = false;
    // 显示扫码框
    public static boolean showScanFrame = false;
    // 显示扫描线
    public static boolean showScanLine = false;
    //扫描线颜色
    public static String scanLineColor = "#00BCD4";
    //扫描线动画时长
    public static int lineAnimationDuration = 3;


}
