/*
 * Extends ScriptHandler with a setter for the ScriptInterpreter the handler works against.
 */
package dpdl.dpdlDpdlEngine.scripting;

public interface ContextHandler extends ScriptHandler {

	public void setContext ( ScriptInterpreter context );

}
