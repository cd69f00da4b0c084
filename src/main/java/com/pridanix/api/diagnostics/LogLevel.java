/*
 * Five log levels declared from TRACE up to ERROR, so ordinals follow that order.
 */
package com.pridanix.api.diagnostics;

public enum LogLevel {
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR
}
