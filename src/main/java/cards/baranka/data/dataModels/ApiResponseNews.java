/*
 * News envelope whose items keep the server's raw date text; getFormattedDate reformats it for
 * display and falls back to the raw text.
 */
package cards.baranka.data.dataModels;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ApiResponseNews extends ApiResponse {
    /**
     * An array, not a list; null when the reply has no news.
     */
    public ResponseNews[] response;

    /**
     * Serializable, so the details screen can keep it in its saved state.
     */
    public static class ResponseNews implements Serializable {
        public String title;
        public String date;
        public String description;

        /**
         * Turns "yyyy-MM-dd HH:mm:ss" into "dd.MM.yyyy"; any other text is returned as it came.
         */
        public String getFormattedDate() {
            try {
                // Both formats use Locale.US so digits stay ASCII on any device; parse reads from
                // the start and ignores trailing text, and lenient parsing rolls overflowing
                // fields over.
                return new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date));
            } catch (ParseException e) {
                return date;
            }
        }
    }
}
