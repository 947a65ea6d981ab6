package dpdl.dpdlEncDec;

import dpdl.dpdlDpdlEngine.DpdlSettings;
import dpdl.dpdlDpdlEngine.mslsDataProperties;

/**
 * Builds a DataStore from dataProperties and a PacketWriter over that store, using the session's
 * properties.
 */
public final class EncoderSetup extends DpdlEngineBase {

    private PacketEncoder session;
    NameList chunks[];

    public DataStore store; // Datastore here...
    mslsDataProperties dataProperties;
    int constraintSizes[] = new int[DpdlSettings.MAX_CONSTRAINTS];
    PacketWriter encoder; // entry point for the encoding!

    /**
     * constructor (inits)
     *
     * @param session
     * @param dataProperties
     */
    public EncoderSetup(PacketEncoder session, mslsDataProperties dataProperties) {
        this.session = session; // setup the reference of the session!
        this.dataProperties = dataProperties; // setup the reference properties!
        this.store = new DataStore(dataProperties); // create store/buffer!
        // The session must be non-null. The encoder uses session.properties, not dataProperties.
        this.encoder = new PacketWriter(store, session.properties); // create the encoder!

    }
}
