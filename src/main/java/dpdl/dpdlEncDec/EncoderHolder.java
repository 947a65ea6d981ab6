package dpdl.dpdlEncDec;

import dpdl.dpdlDpdlEngine.mslsDataProperties;

/**
 * Holds the session, its data properties and a DataStore built from them. This constructor leaves
 * the public encoder field null.
 */
public final class EncoderHolder {

    PacketEncoder session;

    mslsDataProperties dataProperties;

    private DataStore store; // Datastore

    public PacketWriter encoder; // entry point for the encoding!

    /**
     * constructor (inits)
     *
     * @param session
     * @param dataProperties
     */
    public EncoderHolder(PacketEncoder session, mslsDataProperties dataProperties) {
        this.session = session; // setup the reference of the session!
        this.dataProperties = dataProperties; // setup the reference properties!
        this.store = new DataStore(dataProperties); // create store/buffer!

    }
}
