/*
 * Reads a whole stream as UTF-8 text, removes every "Document", then fills the text's format slots
 * with the app name and blanks.
 */
package cards;

import cards.baranka.BuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CustomContactsController {
    public static String GetSpannedContacts(String sourceText){
        // The first specifier gets the app name and the next three get empty strings, so a fifth
        // specifier throws and a literal percent sign must be written as %%.
        return String.format(sourceText, BuildConfig.APP_NAME, "", "", "");
    }

    public static String convertToString(InputStream in) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        while ((length = in.read(buffer)) != -1) {
            result.write(buffer, 0, length);
        }

        // Bytes are decoded only after every chunk is buffered, so a multi-byte character split
        // across two 1024-byte reads still decodes; the stream is not closed here.
        return GetSpannedContacts(result.toString("UTF-8").replace("Document",""));
    }
}
