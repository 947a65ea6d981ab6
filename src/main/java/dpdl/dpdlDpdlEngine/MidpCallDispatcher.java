/*
 * Routes named MIDPLIB calls from the DPDL engine. dispatchCall compares the name against a fixed
 * list of command strings, reads that command's arguments from the Vector by position, logs the
 * call, and returns a result object. Results are fixed Integer codes, an Integer echoed from the
 * arguments, or, for one command, a String. The first matching name wins. Any name not in the list
 * falls through to -1, which signals that the call was not handled here.
 */
package dpdl.dpdlDpdlEngine;

import dpdl.dpdlLogging.DpdlLogger;
import dpdl.dpdlUI.Display;

import java.util.Vector;

/**
 * MIDP-specific API dispatcher (thin skeleton).
 */
public final class MidpCallDispatcher
        extends DpdlSettings {

    /** Form slots, MAX_FORMS at most */
	private FormSlot[] formSlot = new FormSlot[MAX_FORMS];
    private int nForms = 0;

    /** Canvas slots, MAX_CANVAS at most */
	private CanvasSlot[] canvasSlot = new CanvasSlot[MAX_CANVAS];
	
    /** RecordStore index */
    private int rsIndex = 0;

    /** Target display */
    private Display display = null;

    /** Current displayable */
    private Displayable displayable = null;

    /** Owning DPDL engine */
    private DpdlEngine engine = null;

	/**
	 * Branches of dispatchCall declare locals named idx, which shadow this field inside those
	 * branches.
	 */
	private int idx = 0;
	private int idx1 = -1;

    private ApiInfo apib = null;

    /**
     * CTOR Constructs the MIDP API's dispatcher/handler
     *
     * @param dpdlEngine owning DPDL engine
     * @param dis        display
     * @param disyb      displayable
     */
    public MidpCallDispatcher( DpdlEngine dpdlEngine,
                               Display dis,
                               Displayable disyb )
    {
        // The references are stored as given, with no null check, so a null display, displayable
        // or engine is accepted here.
        display = dis;
        displayable = disyb;
        engine = dpdlEngine;
    }


    // +---------------------+
    // |  Protected Methods  |
    // +---------------------+

    /**
     * <p/>
     * This is how MIDPLIB commands are dispatched. The handler's name is
     * checked against each known MIDPLIB command in turn. If we are looking
     * for an MIDPLIB command not present in this static dispatcher we
     * return -1.
     * </p>
     *
     * @param mName (java.lang.String) containing the handler's name
     * @param mArgs (Vector) containing objects of the arguments the API may need
     * @return Object, the callee's result, -1 if not handled here
     */
    protected final Object dispatchCall( String mName, Vector mArgs ) {

        // Each branch casts elements of mArgs by position, so a caller must pass the expected
        // types in that order. A non-Integer where an int is read throws ClassCastException, and a
        // Vector with too few elements throws ArrayIndexOutOfBoundsException from elementAt. A
        // null mName throws NullPointerException at this first equals.
        if (mName.equals ("MIDPLIB_Alert")) {
        	String titleStr   = (String)mArgs.elementAt( 0 );
        	String messageStr = (String)mArgs.elementAt( 1 );
        	int    value      = ((Integer)mArgs.elementAt( 2 )).intValue();
        	DpdlLogger.log ("MIDPLIB_Alert(..)");
            return new Integer( 0 );
        }
        // Returns the Integer given as the first argument, so a call with value 3 yields 3; the
        // title is read but does not change the result.
        if (mName.equals ("MIDPLIB_Form")) {
        	int    value    = ((Integer)mArgs.elementAt( 0 )).intValue();
        	String titleStr = (String)mArgs.elementAt( 1 );
        	DpdlLogger.log ("MIDPLIB_Form(..)");
            return new Integer( value );
        }
        if (mName.equals ("MIDPLIB_FormAppend")) {
        	int    idx   = ((Integer)mArgs.elementAt( 0 )).intValue();
        	String titleStr = (String)mArgs.elementAt( 1 );
        	// Writes the text to standard output without a newline and without logging, unlike the
        	// other branches, so consecutive appends run together on one line.
        	System.out.print( titleStr );
            return new Integer( 0 );
        }
        if (mName.equals ("MIDPLIB_FormClear")) {
        	int idx = ((Integer)mArgs.elementAt( 0 )).intValue();
            // The int 0 is autoboxed to an Integer, so callers see the same type as from the
            // branches that build new Integer(0).
            return 0;
        }
        // Like MIDPLIB_Form, this echoes the first argument as the result, for example 2 in gives
        // 2 out.
        if (mName.equals ("MIDPLIB_Canvas")) {
        	int value = ((Integer)mArgs.elementAt( 0 )).intValue();
        	DpdlLogger.log ("MIDPLIB_Canvas(..)");
            return new Integer( value );
        }
        if (mName.equals ("MIDPLIB_graphicsSetCurrent")) {
        	int value = ((Integer)mArgs.elementAt( 0 )).intValue();
        	DpdlLogger.log ("MIDPLIB_graphicsSetCurrent(..)");
            return new Integer( 0 );
        }
        // All four colour components are read, so the Vector must hold four Integers even though
        // the result is always 0.
        if (mName.equals ("MIDPLIB_graphicsSetColor")) {
        	int red   = ((Integer)mArgs.elementAt( 0 )).intValue();
        	int green = ((Integer)mArgs.elementAt( 1 )).intValue();
        	int blue  = ((Integer)mArgs.elementAt( 2 )).intValue();
        	int alpha = ((Integer)mArgs.elementAt( 3 )).intValue();
        	DpdlLogger.log ("MIDPLIB_graphicsSetColor(..)");
            return new Integer( 0 );
        }
        if (mName.equals ("MIDPLIB_graphicsRepaint")) {
        	int idx = ((Integer)mArgs.elementAt( 0 )).intValue();
        	DpdlLogger.log ("MIDPLIB_graphicsRepaint(..)");
            return new Integer( 0 );
        }
        if (mName.equals ("MIDPLIB_graphicsClear")) {
        	int idx = ((Integer)mArgs.elementAt( 0 )).intValue();
        	DpdlLogger.log ("MIDPLIB_graphicsClear(..)");
        	return new Integer( 0 );
        }
        if (mName.equals ("MIDPLIB_graphicsDrawString")) {
        	int    idx    = ((Integer)mArgs.elementAt( 0 )).intValue();
        	String textStr = (String)mArgs.elementAt( 1 );
        	int    posX    = ((Integer)mArgs.elementAt( 2 )).intValue();
        	int    posY    = ((Integer)mArgs.elementAt( 3 )).intValue();
        	int    aAnchor = ((Integer)mArgs.elementAt( 4 )).intValue();
        	DpdlLogger.log ("MIDPLIB_graphicsDrawString(..)");
            return new Integer( 0 );
        }
        if (mName.equals ("MIDPLIB_graphicsDrawLine")) {
        	int idx  = ((Integer)mArgs.elementAt( 0 )).intValue();
        	int sPosX = ((Integer)mArgs.elementAt( 1 )).intValue();
        	int sPosY = ((Integer)mArgs.elementAt( 2 )).intValue();
        	int ePosX = ((Integer)mArgs.elementAt( 3 )).intValue();
        	int ePosY = ((Integer)mArgs.elementAt( 4 )).intValue();
        	DpdlLogger.log ("MIDPLIB_graphicsDrawLine(..)");
            return new Integer( 0 );
        }
        if (mName.equals ("MIDPLIB_graphicsFillRect")) {
        	int idx   = ((Integer)mArgs.elementAt( 0 )).intValue();
        	int upLeftX = ((Integer)mArgs.elementAt( 1 )).intValue();
        	int upLeftY = ((Integer)mArgs.elementAt( 2 )).intValue();
        	int width   = ((Integer)mArgs.elementAt( 3 )).intValue();
        	int height  = ((Integer)mArgs.elementAt( 4 )).intValue();
        	DpdlLogger.log ("MIDPLIB_graphicsFillRect(..)");
            return new Integer( 0 );
        }
        if (mName.equals ("MIDPLIB_graphicsDrawRect")) {
        	int idx   = ((Integer)mArgs.elementAt( 0 )).intValue();
        	int upLeftX = ((Integer)mArgs.elementAt( 1 )).intValue();
        	int upLeftY = ((Integer)mArgs.elementAt( 2 )).intValue();
        	int width   = ((Integer)mArgs.elementAt( 3 )).intValue();
        	int height  = ((Integer)mArgs.elementAt( 4 )).intValue();
        	DpdlLogger.log ("MIDPLIB_graphicsDrawRect(..)");
            return new Integer( 0 );
        }
        else {
            // Reached whenever the name is not MIDPLIB_graphicsDrawRect, since that branch
            // returns; the record-store and calendar commands are checked from here in the same
            // first-match order.
            if (mName.equals( "MIDPLIB_openRS" )) {

                String rsName       = (String)  mArgs.elementAt( 0 );
                int    authMode     = ((Integer)mArgs.elementAt( 1 )).intValue();
                int    writeEnable  = ((Integer)mArgs.elementAt( 2 )).intValue();
                int    recSpaceIncr = ((Integer)mArgs.elementAt( 3 )).intValue();

                int err = -1;
                // For a non-negative rsIndex and positive MAX_RS, this wraps the index into
                // 0..MAX_RS-1; for example rsIndex 7 with MAX_RS 4 gives 3. A negative rsIndex
                // gives a negative remainder in Java, for example -1 % 4 is -1, which the check
                // below turns into a -1 result.
                err = rsIndex % MAX_RS;
                DpdlLogger.log ("MIDPLIB_openRS(..):" + err);
                return new Integer( ((err >= 0) && (err < MAX_RS)) ? err
                                                                   : -1 );
            }
	        if (mName.equals( "MIDPLIB_closeRS" )) {
	        	int idx = ((Integer)mArgs.elementAt( 0 )).intValue();
	        	DpdlLogger.log ("MIDPLIB_closeRS(..)");
	            return new Integer( 0 );
	        }
	        if (mName.equals( "MIDPLIB_getNumRecords" )) {
            	int idx = ((Integer)mArgs.elementAt( 0 )).intValue();
            	DpdlLogger.log ("MIDPLIB_getNumRecords(..)");
	            return new Integer( 0 );
	        }
	        if (mName.equals( "MIDPLIB_enumRecords" )) {
	        	int idx = ((Integer)mArgs.elementAt( 0 )).intValue();
	        	int bufPtr = ((Integer)mArgs.elementAt( 1 )).intValue();
            	DpdlLogger.log ("MIDPLIB_enumRecords(..)");
	            return new Integer( 0 );
	        }
	        if (mName.equals( "MIDPLIB_resetEnum" )) {
            	int idx = ((Integer)mArgs.elementAt( 0 )).intValue();
            	DpdlLogger.log ("MIDPLIB_resetEnum(..)");
	        	return new Integer( 0 );
	        }
	        if (mName.equals( "MIDPLIB_getEnumNumRecords" )) {
	        	int idx = ((Integer)mArgs.elementAt( 0 )).intValue();
            	DpdlLogger.log ("MIDPLIB_getEnumNumRecords(..)");
	            return new Integer( 0 );
	        }
	        if (mName.equals( "MIDPLIB_getNextRecordID" )) {
	        	int idx = ((Integer)mArgs.elementAt( 0 )).intValue();
            	DpdlLogger.log ("MIDPLIB_getNextRecordID(..)");
	            // Returns -1, the same value the method returns for an unhandled name, so a caller
	            // cannot tell the two apart by the result alone.
	            return new Integer( -1 );
	        }
	        if (mName.equals( "MIDPLIB_getRecordSize" )) {
	        	int idx = ((Integer)mArgs.elementAt( 0 )).intValue();
	        	int recordIdx = ((Integer)mArgs.elementAt( 1 )).intValue();
            	DpdlLogger.log ("MIDPLIB_getRecordSize(..)");
	            return new Integer( 0 );
	        }
    	    if (mName.equals( "MIDPLIB_addRSData" )) {

    	        int    rsIdx    = ((Integer)mArgs.elementAt( 0 )).intValue();
    	        String rsData   = (String)  mArgs.elementAt( 1 );

    	        int err = -1;
    	        // Only an index in 0..MAX_RS-1 is accepted. For MAX_RS 4, index 3 returns 0, while
    	        // index 4 or -1 returns -1 without logging.
    	        if ((rsIdx >= 0) && (rsIdx < MAX_RS)) {
    	            DpdlLogger.log ("MIDPLIB_addRSData(..)");
    	            err = 0;
    	        }
    	        return new Integer( err );
    	    }

    	    if (mName.equals( "MIDPLIB_setRSData" )) {

    	        int    rsIdx    = ((Integer)mArgs.elementAt( 0 )).intValue();
    	        int    bfPtr    = ((Integer)mArgs.elementAt( 1 )).intValue();
    	        String rsData   = (String)  mArgs.elementAt( 2 );

    	        int err = -1;
    	        // Same range rule as MIDPLIB_addRSData; the buffer pointer and data are read, but
    	        // the result depends on rsIdx alone.
    	        if ((rsIdx >= 0) && (rsIdx < MAX_RS)) {
    	            DpdlLogger.log ("MIDPLIB_setRSData(..)");
    	            err = 0;
    	        }
    	        return new Integer( err );
    	    }

	        if (mName.equals( "MIDPLIB_getRSData" )) {

	            int rsIdx    = ((Integer)mArgs.elementAt( 0 )).intValue();
	            int rsRecIdx = ((Integer)mArgs.elementAt( 1 )).intValue();

	            if ((rsIdx >= 0) && (rsIdx < MAX_RS)) {
	                DpdlLogger.log ("MIDPLIB_getRSData(..)");
	            }

	            // Returns the four-character String "null" rather than a null reference, whatever
	            // the index; the range check above only decides whether the call is logged.
	            // Callers get a String here, unlike the Integer results of the other branches.
	            return new String( "null" );
	        }

	        if (mName.equals( "MIDPLIB_deleteRSData" )) {

	            int rsIdx      = ((Integer)mArgs.elementAt( 0 )).intValue();
	            int recordIndx = ((Integer)mArgs.elementAt( 1 )).intValue();

	            // The index range controls logging only; the result is 0 for any index.
	            if ((rsIdx >= 0) && (rsIdx < MAX_RS)) {
	                DpdlLogger.log ("MIDPLIB_ deleteRSData(..)");
	            }
	            return new Integer( 0 );
	        }

	        if (mName.equals( "MIDPLIB_getCalendarField" )) {
            	// The field number is read but does not affect the result, which is always 0.
            	int field = ((Integer)mArgs.elementAt( 0 )).intValue();
            	DpdlLogger.log ("MIDPLIB_getCalendarField(..)");
	        	return new Integer( 0 );
	        }
        }
        // -1 marks a name not handled here.
        return -1;
    }

}
