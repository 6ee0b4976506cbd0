/*
 * Builds an ESC/POS GS k CODE128 command and writes it at once through the service; the
 * constructor does all the work.
 */
package com.bluetooth;

import java.nio.charset.StandardCharsets;

/**
 * 打印条形码 (ESC/POS, CODE128)
 */
public class PrintUtils {

    public PrintUtils(BluetoothService service, String code) {
        // 数据: 代码集B + 条码内容
        byte[] data = ("{B" + code).getBytes(StandardCharsets.US_ASCII);
        byte[] command = new byte[data.length + 5];
        command[0] = 0x1D; // GS
        command[1] = 0x6B; // k
        command[2] = 73; // m = CODE128
        // For "6901234567892", data is "{B" plus 13 digits, so n is 15 and the command is 20
        // bytes: 4 header bytes, the data and a line feed.
        command[3] = (byte) data.length;
        System.arraycopy(data, 0, command, 4, data.length);
        command[command.length - 1] = 0x0A;
        service.write(command);
    }
}
