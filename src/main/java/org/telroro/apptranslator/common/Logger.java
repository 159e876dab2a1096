/*
 * Static log helpers that take a caller, given as an object or a name, plus a message; the class
 * cannot be instantiated.
 */
package org.telroro.apptranslator.common;

public class Logger {

    private final static String tag = "AppTranslator";

    private Logger() {}

    public static void log(Object logger, String message) {
    }

    public static void log(String logger, String message) {
    }
}
