/*
 * Stand-in for the AdTrace SDK's log levels (the SDK is not served on Maven).
 */
package io.adtrace.sdk;

public enum LogLevel {
    VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT, SUPPRESS
}
