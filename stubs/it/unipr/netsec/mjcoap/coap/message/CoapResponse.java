/*
 * Stand-in for it.unipr.netsec.mjcoap.coap.message.CoapResponse of MJCoAP (not served by any package
 * registry). Wraps an Eclipse Californium response.
 */
package it.unipr.netsec.mjcoap.coap.message;

import org.eclipse.californium.core.coap.Response;

public class CoapResponse {
    private final Response response;

    public CoapResponse(Response response) {
        this.response = response;
    }

    /** The payload, an empty array when there is none. */
    public byte[] getPayload() {
        byte[] payload = this.response.getPayload();
        return payload != null ? payload : new byte[0];
    }

    /** The Content-Format number, -1 when absent. */
    public int getContentFormat() {
        return this.response.getOptions().getContentFormat();
    }
}
