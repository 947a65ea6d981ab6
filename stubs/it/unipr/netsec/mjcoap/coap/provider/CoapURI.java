/*
 * Stand-in for it.unipr.netsec.mjcoap.coap.provider.CoapURI of MJCoAP (not served by any package
 * registry). A coap://host:port/path address.
 */
package it.unipr.netsec.mjcoap.coap.provider;

import java.net.URI;
import java.net.URISyntaxException;

public class CoapURI {
    private final URI uri;

    /** Throws on a malformed URI. */
    public CoapURI(String uri) throws URISyntaxException {
        this.uri = new URI(uri);
    }

    @Override
    public String toString() {
        return this.uri.toString();
    }
}
