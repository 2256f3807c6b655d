/*
 * Turns locale codes into display names and dates into short relative or absolute labels, using
 * the default locale and string resources read through AppContext.
 */
package kr.pelvara.common.extensions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kr.pelvara.common.R;
import kr.pelvara.common.common.AppContext;

public class DateFormatter {
    public static String getDisplayLanguage(String language) {
        // The name is given in the device's default locale.
        return new Locale(language).getDisplayLanguage();
    }

    public static String formatRelativeTime(Date date) {
        if (date == null) {
            return "";
        }
        // Whole minutes elapsed, rounded down: 59 s gives 0 and 150 s gives 2.
        long minutes = (new Date().getTime() - date.getTime()) / 1000 / 60;
        if (minutes < 60) {
            // A future date gives a negative count, which is shown as 0.
            return String.format(AppContext.getString(R.string.ago_minutes), Long.valueOf(Math.max(minutes, 0)));
        }
        long hours = minutes / 60;
        // Example: 150 minutes gives hours 2; 1440 minutes or more falls through to the absolute
        // format.
        if (hours < 24) {
            return String.format(AppContext.getString(R.string.ago_hour), Long.valueOf(hours));
        }
        return new SimpleDateFormat("yy.MM.dd HH:mm").format(date);
    }

    public static String getCountryName(String country) {
        if (StringUtils.anyEmpty(country)) {
            return "";
        }
        // An empty language with a country code yields the country's name in the default locale.
        return new Locale("", country).getDisplayCountry();
    }
}
