package com.amazon.whisperlink.service;

/**
 * Holder type only; the service pieces are the AuthService$ classes.
 */
public class AuthService {
}
