/*
 * Keeps one RFCOMM serial-port connection to a printer and reports each state change to the given
 * Handler as MESSAGE_STATE_CHANGE, with the new state in arg1. connect drops any earlier socket
 * and then opens the new one on a background thread, which ends in connected or connectionFailed.
 * Both of those act only while their socket is still mSocket, so a superseded attempt cannot
 * change the state. The lock on this object guards mSocket, mOutStream and mState across the
 * caller's thread and the connect thread.
 */
package com.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 与打印机的蓝牙连接 (RFCOMM, 串口协议)
 */
public class BluetoothService {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    /**
     * Socket of the latest connect call, compared by identity to tell the current attempt from
     * stale ones.
     */
    private BluetoothSocket mSocket;
    private OutputStream mOutStream;
    private int mState = EUExBluetooth.STATE_NONE;

    public BluetoothService(Context context, BluetoothAdapter adapter, Handler handler) {
        // 插件创建时还没有适配器
        mAdapter = adapter != null ? adapter : BluetoothAdapter.getDefaultAdapter();
        mHandler = handler;
    }

    public synchronized int getState() {
        return mState;
    }

    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(EUExBluetooth.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /**
     * 在后台线程连接设备, 替换原有的连接
     */
    public synchronized void connect(BluetoothDevice device) {
        closeSocket();
        final BluetoothSocket socket;
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException e) {
            // mSocket is null right after closeSocket, so passing null passes the identity check
            // and the failure state and toast are still sent.
            connectionFailed(null);
            return;
        }
        mSocket = socket;
        setState(EUExBluetooth.STATE_CONNECTING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 搜索会拖慢连接
                mAdapter.cancelDiscovery();
                try {
                    // Blocks only this thread, because connect has already returned and released
                    // the lock. An IOException from getOutputStream inside connected takes the
                    // same failure path.
                    socket.connect();
                    connected(socket);
                } catch (IOException e) {
                    connectionFailed(socket);
                }
            }
        }).start();
    }

    private synchronized void connected(BluetoothSocket socket) throws IOException {
        if (socket == mSocket) {
            mOutStream = socket.getOutputStream();
            setState(EUExBluetooth.STATE_CONNECTED);
        }
    }

    private synchronized void connectionFailed(BluetoothSocket socket) {
        if (socket != mSocket) {
            return;
        }
        closeSocket();
        setState(EUExBluetooth.STATE_NONE);
        Message msg = mHandler.obtainMessage(EUExBluetooth.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(EUExBluetooth.TOAST, "蓝牙连接失败");
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    private void closeSocket() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mSocket = null;
        mOutStream = null;
    }

    /**
     * 写入已连接的设备
     */
    public synchronized void write(byte[] out) {
        // Bytes written in any other state are dropped with no message. A failed write only prints
        // the stack trace and leaves the state unchanged.
        if (mState != EUExBluetooth.STATE_CONNECTED) {
            return;
        }
        try {
            mOutStream.write(out);
            mHandler.obtainMessage(EUExBluetooth.MESSAGE_WRITE, -1, -1, out).sendToTarget();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
