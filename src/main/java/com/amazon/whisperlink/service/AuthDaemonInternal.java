package com.amazon.whisperlink.service;

/**
 * Empty holder type; the nested client, processor and argument types below carry the service.
 */
public class AuthDaemonInternal {
}
