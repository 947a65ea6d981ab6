/*
 * Stand-in for it.unipr.netsec.mjcoap.coap.server.CoapServer of MJCoAP (not served by any package
 * registry). Serves observable resources through an Eclipse Californium server, which is built and
 * bound at the first setResource, so that the block size is part of its configuration.
 */
package it.unipr.netsec.mjcoap.coap.server;

import org.eclipse.californium.core.coap.CoAP.ResponseCode;
import org.eclipse.californium.core.config.CoapConfig;
import org.eclipse.californium.core.server.resources.CoapExchange;
import org.eclipse.californium.core.server.resources.Resource;
import org.eclipse.californium.elements.config.Configuration;
import org.zoolu.util.LoggerLevel;
import org.zoolu.util.SystemUtils;

public class CoapServer {
    private final int port;
    private final Configuration config = Configuration.createStandardWithoutFile();
    private org.eclipse.californium.core.CoapServer server = null;
    private boolean writeMode = false;

    public CoapServer(int port) {
        this.port = port;
    }

    /** true: PUT/POST store the payload and DELETE removes the resource; false: 4.05. */
    public void setWriteMode(boolean writeMode) {
        this.writeMode = writeMode;
    }

    public void setMaximumBlockSize(int size) {
        this.config.set(CoapConfig.PREFERRED_BLOCK_SIZE, size);
        this.config.set(CoapConfig.MAX_MESSAGE_SIZE, size);
    }

    /** Creates or updates the resource at path name and notifies its observers. */
    public synchronized void setResource(String name, int format, byte[] value) {
        if (this.server == null) {
            this.server = new org.eclipse.californium.core.CoapServer(this.config, this.port);
            this.server.start();
            SystemUtils.log(LoggerLevel.INFO, "CoapServer on port " + this.port);
        }
        Resource parent = this.server.getRoot();
        ValueResource resource = null;
        for (String segment : name.split("/")) {
            if (segment.isEmpty()) continue;
            Resource child = parent.getChild(segment);
            if (child == null) {
                child = new ValueResource(segment);
                parent.add(child);
            }
            parent = child;
            resource = (ValueResource) child;
        }
        resource.format = format;
        resource.value = value;
        resource.changed();
        SystemUtils.log(LoggerLevel.DEBUG, "CoapServer: resource " + name + " set");
    }

    public synchronized void halt() {
        if (this.server != null) this.server.destroy();
        this.server = null;
    }

    private class ValueResource extends org.eclipse.californium.core.CoapResource {
        int format = -1;
        byte[] value = null;

        ValueResource(String name) {
            super(name);
            setObservable(true);
            getAttributes().setObservable();
        }

        @Override
        public void handleGET(CoapExchange exchange) {
            if (this.value == null) exchange.respond(ResponseCode.NOT_FOUND);
            else exchange.respond(ResponseCode.CONTENT, this.value, this.format);
        }

        @Override
        public void handlePUT(CoapExchange exchange) {
            store(exchange);
        }

        @Override
        public void handlePOST(CoapExchange exchange) {
            store(exchange);
        }

        private void store(CoapExchange exchange) {
            if (!writeMode) {
                exchange.respond(ResponseCode.METHOD_NOT_ALLOWED);
                return;
            }
            this.value = exchange.getRequestPayload();
            this.format = exchange.getRequestOptions().getContentFormat();
            exchange.respond(ResponseCode.CHANGED);
            changed();
        }

        @Override
        public void handleDELETE(CoapExchange exchange) {
            if (!writeMode) {
                exchange.respond(ResponseCode.METHOD_NOT_ALLOWED);
                return;
            }
            delete();
            exchange.respond(ResponseCode.DELETED);
        }
    }
}
