package util;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Curr {

    private static final Pattern AMOUNT = Pattern.compile("\\d+([.,]\\d+)?");

    /**
     * "50 000 000,00 руб." gives 50000000.00: spaces between thousands are dropped, a comma or a
     * point separates the decimals, and a currency word after the number is ignored.
     * @return null when the text holds no number
     */
    public static BigDecimal parseCurrencyString(String s) {
        Matcher m = AMOUNT.matcher(s.replaceAll("[\\s\\u00A0]", ""));
        return m.find() ? new BigDecimal(m.group().replace(',', '.')) : null;
    }
}
