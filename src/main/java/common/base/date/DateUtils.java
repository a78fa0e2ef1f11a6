package common.base.date;

import java.util.Date;
import java.util.GregorianCalendar;

public class DateUtils {

    /**
     * @param month месяц, начиная с 1
     * @return начало указанного дня
     */
    public static Date date(int day, int month, int year) {
        return new GregorianCalendar(year, month - 1, day).getTime();
    }
}
