/*
 * Holds one process-wide auth token in a mutable static field.
 */
package com.jalnodex.app.util;

public class Constants {

    public static String AuthToken;
}
