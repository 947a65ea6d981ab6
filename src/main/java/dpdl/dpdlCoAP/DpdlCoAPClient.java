/*
 * Wraps an mjcoap CoapClient so that Dpdl scripts can send CoAP requests. The constructor stores
 * the port, block size and log level and then calls init(), which installs a stdout logger at the
 * chosen level and builds the client. request() relies on that client and takes its response
 * handler out of a DpdlObject. It either starts an observation or sends one request, with an
 * optional content format and payload.
 */
package dpdl.dpdlCoAP;

import dpdl.dpdlDpdlEngine.scripting.DpdlObject;
import dpdl.dpdlLogging.DpdlLogger;

import it.unipr.netsec.mjcoap.coap.client.CoapClient;
import it.unipr.netsec.mjcoap.coap.client.CoapResponseHandler;
import it.unipr.netsec.mjcoap.coap.message.CoapRequestMethod;
import it.unipr.netsec.mjcoap.coap.provider.CoapURI;
import it.unipr.netsec.mjcoap.coap.server.CoapResource;

import org.zoolu.util.ByteUtils;
import org.zoolu.util.LoggerLevel;
import org.zoolu.util.LoggerWriter;
import org.zoolu.util.SystemUtils;

/**
 * CoAP Client interface of Dpdl Script
 */
public class DpdlCoAPClient
{
	/** the CoAP client */
	private CoapClient client=null;
	/**
	 * Stays 0 when the constructor is given -1, and is then handed unchanged to the CoapClient
	 * constructor.
	 */
	private int port=0;
	private int blockSize=0;
	private int logLevel=0;
	
	/** Creates a new CoAP client; a port of -1 keeps the default one */
	public DpdlCoAPClient(String addr, int port, int blockSize, int logLevel)
	{
		if (port!=-1) this.port=port;
		this.blockSize=blockSize;
		this.logLevel=logLevel;
		// A failed init is only logged; the object is still constructed, with client left null.
		if (init()){
			DpdlLogger.log("DpdlCoAPClient inited");
		}else {DpdlLogger.log("Error in starting DpdlCoAPClient");}
	}
	
	/** Inits the client */
	public boolean init()
	{
		try {
			// A level of 1 selects INFO, 2 selects DEBUG, and 3 or higher selects TRACE; 0 or a
			// negative level leaves the default logger as it is.
			if (logLevel==1)
				SystemUtils.setDefaultLogger(new LoggerWriter(System.out,LoggerLevel.INFO));
			else if (logLevel==2)
				SystemUtils.setDefaultLogger(new LoggerWriter(System.out,LoggerLevel.DEBUG));
			else if (logLevel>=3)
				SystemUtils.setDefaultLogger(new LoggerWriter(System.out,LoggerLevel.TRACE));
	
			client=new CoapClient(port);
			if (blockSize>0) client.setMaximumBlockSize(blockSize);

			return true;
		} catch (Exception e) { return false; }
	}

	/** Gets the CoapClient */
	public synchronized DpdlObject getClient()
	{
		// Wrapped twice, so that a DpdlObject still reaches DpdlCoAPResponseHandler(DpdlObject)
		// after the script call unwraps its arguments once.
		return  new DpdlObject(new DpdlObject(client));
	}
	
	public synchronized String request(String target, String method, String format, String body, DpdlObject observer){
		// This cast runs before the try, so an observer that does not wrap a CoapResponseHandler
		// throws out of request instead of returning null.
		CoapResponseHandler handler=(CoapResponseHandler)observer.getObject();
		String[] content=null;
		if (format!=null){
		   content=new String[]{format,body,"null"};
		}

		try {
			// OBSERVE ignores format and body and only registers the handler for the target URI.
			if(method.equalsIgnoreCase("OBSERVE")){
			CoapURI uri=new CoapURI(target);
			client.observe(uri, handler);
		}else {
			// With no format, formatId stays -1 and payload stays null; a format with a null body
			// throws inside the try, and request returns null.
			int formatId=-1;
			  if(content!=null)
			   formatId=CoapResource.getContentFormatIdentifier(content[0]);
			byte[] payload=null;
			if (content!=null){
			      // A body such as "0x0a0b" is passed to ByteUtils.hexToBytes; any other body is
			      // encoded by getBytes with the platform default charset.
			      payload=content[1].startsWith("0x") ? ByteUtils.hexToBytes(content[1]) : content[1].getBytes();}
			  client.request(CoapRequestMethod.getMethodByName(method),new CoapURI(target),formatId,payload,handler);
		}
			return "string";
		}
		catch(Exception e){}
		return null;
	
	}
}
