package dpdl.dpdlDpdlEngine;

/**
 * Holds one decoded entry of the service store.
 */
public class ServiceEntry {


  // holding the name of the service
  public String serviceName;

  // reference to the parent
  private DpdlStorage owner;

  // default constructor
  public ServiceEntry(DpdlStorage owner) {
    this.owner = owner;

  }


  // holding the id of the service in the service record store
  public int serviceRecordId;


  // holding the id of the data pointer record in the data record store
  public int dataRecordId;


}
