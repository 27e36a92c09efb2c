/*
 * Callback shapes for HttpManager; checkActivation calls exactly one of success or fail.
 */
package com.jaltato.xiaohacar.http.interfaces;

public interface HttpResultListener {
    interface HttpRemoteControlListener {
        void success();

        void fail(String error);
    }
}
