package common.base.util;

public class StringUtils {

    /**
     * Collapses every run of white space, non-breaking spaces included, into one space and trims.
     */
    public static String normalize(String s) {
        return s.replaceAll("[\\s\\u00A0]+", " ").trim();
    }
}
