/*
 * Holds the names of the JavaScript callbacks that the Bluetooth plugin invokes, each of which
 * runs only if the page defines it.
 */
package com.bluetooth;

public class JsConst {

    /**
     * @fun 初始化成功后回调
     */
    public static final String CALLBACK_INIT = "uexBluePrint.cbInit";

    /**
     * @fun 连接状态改变回调
     */
    public static final String CALLBACK_CONNECT = "uexBluePrint.cbConnect";

    /**
     * @fun 打印返回 回调
     */
    public static final String CALLBACK_PRINT = "uexBluePrint.cbPrint";

    /**
     * @fun 回调已配对的蓝牙设备
     */
    public static final String CALLBACK_DISCOVERY = "uexBluePrint.cbDiscovery";
    /**
     * @fun 回调扫描到的蓝牙设备
     */
    public static final String ON_LE_SCAN = "uexBluePrint.onLeScan";


}
