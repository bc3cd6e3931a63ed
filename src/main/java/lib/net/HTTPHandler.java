package lib.net;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** HTTP helpers */

public class HTTPHandler {

	/** Formats a time as an HTTP date, e.g. <code>Thu, 1 Jan 1970 00:00:00 GMT</code>
	 * @param time milliseconds since the epoch
	 * @param timeZoneId time zone ID, e.g. "GMT"
	 */
	public static String formatHTTPDate(long time, String timeZoneId) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
		return dateFormat.format(new Date(time));
	}
}
