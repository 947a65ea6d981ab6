/*
 * Stand-in for it.unipr.netsec.mjcoap.coap.client.CoapClient of MJCoAP (not served by any package
 * registry). Sends requests and observations through an Eclipse Californium endpoint. Unanswered
 * confirmable requests fail after 3.5 s (three sends; waits of 500 ms, 1 s, 2 s), where RFC 7252's
 * defaults in Californium take 45-93 s. The endpoint runs on non-daemon threads: they keep the program
 * running after the script's main part has ended, so that replies still reach the script.
 */
package it.unipr.netsec.mjcoap.coap.client;

import it.unipr.netsec.mjcoap.coap.message.CoapRequest;
import it.unipr.netsec.mjcoap.coap.message.CoapRequestMethod;
import it.unipr.netsec.mjcoap.coap.message.CoapResponse;
import it.unipr.netsec.mjcoap.coap.provider.CoapURI;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.eclipse.californium.core.CoapHandler;
import org.eclipse.californium.core.coap.BlockOption;
import org.eclipse.californium.core.coap.Request;
import org.eclipse.californium.core.config.CoapConfig;
import org.eclipse.californium.core.network.CoapEndpoint;
import org.eclipse.californium.elements.config.Configuration;
import org.eclipse.californium.elements.util.ExecutorsUtil;
import org.eclipse.californium.elements.util.NamedThreadFactory;
import org.zoolu.util.LoggerLevel;
import org.zoolu.util.SystemUtils;

public class CoapClient {
    private final CoapEndpoint endpoint;
    private final org.eclipse.californium.core.CoapClient client;
    private int blockSize = 0;

    /** Binds a UDP endpoint on localPort; 0 or less means any free port. */
    public CoapClient(int localPort) throws IOException {
        Configuration config = Configuration.createStandardWithoutFile()
                .set(CoapConfig.ACK_TIMEOUT, 500, TimeUnit.MILLISECONDS)
                .set(CoapConfig.ACK_INIT_RANDOM, 1.0f)
                .set(CoapConfig.MAX_RETRANSMIT, 2);
        this.endpoint = new CoapEndpoint.Builder()
                .setConfiguration(config)
                .setPort(localPort > 0 ? localPort : 0)
                .build();
        this.endpoint.setExecutors(ExecutorsUtil.newScheduledThreadPool(1, new NamedThreadFactory("CoapClient#")),
                ExecutorsUtil.newDefaultSecondaryScheduler("CoapClient(secondary)#"));
        this.endpoint.start();
        this.client = new org.eclipse.californium.core.CoapClient().setEndpoint(this.endpoint);
        SystemUtils.log(LoggerLevel.INFO, "CoapClient on " + this.endpoint.getAddress());
    }

    /** Block size asked of the server (Block2) in every request. */
    public void setMaximumBlockSize(int size) {
        this.blockSize = size;
    }

    /** Sends the request asynchronously; format below 0 means no Content-Format option. */
    public void request(CoapRequestMethod method, CoapURI uri, int contentFormat, byte[] payload, CoapResponseHandler handler) {
        Request request = new Request(method.getCode());
        request.setURI(uri.toString());
        if (contentFormat >= 0) request.getOptions().setContentFormat(contentFormat);
        if (payload != null) request.setPayload(payload);
        if (this.blockSize > 0) request.getOptions().setBlock2(BlockOption.size2Szx(this.blockSize), false, 0);
        SystemUtils.log(LoggerLevel.DEBUG, "CoapClient: " + method + " " + uri);
        this.client.advanced(new Handler(request, handler, false), request);
    }

    /** Registers an observation; each notification goes to onResponse, its end to onRequestFailure. */
    public void observe(CoapURI uri, CoapResponseHandler handler) {
        Request request = Request.newGet();
        request.setURI(uri.toString());
        request.setObserve();
        if (this.blockSize > 0) request.getOptions().setBlock2(BlockOption.size2Szx(this.blockSize), false, 0);
        SystemUtils.log(LoggerLevel.DEBUG, "CoapClient: OBSERVE " + uri);
        this.client.observe(request, new Handler(request, handler, true));
    }

    private static class Handler implements CoapHandler {
        private final Request request;
        private final CoapResponseHandler handler;
        private final boolean observe;

        Handler(Request request, CoapResponseHandler handler, boolean observe) {
            this.request = request;
            this.handler = handler;
            this.observe = observe;
        }

        @Override
        public void onLoad(org.eclipse.californium.core.CoapResponse response) {
            SystemUtils.log(LoggerLevel.TRACE, "CoapClient: response " + response.getCode());
            // A reply without Observe option ends an observation.
            if (this.observe && (!response.isSuccess() || !response.getOptions().hasObserve())) {
                if (response.isSuccess()) this.handler.onResponse(new CoapRequest(this.request), new CoapResponse(response.advanced()));
                this.handler.onRequestFailure(new CoapRequest(this.request));
                return;
            }
            this.handler.onResponse(new CoapRequest(this.request), new CoapResponse(response.advanced()));
        }

        @Override
        public void onError() {
            SystemUtils.log(LoggerLevel.DEBUG, "CoapClient: request failure");
            this.handler.onRequestFailure(new CoapRequest(this.request));
        }
    }
}
