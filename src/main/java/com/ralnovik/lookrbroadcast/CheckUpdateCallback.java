/*
 * Reports to its implementer whether an app update is available.
 */
package com.ralnovik.lookrbroadcast;

public interface CheckUpdateCallback {
    void isUpdate(boolean isUpdate);
}
