/*
 * Stand-in for it.unipr.netsec.mjcoap.coap.message.CoapRequest of MJCoAP (not served by any package
 * registry). Wraps an Eclipse Californium request.
 */
package it.unipr.netsec.mjcoap.coap.message;

import org.eclipse.californium.core.coap.Request;

public class CoapRequest {
    private final Request request;

    public CoapRequest(Request request) {
        this.request = request;
    }

    /** True when the request registers an observation (Observe = 0). */
    public boolean hasObserveRegister() {
        return this.request.getOptions().hasObserve() && this.request.getOptions().getObserve() == 0;
    }
}
