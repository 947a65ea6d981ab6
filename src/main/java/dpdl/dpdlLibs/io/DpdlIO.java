/*
 * Reads a whole text file into one string and writes a string to a file, turning I/O failures into
 * a null or false result instead of an exception.
 */
package dpdl.dpdlLibs.io;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class DpdlIO {
    /**
     * Returns null when the file can't be opened or a read fails; an empty file gives an empty
     * string.
     */
    public static String readStr(String filename) {
        String content = "";
        BufferedReader reader;
        String line;

        try {
            reader = new BufferedReader(new FileReader(filename));

            // Line terminators are discarded, so the result has no newlines. The file is closed
            // after reading, also when a read fails.
            try {
                while((line = reader.readLine()) != null) {
                    content += line;
                }
            }
            finally {
                reader.close();
            }

            return content;
        }
        catch(IOException ex) {
            return null;
        }
    }

    public static boolean writeStr(String filename, String content) {
        BufferedWriter writer;

        try {
            // FileWriter truncates an existing file or creates a new one. A null content throws
            // NullPointerException from write, and that is not caught here.
            writer = new BufferedWriter(new FileWriter(filename));

            writer.write(content);
            writer.close();

            return true;
        }
        catch(IOException ex) {
            return false;
        }
    }
}
