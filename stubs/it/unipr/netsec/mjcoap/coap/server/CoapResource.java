/*
 * Stand-in for it.unipr.netsec.mjcoap.coap.server.CoapResource of MJCoAP (not served by any package
 * registry). Holds a resource value; maps Content-Format names to the CoAP registry numbers of
 * Eclipse Californium.
 */
package it.unipr.netsec.mjcoap.coap.server;

import org.eclipse.californium.core.coap.MediaTypeRegistry;

public class CoapResource {
    private final String name;
    private final int format;
    private final byte[] value;

    public CoapResource(String name, int format, byte[] value) {
        this.name = name;
        this.format = format;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    public int getFormat() {
        return this.format;
    }

    public byte[] getValue() {
        return this.value;
    }

    /** The Content-Format number of a media type, or of text, xml, json or bin; -1 if unknown. */
    public static int getContentFormatIdentifier(String format) {
        if (format == null) return MediaTypeRegistry.UNDEFINED;
        String f = format.trim().toLowerCase();
        if (f.equals("text") || f.startsWith("text/plain")) return MediaTypeRegistry.TEXT_PLAIN;
        if (f.equals("xml")) return MediaTypeRegistry.APPLICATION_XML;
        if (f.equals("json")) return MediaTypeRegistry.APPLICATION_JSON;
        if (f.equals("bin")) return MediaTypeRegistry.APPLICATION_OCTET_STREAM;
        return MediaTypeRegistry.parse(f);
    }

    /** The media type of a Content-Format number ("undefined" for -1). */
    public static String getContentFormat(int format) {
        return MediaTypeRegistry.toString(format);
    }
}
