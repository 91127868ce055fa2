/*
 * Checked exception type that adds nothing to Exception beyond its own name.
 */
package com.miterio.idexpert.model.util;

public class DecoderException extends Exception {

}
