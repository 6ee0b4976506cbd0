// Stand-in for the host engine's plug-in base class, which no registry serves: only the members that the plug-in uses.
package org.zywx.wbpalmstar.engine.universalex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.zywx.wbpalmstar.engine.EBrowserView;

public abstract class EUExBase {

    protected Context mContext;
    protected EBrowserView mBrwView;
    protected Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onHandleMessage(msg);
        }
    };

    public EUExBase(Context context, EBrowserView view) {
        mContext = context;
        mBrwView = view;
    }

    protected abstract boolean clean();

    public void startActivityForResult(Intent intent, int requestCode) {
        ((Activity) mContext).startActivityForResult(intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onHandleMessage(Message message) {
    }

    public void errorCallback(int opCode, int errorCode, String errorInfo) {
        mBrwView.addUriTask("javascript:if(window.cbError){cbError(" + opCode + "," + errorCode + ",'" + errorInfo + "');}");
    }
}
