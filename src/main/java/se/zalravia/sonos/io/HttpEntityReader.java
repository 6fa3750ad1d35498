/*
 * Reads an HTTP entity's body as UTF-8 text into one string.
 */
package se.zalravia.sonos.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;

public class HttpEntityReader {

    public String readEntity(HttpEntity entity) throws IllegalStateException, IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(
                entity.getContent(), Charset.forName("UTF-8")
        ));
        StringBuilder results = new StringBuilder();
        String line;
        // readLine strips line endings and the lines are appended with nothing between them, so a
        // multi-line body comes back as one line; an empty body gives an empty string.
        while ((line = in.readLine()) != null) {
            results.append(line);
        }
        return results.toString();
    }
}
