package com.miterio.idexpert.model.util;

/**
 * Listener-mode callbacks. onStart runs before any of the outcome methods.
 */
public interface ResultListener {

    void onStart();

    void onServerError(int code, String msg);

    void onEmptyResult();

    void onParseError(String msg);

    void onHttpError();

}
