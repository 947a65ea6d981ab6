/*
 * Script error type whose third constructor reports the message on standard output and can end the
 * process.
 */
package dpdl.dpdlDpdlEngine.scripting;

public class ScriptException extends Exception {

	private int exitCode = 65535;

	public ScriptException () {
		super ();
	}

	public ScriptException ( String message ) {
		super ( message );
	}

	/**
	 * Sets no message on the exception; with test true it calls System.exit with exitCode 65535
	 * and never returns.
	 */
	public ScriptException ( String message, boolean test ) {
		System.out.println ( "Exception -> " + message );
		if ( test ) System.exit ( exitCode );
	}

}
