package jwstdates;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Date;

/**
 * Parses the database's date-time text: ISO-8601 as SQL Server's style 126 gives it, padding
 * blanks trimmed, with a space accepted in place of the "T".
 */
public final class JwstDateUtil {

    private JwstDateUtil() {
    }

    /**
     * @param iText the date-time text
     * @param iLocalTime true when the text is in this machine's time zone, false when it is UTC
     */
    public static JwstDate parse(String iText, boolean iLocalTime) {
        LocalDateTime lDateTime = LocalDateTime.parse(iText.trim().replace(' ', 'T'));
        return new JwstDate(lDateTime.atZone(iLocalTime ? ZoneId.systemDefault() : ZoneOffset.UTC).toInstant());
    }

    /**
     * A parsed instant.
     */
    public record JwstDate(java.time.Instant instant) {

        public Date toDate() {
            return Date.from(instant);
        }
    }
}
