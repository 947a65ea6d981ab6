/*
 * Checks whether a given MAC address appears in the output of a system command, and reports the
 * local host's IP address. findMacAddress picks one of two regex patterns and commands, depending
 * on whether a system property contains a marker string. It runs the command to completion and
 * scans its output line by line. The property name, marker and both commands are built from byte
 * arrays when the class loads. macPattern is a static field that every call reassigns, so all
 * callers share it.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class provides access to network specific Information like MAC-addresses
 * , localdevice properties..
 */
public final class NetworkInfo {

    private static byte[] propertyNameBytes = {111, 115, 46, 110, 97, 109, 101};
    private static String propertyName = new String(propertyNameBytes);

    private static byte[] propertyMarkerBytes = {119, 105, 110};
    private static String propertyMarker = new String(propertyMarkerBytes);

    private static byte[] dashCommandBytes = {105, 112, 99, 111, 110, 102, 105, 103};
    private static String dashCommand = new String(dashCommandBytes);

    private static byte[] colonCommandBytes = {105, 102, 99, 111, 110, 102, 105, 103};
    private static String colonCommand = new String(colonCommandBytes);

    private static Pattern macPattern = null;

    /**
     * returns <i>mac</i> if it is found among the addresses listed by the
     * system command, otherwise an empty String
     *
     * @param mac
     * @return MAC
     */
    public static String findMacAddress(String mac) {

        String[] command;
        String propertyValue = System.getProperty(propertyName).toLowerCase();
        if (propertyValue.contains(propertyMarker)) {
            // Six dash-separated groups of lowercase hex digits only, so a mac given in uppercase
            // never matches.
            macPattern = Pattern.compile("[0-9a-f]+-[0-9a-f]+-[0-9a-f]+-[0-9a-f]+-[0-9a-f]+-[0-9a-f]+");
            command = new String[]{dashCommand};
        } else {
            macPattern = Pattern.compile("[0-9a-f]+:[0-9a-f]+:[0-9a-f]+:[0-9a-f]+:[0-9a-f]+:[0-9a-f]+");
            command = new String[]{colonCommand};
        }

        try {
            Matcher m;
            // The command is run and waited on before any of its output is read.
            Process p = Runtime.getRuntime().exec(command);
            p.waitFor();
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = br.readLine()) != null) {
                m = macPattern.matcher(line);
                /* Check for target MAC and return it */
                if (m.find() && mac.equals(m.group(0))) {
                    return m.group(0);
                }
            }

            // An empty string means not found and also stands for a failed or interrupted command.
            return "";

        } catch (IOException e1) {
            e1.printStackTrace();
            return "";
        } catch (InterruptedException e2) {
            e2.printStackTrace();
            return "";
        }
    }

    /**
     * returns the localhost-address of the currently active device
     *
     * @return LocalHost-Address
     */
    public static String getLocalHostAddress() {
        // On failure the literal text "null" is returned, not a null reference.
        String address = "null";
        try {
            InetAddress addr = InetAddress.getLocalHost();
            address = addr.getHostAddress();
        } catch (UnknownHostException ex) {
            address = "null";
        }

        return address;

    }
}
