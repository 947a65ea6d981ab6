package dpdl.dpdlDpdlEngine.extensions;

import dpdl.dpdlDpdlEngine.DpdlEngine;
import dpdl.dpdlDpdlEngine.DpdlInterpreter;
import dpdl.dpdlDpdlEngine.scripting.DpdlObject;
import dpdl.dpdlLogging.DpdlLogger;

import it.unipr.netsec.mjcoap.coap.client.CoapClient;
import it.unipr.netsec.mjcoap.coap.client.CoapResponseHandler;
import it.unipr.netsec.mjcoap.coap.message.CoapRequest;
import it.unipr.netsec.mjcoap.coap.message.CoapResponse;
import it.unipr.netsec.mjcoap.coap.server.CoapResource;

import java.util.ArrayList;

/** The DpdlCoAPResponseHandler class is the interface between the CoapClient
*   handlers, and the Dpdl scripting interface.<br>
* CoAP observations are managed using the DpdlCoAPResponseHandler class.
*/


public class DpdlCoAPResponseHandler extends DpdlObject implements CoapResponseHandler
{
    private DpdlInterpreter scripting = null;

    public CoapClient client = null;

/** Constructor. It instantiates a DpdlCoAPResponseHandler for the CoapClient
* wrapped by the given DpdlObject.
*/

    public DpdlCoAPResponseHandler(DpdlObject object)
    {
        super();
        client = (CoapClient)object.getObject();
        scripting = DpdlEngine.DPDLAPI_getDpdlScripting();
        // Registers this handler as the wrapped object of its own DpdlObject, so scripts can pass
        // it on as a response handler.
        this.setObject(this, null);
        DpdlLogger.log("DpdlCoAPResponseHandler inited");
    }

/** Called with the response to a client's CoAP request; the payload is
* passed to the script function "onResponse".
* @param coapRequest the CoAP request object
* @param coapResponse the CoAP response object
*/

    public void onResponse(CoapRequest coapRequest, CoapResponse coapResponse)
    {
            
            byte[] payload = coapResponse.getPayload();
            // Decoded with the platform default charset; the content format read below does not
            // affect decoding.
            String pload = new String(payload);
            int cformat = coapResponse.getContentFormat();
            String cformatAsString = CoapResource.getContentFormat(cformat); 

            ArrayList args = new ArrayList();
            args.add(pload);

            if (scripting != null) 
            {
                // Errors raised by the script function are swallowed so they never reach the CoAP
                // client thread.
                try { scripting.callMember("onResponse", args); }
                catch (Exception e) { }
            }
            else
            {
                DpdlLogger.log("Error: Dpdl Scripting Engine instance is not initialized");
            } 

            coapRequest.hasObserveRegister();

    }

/** Called when a client's CoAP request fails or an observation ends; the
* reason is passed to the script function "onRequestFailure".
* @param coapRequest the CoAP request object
*/

    public void onRequestFailure(CoapRequest coapRequest)
    {
        String pload;
        // A failing request that carried an observe registration is reported as the end of an
        // observation.
        if (coapRequest.hasObserveRegister())
            pload = "Observation finished"; 
        else pload = "Request failure";

        ArrayList args = new ArrayList();
        args.add(pload);

        if (scripting != null)
        {
            try { scripting.callMember("onRequestFailure", args); }
            catch (Exception e) { }
        }
        else DpdlLogger.log("Error: Dpdl Scripting Engine instance is not initialized");
    }
}
