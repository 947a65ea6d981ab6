package dpdl.dpdlCoAP;

import it.unipr.netsec.mjcoap.coap.server.CoapResource;
import it.unipr.netsec.mjcoap.coap.server.CoapServer;

import java.util.HashSet;

import org.zoolu.util.ByteUtils;
import org.zoolu.util.LoggerLevel;
import org.zoolu.util.LoggerWriter;
import org.zoolu.util.SystemUtils;

/** 
 * CoAP server of Dpdl Script, started on its own thread
 *
 */

public class DpdlCoAPServer implements Runnable{
	
	/** thread that sets up the server  */
	private Thread thread=null;
	/**
	 * flag to keep the setup thread going; cleared by stop and when setup ends */
	private volatile boolean active=false;
	/**
	 * coap server  */
	private CoapServer server=null;
	 /**
	  * flag to signal that the Coap server is ready and running */
	private volatile boolean ready=false;
	/**
	 * coap server port  */
	private int port=5683;
	private int maxBlockSize=0;
	private int logLevel=0;
	private boolean writable=false;
	private String[] resourceSpec=null;
	
	/**
	 * Only one initial resource can be given here; run() consumes it once and clears resourceSpec.
	 */
	public DpdlCoAPServer(int port,int maxBlockSize,int logLevel,boolean writable,String name,String format,String data)
	{ 
		this.port=port;
		this.maxBlockSize=maxBlockSize;
		this.logLevel=logLevel;
		this.writable=writable;
		this.resourceSpec=new String[]{name,format,data};
	} 
	
	/**
	 * Returns once the setup thread is started; isRunning() stays false until run() finishes
	 * setup.
	 */
	public boolean start(){
	  try{
		       this.thread=new Thread(this);
		       active=true;
		       thread.start(); 
		       return true;
		   }catch(Exception e){}
		  return false;
	}
	
	 public void stop() {
		 active=false;
		 // Before run() has created the server there is nothing to halt; run() then halts it.
		 if (server!=null) server.halt();
		 ready=false;
		 thread = null;
	}
	  
	 public boolean isRunning(){
	      return ready;
	 }
	 
	 /**
	  * Unlike the initial resource, data is always stored as raw string bytes here, with no "0x"
	  * hex decoding. Fails, returning false, while the server is still null.
	  */
	 public synchronized boolean setResource(String name,String format,String data)
	 {try{
		 int formatId=CoapResource.getContentFormatIdentifier(format);
		 server.setResource(name, formatId, data.getBytes());
		 return true;
	 }catch(Exception e){}
	 return false;
	 }
	
	
	 @Override
	 public void run() {
		        // The loop ends once setup succeeds or fails, because active is then cleared.
		        while (active)
		        {try{
		     	    HashSet<CoapResource> resources;
		     	    resources= new HashSet<CoapResource>();
		  			if (resourceSpec!=null) {
		  				// This loop runs at most once since resourceSpec is set to null at its
		  				// end; on a later start the initial resource is gone.
		  				while (resourceSpec!=null) {
		  					// retrieve resource information
		  					String name=resourceSpec[0];
		  					String fmt=resourceSpec[1];
		  					int formatId=CoapResource.getContentFormatIdentifier(fmt);
		  					String data=resourceSpec[2];
		  					byte[] value=data.startsWith("0x") ? ByteUtils.hexToBytes(data) : data.getBytes();
		  					// add resource
		  					resources.add(new CoapResource(name,formatId,value));
		  					System.out.println("adding resource: "+name);
		  					resourceSpec=null;
		  				}	
		  			}
		  			
		  		    if (logLevel==1)    SystemUtils.setDefaultLogger(new LoggerWriter(System.out,LoggerLevel.INFO));
		  		    else if (logLevel==2)  SystemUtils.setDefaultLogger(new LoggerWriter(System.out,LoggerLevel.DEBUG));
			             else if (logLevel>=3)  SystemUtils.setDefaultLogger(new LoggerWriter(System.out,LoggerLevel.TRACE));
									
						 server=new CoapServer(port);
						if (writable) server.setWriteMode(true);
						if (maxBlockSize>0) server.setMaximumBlockSize(maxBlockSize);
						System.out.println("Dpdl CoAP server running on port: "+port);
						System.out.println("mode: "+(writable?"writable":"readonly"));
						if (maxBlockSize>0) System.out.println("max block size: "+maxBlockSize);
						
							
							// set initial resources
							for (CoapResource resource : resources) server.setResource(resource.getName(),resource.getFormat(),resource.getValue());
							
							// ready only becomes true two seconds after the server is created, unless
							// stop was called meanwhile.
							Thread.sleep(2000);
							ready=active;
							if (!ready) server.halt();
							
							active=false;
							
						}catch(Exception e){
							System.out.println("Dpdl CoAP server setup failed on port "+port+": "+e.getMessage());
							active=false;
						}
					
			}
	 } 
}
