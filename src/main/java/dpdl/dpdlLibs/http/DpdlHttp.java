package dpdl.dpdlLibs.http;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.javalite.http.Http;

public class DpdlHttp extends Http {
    /**
     * Reads the whole response body as text. Line breaks are dropped, so "a\nb" comes back as
     * "ab". Any failure prints a message and returns null rather than throwing.
     */
    public String getraw(String url) {
        String result = "";
        URLConnection connection = null;

        try {
            URL address = new URL(url);
            connection = address.openConnection();

            InputStream is = connection.getInputStream();
            InputStreamReader is_reader = new InputStreamReader(is);
            // Closing the reader closes the response stream, which releases the connection.
            try (BufferedReader buffer = new BufferedReader(is_reader)) {
                String line;

                // readLine strips the terminator, so consecutive lines are joined with nothing
                // between them.
                while((line = buffer.readLine()) != null) {
                    result += line;
                }
            }

            return result;
        }
        catch(Exception ex) {
            System.out.println("Error http: " + ex.getMessage());
            // an error status throws before the body is read: release that connection as well
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).disconnect();

            return null;
        }
    }
}
