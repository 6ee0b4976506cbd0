/*
 * Setter-only holder for an operation's answer, with resultCode 1 or 0 in the tests and the
 * operation's name.
 */
package com.bluetooth.model;

/**
 * 操作结果
 */
public class ResultVO {

    private int resultCode;
    private String name;

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setName(String name) {
        this.name = name;
    }
}
