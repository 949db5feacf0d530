package com.zalnoren.util.propertiesfile;

/**
 * Message formatting.
 */
public class NLS {

    private NLS() {
    }

    /**
     * Replaces each {i} in the pattern with String.valueOf(args[i]).
     *
     * @param pattern the message pattern
     * @param args    the values for {0}, {1}, ...
     * @return the formatted message
     */
    public static String fmt(String pattern, Object... args) {
        String result = pattern;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }
}
