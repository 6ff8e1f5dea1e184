package com.atlassian.maven.plugins.checkoutAll.util;

public final class Utils {
    private Utils() {
    }

    /**
     * @return true when the value is not null and holds something other than whitespace
     */
    public static boolean hasText(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
