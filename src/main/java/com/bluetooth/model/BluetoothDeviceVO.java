/*
 * Setter-only holder for one device report. finish is an Integer, so it stays null until setFinish
 * is called; in the tests, paired-device lists carry no finish and scan reports do.
 */
package com.bluetooth.model;

/**
 * 蓝牙设备 (name, address; finish: 1 发现新设备, 0 搜索完成)
 */
public class BluetoothDeviceVO {

    private String name;
    private String address;
    private Integer finish;

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setFinish(int finish) {
        this.finish = finish;
    }
}
