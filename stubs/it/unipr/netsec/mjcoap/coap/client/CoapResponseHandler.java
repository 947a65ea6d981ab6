/*
 * Stand-in for it.unipr.netsec.mjcoap.coap.client.CoapResponseHandler of MJCoAP (not served by any
 * package registry). Receives the replies to a CoapClient request.
 */
package it.unipr.netsec.mjcoap.coap.client;

import it.unipr.netsec.mjcoap.coap.message.CoapRequest;
import it.unipr.netsec.mjcoap.coap.message.CoapResponse;

public interface CoapResponseHandler {
    void onResponse(CoapRequest request, CoapResponse response);

    void onRequestFailure(CoapRequest request);
}
