/*
 * Single-method callback interface; implementers decide what onRefresh does when called.
 */
package com.miterio.idexpert.model.util;

public interface Refreshable {
    void onRefresh();
}
