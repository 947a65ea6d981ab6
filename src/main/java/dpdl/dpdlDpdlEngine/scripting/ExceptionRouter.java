/*
 * Handles invocation failures for DpdlReflector. Each error is first logged to the owner's
 * ErrorLog. If its message contains the owner's marker text, the owner's notice is printed and the
 * process exits; otherwise a ScriptException carrying the method name and original message is
 * thrown.
 */
package dpdl.dpdlDpdlEngine.scripting;

final class ExceptionRouter implements ErrorHandler {

    private DpdlReflector owner;

    ExceptionRouter(DpdlReflector reflector) {
        this.owner = reflector;
    }

    @Override
    public final void handleError(String methodName, Exception e) throws ScriptException {
        this.owner.errorSink.log(methodName, e);
        String errorMsg = e.getMessage();

        if (errorMsg != null && errorMsg.contains(new String(this.owner.accessDeniedMarkerBytes))) {
            System.out.println(new String(this.owner.noKeyMessageBytes));
            System.exit(-1);
        }

        throw new ScriptException(new String(this.owner.invokeErrorPrefixBytes) + methodName + " " + e.getMessage());
    }
}
