package com.obnomex.paylib.google.util;

/**
 * Exception thrown on invalid Base64 input.
 *
 */
public class Base64DecoderException extends Exception 
{
    /**
     * The message is passed unchanged to Exception, so getMessage() returns it as given.
     */
    public Base64DecoderException(String s) {
        super(s);
    }
}
