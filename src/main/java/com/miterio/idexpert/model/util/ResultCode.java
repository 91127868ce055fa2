/*
 * Status codes returned by the profile activation steps, each carrying an integer: 0 for no error,
 * 1 for a successful decode, and negative values for failures.
 */
package com.miterio.idexpert.model.util;

public enum ResultCode {
    NO_ERROR(0),
    DECODE_SUCCESS(1),
    DECODE_JSON_FAILED(-1),
    VALUE_IS_EMPTY(-2),
    DECRYPTO_FAILED(-3),
    NO_DATA(-7),
    IK_ERROR(-10),
    CAST_FAILED(-11),
    DEVICE_NIL(-4),
    PUSH_ID_NIL(-5),
    NO_MATCH(-6),
    DUPLICATE_SN(-8),
    NOT_INTERNET(-9);

    private int code;

    ResultCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
