/*
 * Stand-in for the iFlytek speech SDK, which no registry serves: told when the engine is ready.
 */
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
