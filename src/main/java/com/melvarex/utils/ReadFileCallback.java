/*
 * Receives a file's text once an asynchronous read has finished.
 */
package com.melvarex.utils;

public interface ReadFileCallback {

    void onReturnData(String data);
}
