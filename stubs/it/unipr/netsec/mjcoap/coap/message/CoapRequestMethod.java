/*
 * Stand-in for it.unipr.netsec.mjcoap.coap.message.CoapRequestMethod of MJCoAP (not served by any
 * package registry). The four CoAP request methods, mapped to Eclipse Californium's codes.
 */
package it.unipr.netsec.mjcoap.coap.message;

import org.eclipse.californium.core.coap.CoAP;

public enum CoapRequestMethod {
    GET(CoAP.Code.GET), POST(CoAP.Code.POST), PUT(CoAP.Code.PUT), DELETE(CoAP.Code.DELETE);

    private final CoAP.Code code;

    CoapRequestMethod(CoAP.Code code) {
        this.code = code;
    }

    public CoAP.Code getCode() {
        return this.code;
    }

    /** GET, POST, PUT or DELETE, ignoring case; null for any other name. */
    public static CoapRequestMethod getMethodByName(String name) {
        for (CoapRequestMethod method : values()) {
            if (method.name().equalsIgnoreCase(name)) {
                return method;
            }
        }
        return null;
    }
}
