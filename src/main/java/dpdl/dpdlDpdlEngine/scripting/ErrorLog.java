package dpdl.dpdlDpdlEngine.scripting;

import dpdl.dpdlDpdlEngine.ActivationStore;
import dpdl.dpdlDpdlEngine.DpdlEngine;
import dpdl.dpdlDpdlEngine.DpdlInterpreter;
import dpdl.dpdlDpdlEngine.DpdlSettings;
import dpdl.dpdlDpdlEngine.extensions.custom.DpdlEmbeddedInterfaceCustom;
import dpdl.dpdlDpdlEngine.extensions.embeddedc.DpdlEmbeddedInterface;
import dpdl.dpdlDpdlEngine.extensions.embeddedc.OcamlScriptHost;
import dpdl.dpdlDpdlEngine.extensions.qjs.DpdlEmbeddedInterfaceJs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import unnamed.CodeCompressor;

/**
 * Base of DpdlInterpreter. It queues script lines (addStatement) and runs them (execute) on a
 * ScriptInterpreter, answers the interpreter's callbacks through the handlers (ScriptInvoker,
 * FunctionScope, ScriptBridge, LibraryManager), runs the embedded code blocks, and holds the stores
 * behind the dpdl_stack_* builtins and the table of logged exceptions.
 */
public class ErrorLog {

    // failure marker; the host treats the string "null" as a failure
    static final byte[] FAILURE_RESULT = "null".getBytes();
    // fixed reply of custom(..) and of the code-object bridge's element access
    static final byte[] NOT_AVAILABLE_RESULT = "N/A".getBytes();

    /**
     * Mode and flags handed to the native exec calls; the embedded hosts read them at class init.
     */
    public static int nativeExecMode = 0;
    public static int nativeExecFlags = 0;

    // key -> exception, filled by log and logError
    private static Map exceptionTable = new LinkedHashMap();

    protected int codeLineCount = 0;
    protected int generatedLineCount = 0;
    protected String typeInfo = "Error: type not supported";
    protected String aiDisabledMessage = "ai code generation is disabled";

    private SourceCursor cursor;
    private ScriptInterpreter interp;
    private ScriptInvoker invoker;
    private FunctionScope arrays;
    private ScriptBridge bridge;
    private LibraryManager libraries;

    private String addError = null; // first line addStatement rejected since the last reset
    private String lastError = null;
    private String[] errorInfo = null;
    private int running = 0; // execute calls in progress
    private int queued = 0; // lines covered by the running execute
    private String identifier = "null";

    // embedded code blocks and their types, keyed "@<hash>"; reset keeps them
    private HashMap codeBlocks = new HashMap(), codeTypes = new HashMap();
    private Vector argStack = new Vector();
    private HashMap buffers = new HashMap(), vars = new HashMap(), globalVars = new HashMap(), objects = new HashMap();
    private int exitCode = 0;

    private DpdlEmbeddedInterface cHost = null;
    private DpdlEmbeddedInterfaceJs jsHost = null;
    private OcamlScriptHost ocamlHost = null;
    private HashMap customHosts = new HashMap();

    public ErrorLog() {
        this.libraries = new LibraryManager(this);
        this.invoker = new ScriptInvoker(this);
        this.bridge = new ScriptBridge();
        this.reset();
    }

    /**
     * Empties the statement queue and starts a new interpreter with new script arrays. Code blocks,
     * loaded libraries, code objects and global stack variables stay.
     */
    public void reset() {
        // A reset during a run (see execute) only drops the lines queued for the nested run.
        if (this.running > 0) {
            while (this.cursor.lines.size() > this.queued) this.cursor.lines.remove(this.queued);
            return;
        }
        this.cursor = new SourceCursor();
        this.interp = new ScriptInterpreter(this);
        this.interp.setCursor(this.cursor);
        this.invoker.setContext(this.interp);
        this.bridge.setContext(this.interp);
        this.arrays = new FunctionScope();
        this.addError = null;
        this.lastError = null;
        this.errorInfo = null;
        this.codeLineCount = 0;
        this.vars.clear();
        this.argStack.clear();
    }

    public void addStatement(String line) {
        try {
            this.cursor.addLine(line);
        } catch (RuntimeException e) {
            // The rejected line keeps its number as an empty line; execute reports it.
            if (this.addError == null) this.addError = e.getMessage();
            this.cursor.addLine("");
        }
    }

    /**
     * Runs every queued line and returns the script's value (return x, 1 for end, else null). It
     * can be called again on the same queue.
     */
    public Object execute() throws ScriptException {
        if (this.addError != null) {
            this.errorInfo = null;
            this.lastError = this.addError;
            throw new ScriptException(this.addError);
        }
        // A run started while another one is going (the include builtin runs the pending library
        // lines) takes only the lines queued since, on an interpreter of its own.
        boolean nested = this.running > 0;
        ScriptInterpreter runner = nested ? new ScriptInterpreter(this) : this.interp;
        int first = nested ? this.queued : 0, outerQueued = this.queued, line = this.cursor.lineIndex;
        runner.setCursor(this.cursor);
        this.invoker.setContext(runner);
        this.bridge.setContext(runner);
        this.queued = this.cursor.lines.size();
        this.running++;
        try {
            return runner.runRange(first, this.queued - 1);
        } catch (Exception e) {
            this.errorInfo = runner.getErrorInfo();
            this.lastError = e.getMessage() != null ? e.getMessage() : e.toString();
            throw e instanceof ScriptException ? (ScriptException) e : new ScriptException(this.lastError);
        } finally {
            this.running--;
            this.queued = outerQueued;
            this.cursor.lineIndex = line;
            this.invoker.setContext(this.interp);
            this.bridge.setContext(this.interp);
        }
    }

    /**
     * Describes the last error. errorInfo is only filled for errors raised at top level; any other
     * error is given by its message. Never null.
     */
    public String[] getErrors() {
        String[] info = this.errorInfo != null ? this.errorInfo : new String[] { this.lastError };
        ArrayList errors = new ArrayList();
        for (int i = 0; i < info.length; i++)
            if (info[i] != null) errors.add(info[i]);
        return (String[]) errors.toArray(new String[0]);
    }

    /**
     * The host's builtin table, the last step of invokeFunction; DpdlInterpreter overrides it and
     * hands on the DPDLEXT_* names other than DPDLEXT_execCode. Here DPDLEXT_execCodeBuf(code, name,
     * args..) runs code on the C host and keeps its output in the buffer store under name. It never
     * calls script functions.
     */
    public Object callFunction(String name, ArrayList args) throws ScriptException {
        if (name.equals("DPDLEXT_execCodeBuf")) {
            try {
                String[] fArgs = new String[args.size() - 2];
                for (int i = 0; i < fArgs.length; i++) fArgs[i] = String.valueOf(args.get(i + 2));
                if (this.cHost == null) this.cHost = new DpdlEmbeddedInterface();
                byte[] out = this.cHost.execCodeCBuf((String) args.get(0), fArgs, (String) args.get(1));
                this.putBuffer((String) args.get(1), out);
                return new String(out);
            } catch (Throwable t) {
                System.out.println("Error: native library not loaded -> " + t);
            }
        }
        return null;
    }

    // runs a script function by name
    public Object callMember(String name, ArrayList args) throws ScriptException {
        return this.interp.callFunction(name, args);
    }

    public Object getVariable(String name) {
        return this.interp.lookupValue(name);
    }

    public void setVariable(String name, Object value) throws ScriptException {
        this.interp.setVariable(name, value);
    }

    public void setIdentifier(String id) {
        this.identifier = id;
    }

    public boolean loadExtension(String name) {
        return this.libraries.loadLibrary(name);
    }

    // callbacks of ScriptInterpreter

    Object getValue(String name, Object key) throws ScriptException {
        if (key != null) return this.arrays.getElement(name, key);
        try { return this.invoker.getValue(name); } catch (DeclarationAccessException e) { }
        try { return this.bridge.getValue(name); } catch (DeclarationAccessException e) { }
        return this.arrays.getValue(name);
    }

    void setValue(String name, Object key, Object value) throws ScriptException {
        if (key != null) { this.arrays.insertElement(name, key, value); return; }
        try { this.invoker.setValue(name, value); return; } catch (DeclarationAccessException e) { }
        try { this.bridge.setValue(name, value); return; } catch (DeclarationAccessException e) { }
        this.arrays.setValue(name, value);
    }

    boolean hasObject(String name) {
        return this.libraries.isLoaded(name);
    }

    Object invokeMethod(String library, String method, ArrayList args) throws ScriptException {
        return this.libraries.callLibrary(library, method, args);
    }

    /**
     * ScriptInvoker, FunctionScope and ScriptBridge in turn, each passing on with
     * DeclarationAccessException, then the host's callFunction.
     */
    Object invokeFunction(String name, ArrayList args) throws ScriptException {
        ScriptHandler[] handlers = { this.invoker, this.arrays, this.bridge };
        for (int i = 0; i < handlers.length; i++) {
            try { return handlers[i].invoke(name, args); } catch (DeclarationAccessException e) { }
        }
        return callFunction(name, args);
    }

    /**
     * Runs the embedded code block that the line "@" + value stands for, if its language is
     * activated (ActivationStore). A refused or failed block is reported, its failure answer kept
     * for getExitCode, and the script goes on.
     */
    void print(Object value) throws ScriptException {
        String name = "@" + value;
        String type = (String) this.codeTypes.get(name);
        if (type == null) { blockFailed("no embedded code block " + name, -1); return; }
        if (!ActivationStore.isActivationAllowed(type)) { blockFailed("embedded code '" + type + "' is not activated", -1); return; }
        runBlock(name);
    }

    /**
     * The part of print after the activation test. It undoes the load-time steps (compression,
     * then the \" escaping), runs the block on the host of its type with the pushed arguments and
     * keeps the result for getExitCode.
     */
    protected int runBlock(String name) throws ScriptException {
        String code = (String) this.codeBlocks.get(name), type = (String) this.codeTypes.get(name);
        if (DpdlSettings.DPDL_OPTIMIZE_CODE_SIZE) code = CodeCompressor.decodeLzw(code);
        code = code.replace("\\\"", "\"");
        String[] args = new String[this.argStack.size()];
        for (int i = 0; i < args.length; i++) args[i] = String.valueOf(this.argStack.elementAt(i));
        this.argStack.clear();
        String library = (String) DpdlSettings.getCustomExtensions().get(type);
        int result = -1;
        try {
            if (type.equals(DpdlInterpreter.trimmedLanguageKey)) {
                if (this.cHost == null) this.cHost = new DpdlEmbeddedInterface();
                result = this.cHost.execCodeC(code, args);
            } else if (type.equals(DpdlInterpreter.languageKey1)) {
                if (this.ocamlHost == null) this.ocamlHost = new OcamlScriptHost();
                Hashtable bindings = new Hashtable();
                for (int i = 0; i < args.length; i++) bindings.put("arg" + i, args[i]);
                result = this.ocamlHost.evaluate(code, bindings, false);
            } else if (type.equals(DpdlInterpreter.languageKey5)) {
                if (this.jsHost == null) this.jsHost = new DpdlEmbeddedInterfaceJs();
                result = this.jsHost.execCodeC(code, args);
            } else if (library != null && !library.equals("null")) {
                DpdlEmbeddedInterfaceCustom custom = (DpdlEmbeddedInterfaceCustom) this.customHosts.get(library);
                if (custom == null) this.customHosts.put(library, custom = new DpdlEmbeddedInterfaceCustom(library));
                result = custom.isLibLoaded() ? custom.execCodeC(code, args) : -23;
            } else {
                return blockFailed("no host for embedded code '" + type + "'", -1);
            }
        } catch (Throwable t) {
            return blockFailed("native library for embedded code '" + type + "' not loaded: " + t, -23);
        }
        if (result == -23) return blockFailed("native library for embedded code '" + type + "' not loaded", -23);
        this.exitCode = result;
        return result;
    }

    private int blockFailed(String message, int code) {
        System.out.println("Error: " + message);
        this.exitCode = code;
        return code;
    }

    // code store

    public void putCode(String name, String code) {
        this.codeBlocks.put(name, code);
    }

    public void setCodeType(String name, String type) {
        this.codeTypes.put(name, type);
    }

    // stores behind the dpdl_stack_* builtins

    public void pushStack(Vector args) {
        this.argStack.addAll(args);
    }

    public void putBuffer(String name, byte[] data) {
        this.buffers.put(name, data);
    }

    public byte[] getBuffer(String name) {
        byte[] data = (byte[]) this.buffers.get(name);
        return data != null ? data : FAILURE_RESULT.clone();
    }

    public void putVar(String name, String value) {
        this.vars.put(name, value);
    }

    public String getVar(String name) {
        String value = (String) this.vars.get(name);
        return value != null ? value : new String(FAILURE_RESULT);
    }

    public void putGlobalVar(String name, String value) {
        this.globalVars.put(name, value);
    }

    public String getGlobalVar(String name) {
        String value = (String) this.globalVars.get(name);
        return value != null ? value : new String(FAILURE_RESULT);
    }

    public void putObject(String name, Object value) {
        this.objects.put(name, value);
    }

    public Object getObject(String name) {
        return this.objects.get(name);
    }

    public void printVars() {
        System.out.println("stack: " + this.argStack);
        System.out.println("vars: " + this.vars);
        System.out.println("global vars: " + this.globalVars);
        System.out.println("buffers: " + this.buffers.keySet());
        System.out.println("objects: " + this.objects);
    }

    public int getExitCode() {
        return this.exitCode;
    }

    // exception table

    void log(String key, Exception e) {
        logError(key, e);
    }

    static synchronized void logError(String key, Exception e) {
        exceptionTable.put(key, e);
    }

    public void printExceptionTable() {
        synchronized (ErrorLog.class) {
            for (Iterator it = exceptionTable.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                System.out.println(entry.getKey() + " -> " + entry.getValue());
            }
        }
    }

    // restricted (unlicensed) mode of the engine
    static boolean isRestricted() {
        return DpdlEngine.isStorageUp();
    }
}
