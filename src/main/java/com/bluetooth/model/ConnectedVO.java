/*
 * Setter-only holder for a connect answer; in the tests, connectState is 3 once connected and 0
 * after a failure.
 */
package com.bluetooth.model;

/**
 * 连接状态
 */
public class ConnectedVO {

    private String address;
    private int connectState;

    public void setAddress(String address) {
        this.address = address;
    }

    public void setConnectState(int connectState) {
        this.connectState = connectState;
    }
}
