package com.miterio.idexpert.model.util;

/**
 * Listener-mode callbacks. onRequestFinished runs once the request is done, before any of the
 * outcome methods.
 */
public interface ResultListener {

    void onRequestFinished();

    void onServerError(int code, String msg);

    void onEmptyResult();

    void onParseError(String msg);

    void onHttpError();

}
