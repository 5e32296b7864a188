/*
 * Defines the nine authorization outcome codes as constants of a closed class, each carrying the
 * integer used for it on the wire, with lookups by that integer and by the constant's name.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.TEnum;

public class AuthResultCode implements Serializable, TEnum {
    public static final AuthResultCode INVALID_AUTHORIZATION_RECORD = new AuthResultCode(5);
    public static final AuthResultCode INVALID_NONCE = new AuthResultCode(6);
    public static final AuthResultCode NOT_AUTHORIZED = new AuthResultCode(3);
    public static final AuthResultCode NO_AUTHORIZATION_RECORD = new AuthResultCode(4);
    public static final AuthResultCode REQUEST_TIMEOUT = new AuthResultCode(2);
    public static final AuthResultCode SUCCESS = new AuthResultCode(0);
    public static final AuthResultCode UNKNOWN_DEVICE = new AuthResultCode(8);
    public static final AuthResultCode UNKNOWN_FAILURE = new AuthResultCode(7);
    public static final AuthResultCode USER_REJECTED = new AuthResultCode(1);
    /**
     * The wire integer; SUCCESS is 0 and the other codes run from 1 to 8.
     */
    private final int value;

    /**
     * Private, so the nine constants are the only instances and identity comparison, as in
     * AuthResult.equals, holds for them.
     */
    private AuthResultCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Returns the matching constant, or null for any integer outside 0 to 8, such as -1 or 9;
     * AuthResult.read stores that null, which leaves its code unset.
     */
    public static AuthResultCode findByValue(int value) {
        switch (value) {
            case 0:
                return SUCCESS;
            case 1:
                return USER_REJECTED;
            case 2:
                return REQUEST_TIMEOUT;
            case 3:
                return NOT_AUTHORIZED;
            case 4:
                return NO_AUTHORIZATION_RECORD;
            case 5:
                return INVALID_AUTHORIZATION_RECORD;
            case 6:
                return INVALID_NONCE;
            case 7:
                return UNKNOWN_FAILURE;
            case 8:
                return UNKNOWN_DEVICE;
            default:
                return null;
        }
    }

    /**
     * Matches the exact, case-sensitive constant name, so "success" returns null; a null name also
     * returns null, because each equals call is made on the literal.
     */
    public static AuthResultCode findByName(String name) {
        if ("SUCCESS".equals(name)) {
            return SUCCESS;
        } else if ("USER_REJECTED".equals(name)) {
            return USER_REJECTED;
        } else if ("REQUEST_TIMEOUT".equals(name)) {
            return REQUEST_TIMEOUT;
        } else if ("NOT_AUTHORIZED".equals(name)) {
            return NOT_AUTHORIZED;
        } else if ("NO_AUTHORIZATION_RECORD".equals(name)) {
            return NO_AUTHORIZATION_RECORD;
        } else if ("INVALID_AUTHORIZATION_RECORD".equals(name)) {
            return INVALID_AUTHORIZATION_RECORD;
        } else if ("INVALID_NONCE".equals(name)) {
            return INVALID_NONCE;
        } else if ("UNKNOWN_FAILURE".equals(name)) {
            return UNKNOWN_FAILURE;
        } else if ("UNKNOWN_DEVICE".equals(name)) {
            return UNKNOWN_DEVICE;
        } else {
            return null;
        }
    }
}
