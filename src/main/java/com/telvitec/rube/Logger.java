/*
 * Logging entry points whose three methods have empty bodies and discard their arguments.
 */
package com.telvitec.rube;

public class Logger {
    public static void log(Object msg) {
    }

    public static void logError(Throwable throwable) {
    }

    public static void logInfo(Object msg) {
    }
}
