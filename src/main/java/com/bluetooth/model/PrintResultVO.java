package com.bluetooth.model;

/**
 * 打印结果
 */
public class PrintResultVO extends ResultVO {
}
