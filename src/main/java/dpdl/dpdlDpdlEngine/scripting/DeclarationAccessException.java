/*
 * Exception for a script declaration that cannot be accessed, optionally naming that declaration
 * in its message.
 */
package dpdl.dpdlDpdlEngine.scripting;

public final class DeclarationAccessException extends ScriptException {
   public DeclarationAccessException() {
   }

   public DeclarationAccessException(String declaration) {
      super("Error Unable to access declaration: " + declaration);
   }
}
