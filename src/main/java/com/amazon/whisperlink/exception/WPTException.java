package com.amazon.whisperlink.exception;

import org.apache.thrift.TException;

/**
 * Failure of a WhisperLink service call, carried back to the caller as a Thrift exception.
 */
public class WPTException extends TException {
}
