/*
 * Stand-in for org.zoolu.util.ByteUtils of the zoolu utility library (shipped with MJCoAP, not
 * served by any package registry). Only hexToBytes, which the project calls.
 */
package org.zoolu.util;

public class ByteUtils {
    /** Reads two hex digits per byte; a leading "0x" is skipped. */
    public static byte[] hexToBytes(String hex) {
        if (hex.startsWith("0x") || hex.startsWith("0X")) {
            hex = hex.substring(2);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
