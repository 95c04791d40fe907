package com.torromex.flowsensesdk.payload;

/**
 * Small string checks shared by the SDK.
 */
public class StringUtils {

    /**
     * True for any non-null string with at least one character, blanks included.
     */
    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    /**
     * True when the token is non-null and holds something other than whitespace.
     */
    public static boolean isValidToken(String token) {
        return token != null && !token.trim().isEmpty();
    }
}
