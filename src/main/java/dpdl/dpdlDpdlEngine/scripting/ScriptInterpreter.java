/*
 * Interprets a line-based script language: runRange reads tokens line by line through a shared
 * SourceCursor, and executeStatement dispatches each statement on the type of its first token.
 * Expressions are built into a tree of already evaluated operands and operator nodes, ordered by a
 * static precedence table, then evaluated by type-checked arithmetic and comparison helpers.
 * Function calls, struct methods and struct bodies run in child interpreters that share the cursor
 * and the function, struct, enum and pointer maps, while activeChild routes lookups and writes to
 * the running child. Names, functions and objects the script does not define are handed to the
 * errorLog host. setCursor must be called before runRange.
 */
package dpdl.dpdlDpdlEngine.scripting;

import java.util.ArrayList;
import java.util.HashMap;

import dpdl.dpdlDpdlEngine.DpdlSettings;
import unnamed.TokenSource;

/**
 * One instance runs the top level; callFunction, callStructMethod and defineStruct build child
 * instances over the same cursor and shared maps, and a string placeholder builds one over the
 * same variables.
 */
final class ScriptInterpreter
{
  /**
   * Shared with every child built from this interpreter, so a child's setLine moves the same line
   * position; callers save lineIndex before running a child and restore it afterwards.
   */
  private SourceCursor cursor;
  /**
   * Token for the line being read. Each statement handler leaves it on the last token it used, and
   * the caller's advance moves past it. Each interpreter has its own, so a child's runRange
   * replaces only its own token.
   */
  private Token current;
  /**
   * Last line index of the range given to runRange; advance does not move past this line and
   * instead marks the token with the end-of-range type 3003.
   */
  private int endIndex;

  /**
   * Integer truth values produced by comparisons and logic on integers. notEqualValues tests
   * results by reference against TRUE_VALUE, so these must stay the same objects that equalValues
   * returns.
   */
  private static Integer TRUE_VALUE = 1;
  private static Integer FALSE_VALUE = 0;

  /**
   * Names declared in this scope mapped to their values; for a child it is the map handed in by
   * its creator, such as a function's parameter map or a struct's field map.
   */
  private HashMap variables;

  /**
   * outerVariables is the enclosing map a nested scope also reads and writes (the caller's
   * top-level map for functions, the instance's fields for a method called from the top level) and
   * is null at the top level. pointers maps a pointer name, without its * or & prefix, to the name
   * of the variable it refers to, or to a type default until bound.
   */
  private HashMap outerVariables; private HashMap pointers = new HashMap();
  /**
   * Struct type definitions by name, filled when a struct body is defined and read when a struct
   * variable is declared.
   */
  private HashMap structs = new HashMap();
  /**
   * Enum definitions by name; declareEnumValue builds new values from them.
   */
  private HashMap enums = new HashMap();

  // operator token -> binding strength
  private static HashMap precedence = null;
  /**
   * Host consulted for what this interpreter does not hold: unknown variables are read and written
   * through getValue and setValue, unknown functions run through invokeFunction, dotted calls
   * through hasObject and invokeMethod, and one statement type is sent to print.
   */
  private ErrorLog errorLog;
  /**
   * Script functions by name, shared by reference with every child, so a function defined while a
   * call runs stays callable from the caller afterwards.
   */
  private HashMap functions;
  /**
   * Set by executeReturn or executeExit just before ReturnSignal is thrown; runRange catches the
   * signal and hands this value back.
   */
  private Object returnValue;
  // struct methods, keyed "<struct>_<method>"
  private static HashMap globalFunctions;
  // interpreter of the scope currently running; lookups and assignments are delegated to it
  private ScriptInterpreter activeChild;
  /**
   * Six entries filled by throwError for the last error: message, line, code text, the text N/A,
   * the local map and, when there is one, the outer map.
   */
  private String[] errorInfo;
  /**
   * MODE_STRUCT makes indexed assignments and reads go to struct fields and files function
   * definitions under the struct's name; MODE_GLOBAL and MODE_FUNCTION lead to the same paths in
   * defineFunction.
   */
  private int MODE_GLOBAL = 1; private int MODE_STRUCT = 2; private int MODE_FUNCTION = 3;
  private int scope = this.MODE_GLOBAL;
  /**
   * Struct name used while scope is MODE_STRUCT, both as the prefix of method keys and as the
   * struct passed to the ScriptStruct field accessors.
   */
  private String scopeName = "";

  /**
   * Builds a top-level interpreter with empty maps and no outer scope. setCursor must follow
   * before runRange, since runRange reads every line through the cursor.
   */
  ScriptInterpreter(ErrorLog errorLog) {
    this.variables = new HashMap(); this.pointers = new HashMap();
    this.outerVariables = null; this.functions = new HashMap();
    this.structs = new HashMap(); this.enums = new HashMap();
    // globalFunctions is static and made once, so struct methods stay registered when another
    // top-level interpreter (a code object) is created.
    if (globalFunctions == null) globalFunctions = new HashMap();
    this.errorLog = errorLog;

    if (precedence == null) {
      // Binding strengths, matched to operators through evaluateNode: 3029 (logicalOr) is weakest
      // at 1, 3028 (logicalAnd) is 2, the six comparisons are 5, 3023 and 3024 (add, subtract) are
      // 10, and multiply, divide, modulo and 3052 (power) share 20. So 1+2*3 gives 7, and 2*3^2
      // groups as (2*3)^2 and gives 36, since equal strengths associate to the left.
      precedence = new HashMap();

      Integer one = new Integer(1);

      precedence.put(new Integer(3029), one);

      precedence.put(new Integer(3028), new Integer(2));


      Integer five = new Integer(5);

      precedence.put(new Integer(3030), five);
      precedence.put(new Integer(3031), five);
      precedence.put(new Integer(3032), five);
      precedence.put(new Integer(3034), five);
      precedence.put(new Integer(3033), five);
      precedence.put(new Integer(3035), five);


      Integer ten = new Integer(10);

      precedence.put(new Integer(3023), ten);
      precedence.put(new Integer(3024), ten);


      Integer twenty = new Integer(20);

      precedence.put(new Integer(3025), twenty);
      precedence.put(new Integer(3026), twenty);
      precedence.put(new Integer(3027), twenty);

      precedence.put(new Integer(3052), twenty);
    }
  }

  /**
   * This constructor is used for a nested scope. myLocalStack becomes this scope's variables, and
   * the enclosing variables become outerVariables. Functions, structs, enums and pointers are
   * shared by reference with the creator, so definitions made inside are visible outside.
   */
  private ScriptInterpreter(ErrorLog errorLog, HashMap myLocalStack, HashMap localPointers, HashMap parentStack, HashMap parentFunctions, HashMap parentStructs, HashMap parentEnums)
  {
    // precedence and globalFunctions are not set up here; they already exist because every nested
    // interpreter is created by an existing one. scope stays MODE_GLOBAL unless the creator
    // changes it, as defineStruct does.
    this.variables = myLocalStack; this.pointers = localPointers;
    this.outerVariables = parentStack; this.functions = parentFunctions;
    this.structs = parentStructs; this.enums = parentEnums;
    this.errorLog = errorLog;
  }

  /**
   * Children receive their creator's cursor, so all of them read and move the same lines.
   */
  final void setCursor(SourceCursor cursor) {
    this.cursor = cursor;
  }

  /**
   * Runs the statements between start and end inclusive, reading tokens line by line. Returns the
   * value carried by a return or exit, which surface as a ReturnSignal throw. Returns null when
   * the range runs out, or at once when start lies past the last line.
   */
  final Object runRange(int start, int end) throws ScriptException {
    if (this.cursor.lines.size() <= start) {
      return null;
    }

    // Stored before the first advance, since advance checks it at each line end.
    this.endIndex = end;

    this.cursor.setLine(start);
    this.current = new Token(this.cursor.currentChars());

    // The first advance moves onto the first token. Each pass runs one statement, which leaves the
    // token on its own last token, and then advances; the loop ends once advance has turned a line
    // end on the last line into 3003.
    advance();
    while (this.current.type != 3003) {
      // A return or exit anywhere inside nested if and while blocks unwinds to this catch, so its
      // value goes back only to this range's caller, such as callFunction.
      try {
        executeStatement();
      } catch (ReturnSignal ex) { return this.returnValue;
      }

      advance();
    }
    return null;
  }

  /**
   * Evaluates a single expression string instead of script lines; the ${...} placeholder code
   * calls it on a separate child so the caller's token is untouched.
   */
  private Object evaluate(String expr) {
    int saveIdx = this.cursor.lineIndex;
    Object retVal;
    try
    {
      // lineIndex -1 makes describeState show the expression text instead of script lines; the
      // finally block restores the caller's line even when parsing fails.
      this.cursor.lineIndex = -1;
      this.cursor.expression = expr;

      char[] chars = expr.toCharArray();
      SourceCursor.checkBalanced(chars);

      this.current = new Token(chars);
      this.current.next();
      // Any parse error is printed and yields null, which the placeholder code turns into the text
      // null.
      try {
        retVal = parseExpression();
      } catch (Exception ex) {
        System.out.println("Error: " + ex.getMessage());
        return null;
      }
    }
    finally
    {
      this.cursor.lineIndex = saveIdx;
    }

    return retVal;
  }

  /**
   * Empties this scope's map and, in a child, the outer map too; that map is held by reference, so
   * its owner loses those variables as well.
   */
  final void clear() {
    if (this.variables != null) {
      this.variables.clear();
    }
    if (this.outerVariables != null)
      this.outerVariables.clear();
  }

  private void executeStatement()
    throws ReturnSignal, ScriptException
  {
    // Dispatches on the statement's first token. Each handler must leave the token on the last
    // token it used, because the caller's advance is what moves on. Line-end tokens (3004) are
    // stepped over, 3003 does nothing, and 3010 or 3017 here means a closing token with no opening
    // statement.
    switch (this.current.type) {
    case 3006:
      executeCall();
      break;
    case 3016:
      executeWhile();
      break;
    case 3044:
      // Prints the token's value through errorLog and moves on.
      this.errorLog.print(this.current.value);
      this.current.next();
      break;
    case 3009:
      executeIf();
      break;
    case 3022:
      executeReturn();
      break;
    case 3003:
      break;
    case 3000:
      executeSimpleAssign();
      break;
    case 3010:
      throw new ScriptException("unexpected fi");
    case 3017:
      throw new ScriptException("unexpected end of while");
    case 3007:
      executeTypedAssign();
      break;
    // Every variable type token starts a declaration; executeVarDeclaration keeps the type from
    // this first token.
    case 3045:
    case 3054:
    case 3018:
    case 3019:
    case 3020:
    case 3021:
    case 3038:
    case 3040:
    case 3042:
    case 3051:
      executeVarDeclaration();
      break;
    case 3014:
      defineFunction();
      break;
    case 3015:
      executeExit();
      break;
    case 3004:
      this.current.next();
      break;
    case 3048:
      defineStruct();
      break;
    case 3052:
      defineEnum();
      break;
    default:
      throwError("token expected " + this.current);
    }
  }

  /**
   * The token is the function name; the first advance reaches '(', invokeWithArgs returns with the
   * token on ')', and the last advance moves past it. The call's return value is discarded.
   */
  private void executeCall() throws ScriptException
  {
    String funName = (String)this.current.value;
    advance();
    invokeWithArgs(funName);
    advance();
  }

  /**
   * Handles an indexed assignment: the two advances step from the name over the token that opens
   * the key, the key is parsed, and one more advance passes the token that closes it before '=' is
   * required.
   */
  private void executeTypedAssign() throws ScriptException
  {
    String ident = (String)this.current.value;
    advance();
    advance();
    Object key = null;
    try
    {
      // A key that fails to parse becomes null, the same key executeSimpleAssign passes for a
      // plain name; setStructField treats it as an unindexed field.
      key = parseExpression();
    } catch (Exception ex) {
      key = null;
    }
    advance();

    if (this.current.type != 3037) {
      throwError("Expected '='");
      return;
    }

    advance();
    Object val = parseExpression();
    try
    {
      // Inside a struct body the write goes to the struct's field; elsewhere the indexed name
      // belongs to errorLog, not to this interpreter's maps.
      if (this.scope == this.MODE_STRUCT) {
        setStructField(ident, key, val);
      }
      else this.errorLog.setValue(ident, key, val); 
    }
    catch (Exception ex) {
      throwError(ex.getMessage());
    }
  }

  /**
   * The expression after the keyword becomes returnValue; the throw then skips the rest of the
   * body, through any enclosing if or while, up to runRange.
   */
  private void executeReturn()
    throws ReturnSignal, ScriptException
  {
    advance();
    this.returnValue = parseExpression();
    throw new ReturnSignal(this);
  }

  private void executeExit() throws ReturnSignal {
    // Gives runRange's caller the integer 1.
    this.returnValue = TRUE_VALUE;
    throw new ReturnSignal(this);
  }

  private void executeSimpleAssign() throws ScriptException {
    String ident = (String)this.current.value;
    // A name starting with * or & is a pointer write; for example *p = 7 stores 7 in the variable
    // p names.
    if ((ident.startsWith("*")) || (ident.startsWith("&"))) {
      executePointerAssign();
      return;
    }
    advance();

    if (this.current.type != 3037) {
      throwError("Expected '='");
      return;
    }

    advance();
    Object value = parseExpression();

    // Known variables are set locally. An enum-typed variable keeps its definition and stores
    // the assigned value in it. Unknown names are handed to errorLog.
    if (isDefined(ident)) {
      Object var = lookupValue(ident);
      if ((var instanceof DpdlObject) && 
        (((DpdlObject)var).type == DpdlObject.TYPE_ENUM)) {
        ((EnumValue)((DpdlObject)var).getObject()).value = value;
        return;
      }

      // setVariable keeps the declared type: for an integer x, x = 2.5 throws a Type Error.
      setVariable(ident, value);
      return;
    }
    try
    {
      this.errorLog.setValue(ident, null, value);
    } catch (Exception ex) {
      throwError(ex.getMessage());
    }
  }

  /**
   * Parses a pointer name, '=' and an expression; setPointer then decides from the value. An &v
   * value rebinds the pointer to v, any other value is written into the variable it names, so *p =
   * &v followed by *p = 7 leaves p naming v and v holding 7.
   */
  private void executePointerAssign()
    throws ScriptException
  {
    String ident = (String)this.current.value;
    advance();
    if (this.current.type != 3037) {
      throwError("Expected '='");
      return;
    }
    advance();
    Object val = parseExpression();

    hasReference(ident);
    setPointer(ident, val);
  }

  /**
   * Script functions are looked up first; only names absent from functions fall back to errorLog,
   * as a method on a host object for a dotted name or as a host function.
   */
  final synchronized Object callFunction(String funName, ArrayList pArgs)
    throws ScriptException
  {
    Object retVal = null;
    if (this.functions.containsKey(funName)) {
      FunctionDef functionDef = (FunctionDef)this.functions.get(funName);

      int expectedParamsCount = functionDef.paramNames.size(); int realArgsCount = pArgs.size();

      HashMap localStack = new HashMap();
      // Arguments bind to parameters by position; arguments past the last parameter are not bound.
      for (int i = 0; i < functionDef.paramNames.size(); i++) {
        String paramName = (String)functionDef.paramNames.get(i);
        if ((paramName.startsWith("*")) || (paramName.startsWith("&")))
        {
          // bound like "*q = &v": an &name argument makes the parameter point at that variable
          setPointer(paramName, pArgs.get(i));
        }
        else
        {
          localStack.put(functionDef.paramNames.get(i), pArgs.get(i));
        }
      }

      ScriptInterpreter sub = null;
      // From the top level the caller's variables become the callee's outer map; from a nested
      // scope the same outer map is passed on, so a function sees its own locals plus that map but
      // not its caller's locals.
      if (this.outerVariables == null)
        sub = new ScriptInterpreter(this.errorLog, localStack, this.pointers, this.variables, this.functions, this.structs, this.enums);
      else {
        sub = new ScriptInterpreter(this.errorLog, localStack, this.pointers, this.outerVariables, this.functions, this.structs, this.enums);
      }

      // The callee moves the shared cursor, so the caller's line is saved here and restored at the
      // end; the caller's own token still holds its place on that line.
      int saveIdx = this.cursor.lineIndex;
      sub.setCursor(this.cursor);
      // While the callee runs, this.activeChild points at it. Lookups, assignments and pointer
      // writes made through this interpreter during the call (for example from errorLog callbacks)
      // are therefore routed to the callee's scope. The saved value is restored afterwards so calls
      // can nest.
      ScriptInterpreter savedChild = this.activeChild;
      this.activeChild = sub;
      // The body lies strictly between the header line and the closing line recorded by
      // defineFunction.
      retVal = sub.runRange(functionDef.startLine + 1, functionDef.endLine - 1);

      // returnType -1 means no declared type. Otherwise typeOf of the result must match, and a
      // body ending without return yields null, which typeOf reports as 3021, so a function
      // declared with integer type 3018 that never returns fails here.
      if ((functionDef.returnType != -1) && 
        (typeOf(retVal) != functionDef.returnType)) {
        throwError("Function has a different return type than expected");
      }

      this.activeChild = savedChild;

      this.cursor.setLine(saveIdx);
    }
    else
    {
      // For list.add, objInstance is list and methodName is add; a dot at position 0 is not split.
      int dotIdx = funName.indexOf('.');
      if (dotIdx > 0) {
        String objInstance = funName.substring(0, dotIdx);
        if (this.errorLog.hasObject(objInstance)) {
          String methodName = funName.substring(dotIdx + 1);

          return this.errorLog.invokeMethod(objInstance, methodName, pArgs);
        }
      }
      try {
        retVal = this.errorLog.invokeFunction(funName, pArgs);
      } catch (Exception ex) {
        throwError(ex.getMessage());
      }

    }

    return retVal;
  }

  /**
   * Collects arguments starting from the token on '(' and ending on ')'; each is parsed by
   * parseExpression, which stops at ',' or ')' without consuming it. For f(1, 2) the list is [1,
   * 2]; for f() the first advance meets ')' and the list stays empty.
   */
  private Object invokeWithArgs(String funName)
    throws ScriptException
  {
    ArrayList pArgs = new ArrayList(4);
    do {
      advance();
      // A second comma in a row is stepped over, so f(1,,2) still gives [1, 2].
      if (this.current.type == ',') advance(); else {
        if (this.current.type == ')') break;
      }
      Object parsedVal = parseExpression();
      pArgs.add(parsedVal);
    }
    while (this.current.type == ',');

    return callFunction(funName, pArgs);
  }

  /**
   * Maps a runtime value to the token type codes used by declarations and FunctionDef.returnType.
   * Anything unlisted, including null, reports 3021, the code also used for DpdlObject.
   */
  private static int typeOf(Object obj) {
    int returnVal = -1;
    if ((obj instanceof String))
      returnVal = 3019;
    else if ((obj instanceof Integer))
      returnVal = 3018;
    else if ((obj instanceof Float))
      returnVal = 3045;
    else if ((obj instanceof Double))
      returnVal = 3020;
    else if ((obj instanceof Long))
      returnVal = 3042;
    else if ((obj instanceof Byte))
      returnVal = 3040;
    else if ((obj instanceof Boolean))
      returnVal = 3038;
    else if ((obj instanceof ScriptArray))
      returnVal = 3051;
    else if ((obj instanceof DpdlObject))
    {
      returnVal = 3021;
    } else if ((obj instanceof ScriptStruct)) {
      returnVal = 3048;
    }
    else if ((obj instanceof EnumValue)) {
      returnVal = 3052;
    }
    else if ((obj instanceof Character)) {
      returnVal = 3054;
    }
    else {
      returnVal = 3021;
    }
    return returnVal;
  }

  /**
   * Runs a method on the instance named structInstance, which must be in this scope's own map. The
   * method is found in globalFunctions under structType + "_" + methodName, the key defineFunction
   * uses inside a struct body, e.g. Point_move; otherwise errorLog.invokeFunction gets the bare
   * method name.
   */
  final synchronized Object callStructMethod(String structType, String structInstance, String methodName, ArrayList pArgs)
    throws ScriptException
  {
    Object retVal = null;
    if (!this.variables.containsKey(structInstance)) {
      System.out.println("Error: cannot resolve struct variable: " + structInstance);
      return null;
    }

    String funName = structType + "_" + methodName;
    if (globalFunctions.containsKey(funName)) {
      FunctionDef functionDef = (FunctionDef)globalFunctions.get(funName);

      // The variable must hold a DpdlObject wrapping a ScriptStruct, as defineStruct declares
      // instances; an empty one stops with a printed message.
      DpdlObject dpdlObject = (DpdlObject)this.variables.get(structInstance);
      ScriptStruct structDef = (ScriptStruct)dpdlObject.getObject();
      if (structDef == null) {
        System.out.println("struct definition == null");
        return null;
      }

      int expectedParamsCount = functionDef.paramNames.size(); int realArgsCount = pArgs.size();

      HashMap localStack = new HashMap();
      for (int i = 0; i < functionDef.paramNames.size(); i++) {
        String paramName = (String)functionDef.paramNames.get(i);
        if ((paramName.startsWith("*")) || (paramName.startsWith("&")))
        {
          // bound like "*q = &v": an &name argument makes the parameter point at that variable
          setPointer(paramName, pArgs.get(i));
        }
        else
        {
          localStack.put(functionDef.paramNames.get(i), pArgs.get(i));
        }
      }

      ScriptInterpreter sub = null;
      // From the top level the variable map of the instance's ScriptStruct becomes the method's
      // outer scope, so fields read like outer variables; from a nested scope the existing outer
      // map is used instead.
      if (this.outerVariables == null)
        sub = new ScriptInterpreter(this.errorLog, localStack, this.pointers, structDef.variables, this.functions, this.structs, this.enums);
      else {
        sub = new ScriptInterpreter(this.errorLog, localStack, this.pointers, this.outerVariables, this.functions, this.structs, this.enums);
      }

      int saveIdx = this.cursor.lineIndex;
      sub.setCursor(this.cursor);
      // activeChild is switched and restored as in callFunction, so callbacks during the method
      // resolve names in the method's scope.
      ScriptInterpreter savedChild = this.activeChild;
      this.activeChild = sub;

      retVal = sub.runRange(functionDef.startLine + 1, functionDef.endLine - 1);

      if (functionDef.returnType != -1)
        if (typeOf(retVal) != functionDef.returnType)
        {
          throwError("Function has a different return type than expected");
        }

      this.activeChild = savedChild;

      this.cursor.setLine(saveIdx);
    } else {
      try {
        retVal = this.errorLog.invokeFunction(methodName, pArgs);
      } catch (Exception ex) {
        throwError(ex.getMessage());
      }

    }

    return retVal;
  }

  /**
   * Writes a field of the struct named by scopeName, indexed when structField is non-null. A
   * DeclarationAccessException is swallowed, leaving no trace of the failed write; outside a
   * struct body only a message is printed.
   */
  private void setStructField(String name, Object structField, Object value)
  {
    if (this.scope == this.MODE_STRUCT)
      try {
        if (structField == null)
          ScriptStruct.setField(this.scopeName, name, value);
        else
          ScriptStruct.setIndexedField(this.scopeName, name, structField, value);
      }
      catch (DeclarationAccessException ex) {
      }
    else
      System.out.println("struct '" + name + "' is null");
  }

  /**
   * Same dispatch as setStructField for reads; a failure or a call outside a struct body yields
   * null.
   */
  private Object getStructField(String name, Object structField)
  {
    Object result = null;
    if (this.scope == this.MODE_STRUCT) {
      try {
        if (structField == null)
          result = ScriptStruct.getField(this.scopeName, name);
        else
          result = ScriptStruct.getIndexedField(this.scopeName, name, structField);
      }
      catch (DeclarationAccessException ex)
      {
      }
    }
    else System.out.println("struct '" + name + "' is null");

    return result;
  }

  /**
   * Records a function definition without running it: header line, parameter names with
   * default-valued type markers, an optional return type and the closing line. The scan leaves the
   * cursor on the closing line, so runRange resumes after it.
   */
  private void defineFunction()
    throws ScriptException
  {
    FunctionDef newDef = new FunctionDef(this);
    // callFunction starts running at the line after this header line.
    newDef.startLine = this.cursor.lineIndex;

    advance();
    if (this.current.type != 3006)
      throwError("func expected");
    String identName = (String)this.current.value;

    advance();
    if (this.current.type != '(') {
      throwError("Expected (");
    }
    // Each parameter is a type token then a name. After a name, ',' jumps back to paramLoop, whose
    // advance reaches the next type, and ')' ends the list. For two parameters a and b of integer
    // type 3018, paramNames is [a, b] and each marker is Integer 0.
    paramLoop:
    while (true)
    {
      advance();
      while (this.current.type != ')') {
        Object typeMarker = null;
        if (this.current.type == 3018) {
          typeMarker = FALSE_VALUE;
        } else if (this.current.type == 3042)
          typeMarker = new Long(0L);
        else if (this.current.type == 3019)
          typeMarker = new String("");
        else if (this.current.type == 3038)
          typeMarker = Boolean.FALSE;
        else if (this.current.type == 3020)
          typeMarker = new Double("0.0");
        else if (this.current.type == 3045)
          typeMarker = new Float("0.0");
        else if (this.current.type == 3045)
          typeMarker = new Float("0.0");
        else if (this.current.type == 3040)
          typeMarker = new Byte((byte)0);
        else if (this.current.type == 3021)
          typeMarker = new DpdlObject();
        else if (this.current.type == 3048)
          typeMarker = new ScriptStruct();
        else if (this.current.type == 3052)
          typeMarker = new EnumValue();
        else if (this.current.type == 3051)
          typeMarker = new ScriptArray();
        else if (this.current.type == 3054)
          typeMarker = new Character('\000');
        else {
          throwError("Type name expected");
        }
        advance();
        if (this.current.type != 3000) {
          throwError("func parameter expected");
        }
        String paramName = (String)this.current.value;
        newDef.paramNames.add(paramName);
        // Pointer parameters keep their prefix in paramNames; callFunction binds them through
        // setPointer instead of the local map.
        if ((paramName.startsWith("*")) || (paramName.startsWith("&")))
          newDef.pointerParams.put(paramName, typeMarker);
        else {
          newDef.valueParams.put(paramName, typeMarker);
        }
        advance();
        if (this.current.type == ',') continue paramLoop; 
      }
      advance();
      // The token after ')' sets returnType only when it is one of the listed type tokens; any
      // other token leaves the value FunctionDef started with.
      int returnType = this.current.type;
      if ((returnType == 3019) || (returnType == 3018) || (returnType == 3045) || (returnType == 3020) || (returnType == 3042) || (returnType == 3040) || (returnType == 3038) || (returnType == 3051) || (returnType == 3021) || (returnType == 3048) || (returnType == 3052) || (returnType == 3054))
      {
        newDef.returnType = returnType;
      }

      // Skips the body token by token to 3015 or the end of the range; a function header inside
      // the body is an error.
      while ((this.current.type != 3015) && (this.current.type != 3003)) {
        advance();
        if (this.current.type == 3014)
          throwError("nested 'func' are not supported");
      }
      newDef.endLine = this.cursor.lineIndex;

      advance();

      // Inside a struct body the definition goes to the static globalFunctions under
      // StructName_funcName for callStructMethod; otherwise into the shared functions map, where a
      // later definition of the same name replaces the earlier one.
      if (this.scope == this.MODE_STRUCT) {
        String pName = this.scopeName + "_" + identName;
        globalFunctions.put(pName, newDef);
      }
      else if (this.scope == this.MODE_GLOBAL) {
        this.functions.put(identName, newDef);
      }
      else this.functions.put(identName, newDef); 
      return;
    }
  }

  /**
   * A name followed by '{' defines a struct type; a name followed by anything else declares a
   * variable of an existing struct type.
   */
  private void defineStruct() throws ScriptException {
    boolean new_struct = true;
    advance();

    String name = (String)this.current.value;
    advance();
    if (this.current.type != '{') {
      new_struct = false;
    }

    if (new_struct) {
      ScriptStruct structTypedef = new ScriptStruct(name);
      advance();
      structTypedef.startLine = (this.cursor.lineIndex + 1);
      // The body runs from the line after the header up to, not including, the first line that
      // lineAt returns as exactly "}".
      String code = this.cursor.lineAt(structTypedef.startLine);
      int ctr = structTypedef.startLine;
      while (!code.equals("}")) {
        code = this.cursor.lineAt(ctr);
        if (!code.equals("}")) ctr++;

      }

      int definitionStart = structTypedef.startLine;
      int definitionEnd = ctr - 1;
      // The body runs in a child in MODE_STRUCT whose variables map is the typedef's own, so
      // declarations in it become the struct's fields and function definitions become methods
      // named Name_func.
      ScriptInterpreter inter = new ScriptInterpreter(this.errorLog, structTypedef.variables, this.pointers, this.outerVariables, this.functions, this.structs, this.enums);

      inter.setCursor(this.cursor);
      inter.scope = this.MODE_STRUCT;
      inter.scopeName = name;
      ScriptInterpreter savedChild = this.activeChild;
      this.activeChild = inter;

      inter.runRange(definitionStart, definitionEnd);
      structTypedef.startLine = definitionStart;
      structTypedef.endLine = definitionEnd;

      this.activeChild = savedChild;

      // Puts the cursor on the closing "}" line, so the next advance at a line end continues after
      // it.
      this.cursor.setLine(definitionEnd + 1);

      this.structs.put(name, structTypedef);
    } else {
      // An instance gets its own ScriptStruct built from the typedef, wrapped in a DpdlObject that
      // records the type name and TYPE_STRUCT; callStructMethod later unwraps it.
      ScriptStruct structTypedef = (ScriptStruct)this.structs.get(name);

      ScriptStruct structInstance = new ScriptStruct(structTypedef);

      // Tokens are skipped up to the first identifier, which becomes the variable name; when the
      // token after the type name is already that identifier the loop does not run.
      while (this.current.type != 3000) {
        advance();
        String varName = (String)this.current.value;
      }

      String varName = (String)this.current.value;
      DpdlObject dpdlObject = new DpdlObject(structInstance);
      dpdlObject.identifier = name;
      dpdlObject.type = DpdlObject.TYPE_STRUCT;
      declareVariable(varName, dpdlObject);
    }
  }

  /**
   * Same two forms as defineStruct: a name with '{' defines an enum, otherwise a variable of that
   * enum type is declared.
   */
  private void defineEnum() throws ScriptException {
    boolean new_enum_def = true;
    advance();

    String name = (String)this.current.value;

    advance();
    if (this.current.type != '{') {
      new_enum_def = false;
    }

    if (new_enum_def) {
      EnumValue enumDef = new EnumValue(name);

      advance();
      enumDef.startLine = (this.cursor.lineIndex + 1);
      String code = this.cursor.lineAt(enumDef.startLine);
      int ctr = enumDef.startLine;
      String enumStr = "";
      // Body lines are joined with no separator before splitting at commas, so constants on
      // different lines need a comma between them: lines "RED = 1," and "GREEN" become "RED =
      // 1,GREEN", giving the tokens "RED = 1" and "GREEN".
      while (!code.equals("}")) {
        code = this.cursor.lineAt(ctr);
        if (!code.equals("}")) {
          ctr++; enumStr = enumStr + code;
        }
      }
      int definitionStart = enumDef.startLine;
      int definitionEnd = ctr - 1;

      TokenSource st = new TokenSource(enumStr, ",");
      while (st.hasMoreElements()) {
        String token = st.nextToken();
        // A constant without "=value" passes the maximum int, which is left to defineSymbol. An
        // unparsable value prints an error and keeps that maximum.
        int val = Integer.MAX_VALUE;
        token = token.trim();
        if (token.contains("="))
        {
          String[] tokens = token.split("=");
          token = tokens[0].trim();
          try {
            val = Integer.parseInt(tokens[1].trim()); } catch (Exception ex) {
            System.out.println("Error in parsing enum value. Type int required");
          }

        }

        // Each constant is also declared as an ordinary variable in this scope holding the Integer
        // defineSymbol returns, so constant names follow declareVariable's redefinition rules.
        declareVariable(token, new Integer(enumDef.defineSymbol(token, val)));
      }

      enumDef.startLine = definitionStart;
      enumDef.endLine = definitionEnd;

      // As for structs, the cursor stops on the closing line and the next line-end advance
      // continues after it.
      this.cursor.setLine(definitionEnd + 1);

      this.enums.put(name, enumDef);
    } else {
      while (this.current.type != 3000) {
        advance();
        String varName = (String)this.current.value;
      }
      String varName = (String)this.current.value;
      // Declares varName as a DpdlObject of TYPE_ENUM wrapping a new value of the named enum.
      declareEnumValue(varName, name);
    }
  }

  /**
   * The new EnumValue is built from the definition stored by defineEnum; later assignments to the
   * variable go into its value field through executeSimpleAssign.
   */
  private void declareEnumValue(String name, String enumType) throws ScriptException {
    EnumValue enumTypedef = (EnumValue)this.enums.get(enumType);

    EnumValue enumValue = new EnumValue(enumTypedef);
    DpdlObject dpdlObject = new DpdlObject(enumValue);
    dpdlObject.identifier = enumType;
    dpdlObject.type = DpdlObject.TYPE_ENUM;
    declareVariable(name, dpdlObject);
  }

  /**
   * Builds a tree whose value nodes already hold evaluated operands, so variables are read and
   * functions called left to right during the scan. The scan stops at the first token no case
   * accepts, such as ')', ',' or a line end, and leaves it unconsumed. parentNode points at the
   * node added last; at the end the code climbs to the root and evaluates it.
   */
  private Object parseExpression()
    throws ScriptException
  {
    // doNegate and doNot hold a pending unary '-' or '!' until the next operand arrives;
    // expectValue is true wherever an operand must come next.
    boolean doNegate = false; boolean doNot = false;
    ExprNode parentNode = null;
    boolean expectValue = true;
    boolean endScan = false;
    while (!endScan) {
      switch (this.current.type) {
      case '(': {
        // A parenthesised part is parsed by a recursive call that stops on ')', which the next()
        // at the end of this loop pass consumes. Its result becomes one value node, so operators
        // inside cannot regroup with those outside.
        advance();

        Object value = parseExpression();

        if (doNegate)
        {
          if ((value instanceof Integer))
            value = new Integer(-((Integer)value).intValue());
          else if ((value instanceof Double))
            value = new Double(-((Double)value).doubleValue());
          else if ((value instanceof Float))
            value = new Float(-((Float)value).floatValue());
          else if ((value instanceof Long))
            value = new Long(-((Long)value).longValue());
          else
            throwError("Type error operator -");
          doNegate = false;
        }
        ExprNode constantNode = new ExprNode();
        constantNode.value = value;
        constantNode.kind = ExprNode.VALUE;
        if (parentNode != null) {
          if (parentNode.left == null) {
            parentNode.left = constantNode;
            constantNode.parent = parentNode;
            parentNode = constantNode;
          } else if (parentNode.right == null) {
            parentNode.right = constantNode;
            constantNode.parent = parentNode;
            parentNode = constantNode;
          }
        } else {
          parentNode = constantNode;
        }expectValue = false;
        break;
      }
      case 3000:
      case 3001:
      case 3002:
      case 3005:
      case 3006:
      case 3007:
      case 3008:
      case 3039:
      case 3041:
      case 3043:
      case 3046:
      case 3047:
      case 3049:
      case 3053:
      case 3055:
      case 30077: {
        // Two operands in a row, such as 1 2, are rejected here.
        if (!expectValue) {
          throwError("expected operator"); break;
        }

        Object value = null;
        ExprNode node = new ExprNode();
        node.kind = ExprNode.VALUE;
        switch (this.current.type) {
        case 3000: {
          String ident = (String)this.current.value;
          // Lookup order: a * or & name is resolved as a pointer, and &v naming a variable
          // evaluates to the string &v itself; a name in this scope or the outer map is read from
          // there; anything else is asked of errorLog.
          if ((ident.startsWith("*")) || (ident.startsWith("&")))
          {
            if (hasReference(ident))
              value = lookupPointer(ident);
            else
              System.out.println("reference not found: " + ident);
          }
          else if (isDefined((String)this.current.value)) {
            value = lookupValue((String)this.current.value);
          }
          else {
            try {
              value = this.errorLog.getValue((String)this.current.value, null);
            } catch (Exception ex) {
              throwError(ex.getMessage());
            }
          }
          break;
        }
        case 3001:
        case 3002:
        case 3041:
        case 3043:
        case 3046:
        case 3055:
          value = this.current.value;
          break;
        case 3005: {
          value = this.current.value;
          // Only the first ${...} is expanded: its text is evaluated and the span from '$' to '}'
          // is replaced by the result. With a = 4, "total ${a+1}" becomes "total 5"; a failed
          // evaluation inserts the text null.
          if ((value instanceof String) && ((String)value).contains("${")) {
            String constant = (String)value;
            int exprStart = constant.indexOf("{");
            int exprEnd = constant.indexOf("}");
            int placeholderStart = constant.indexOf("$");
            if (exprEnd != -1) {
              String expr = constant.substring(exprStart + 1, exprEnd);
              // A separate child is used because evaluate replaces its interpreter's current
              // token, so this one's token stays put. No outer map is passed, so in a nested scope
              // outer names are found only through errorLog.
              ScriptInterpreter sub = new ScriptInterpreter(this.errorLog, this.variables, this.pointers, null, this.functions, this.structs, this.enums);

              sub.setCursor(this.cursor);

              Object result = null;
              try {
                result = sub.evaluate(expr);
              } catch (Exception ex) {
                System.out.println("Error parsing sub-expression");
              }

              StringBuffer sb = new StringBuffer(constant);
              sb.replace(placeholderStart, exprEnd + 1, String.valueOf(result));
              value = sb.toString();
            } else {
              System.out.println("Error: missing closing '}' in sub-expression");
            }
          }
          break;
        }
        case 3006: {
          // invokeWithArgs leaves the token on ')', which the next() at the end of this pass
          // consumes.
          String funName = (String)this.current.value;
          advance();
          value = invokeWithArgs(funName);
          break;
        }
        case 3007: {
          // An indexed read: two advances reach the key, the key is parsed, and its closing token
          // is consumed by the loop's next(). Inside a struct body the field comes from the
          // struct, elsewhere from errorLog.
          String ident = (String)this.current.value;

          advance();
          advance();
          Object key = parseExpression();
          try {
            if (this.scope == this.MODE_STRUCT)
              value = getStructField(ident, key);
            else
              value = this.errorLog.getValue(ident, key);
          }
          catch (Exception ex) {
            throwError(ex.getMessage());
          }
          break;
        }
        case 3008:
          // This token type yields a DpdlObject holding nothing.
          value = new DpdlObject(null);
          break;
        case 3039:
          // true and false become Booleans; any other text of this token type becomes an empty
          // DpdlObject.
          if (this.current.value.equals("true"))
            value = Boolean.TRUE;
          else if (this.current.value.equals("false"))
            value = Boolean.FALSE;
          else
            value = new DpdlObject(null);
          break;
        case 3047:
          // A declared pointer is dereferenced; otherwise errorLog supplies the value.
          if (hasReference((String)this.current.value))
            value = lookupPointer((String)this.current.value);
          else {
            try {
              value = this.errorLog.getValue((String)this.current.value, null);
            } catch (Exception ex) {
              throwError(ex.getMessage());
            }
          }
          break;
        case 3049:
        case 3053: {
          String ident1 = (String)this.current.value;
          advance();
          value = this.current.value;
          break;
        }
        case 30077: {
          // Collects tokens up to type 30078 into one string: literals of the listed types are
          // added as text, other tokens with a String value are replaced by their value when
          // lookupValue finds one, and each piece after the first is preceded by a comma. The
          // result is a String, not a list.
          String string = "";
          advance();
          boolean first_entry = true;
          while (this.current.type != 30078) {
            String pushVal = null;
            if ((this.current.type == 3001) || (this.current.type == 3046) || (this.current.type == 3002) || (this.current.type == 3043) || (this.current.type == 3041) || (this.current.type == 3055))
            {
              pushVal = ""+this.current.value;
            } else if (this.current.type == 3005) {
              pushVal = (String)this.current.value;
            }
            else if ((this.current.value instanceof String)) {
              pushVal = (String)this.current.value;
              Object res = lookupValue(pushVal);
              if (res != null) {
                pushVal = res.toString();
              }

            }

            if (pushVal != null) {
              if (!first_entry) {
                string = string + "," + pushVal;
              } else {
                string = string + pushVal;
                first_entry = false;
              }
            }
            advance();
          }

          value = new String(string);
          break;
        }
        default:
          break;
        }

        // A pending '!' applies to this operand alone, so !a == b means (!a) == b. Integer 0
        // becomes 1 and any other integer 0; a DpdlObject holding a Boolean or Integer gives an
        // Integer the same way; a plain Boolean stays Boolean; any other type is an error.
        if (doNot) {
          if ((value instanceof Integer)) {
            if (((Integer)value).intValue() == 0)
              value = TRUE_VALUE;
            else
              value = FALSE_VALUE;
            doNot = false;
          } else if ((value instanceof DpdlObject) && (((DpdlObject)value).getObject() instanceof Boolean)) {
            if (((DpdlObject)value).getObject().equals(Boolean.FALSE))
              value = TRUE_VALUE;
            else
              value = FALSE_VALUE;
            doNot = false;
          } else if ((value instanceof DpdlObject) && (((DpdlObject)value).getObject() instanceof Integer)) {
            if (((Integer)((DpdlObject)value).getObject()).intValue() == 0)
              value = TRUE_VALUE;
            else
              value = FALSE_VALUE;
            doNot = false;
          } else if ((value instanceof Boolean)) {
            if (value == Boolean.FALSE)
              value = Boolean.TRUE;
            else
              value = Boolean.FALSE;
            doNot = false;
          } else {
            String typeName = value.getClass().getName();
            if ((value instanceof DpdlObject)) {
              typeName = "DpdlObject with " + ((DpdlObject)value).getNullClass().getName();
            }
            throwError("Type error operator ! " + typeName);
          }
        }

        // A pending '-' negates Integer, Double, Float or Long, so -3*2 gives -6; other types,
        // such as Byte, are a type error.
        if (doNegate)
        {
          if ((value instanceof Integer))
            value = new Integer(-((Integer)value).intValue());
          else if ((value instanceof Double))
            value = new Double(-((Double)value).doubleValue());
          else if ((value instanceof Float))
            value = new Float(-((Float)value).floatValue());
          else if ((value instanceof Long))
            value = new Long(-((Long)value).longValue());
          else
            throwError("Type error operator -");
          doNegate = false;
        }

        // The operand fills the empty left or right slot of the last node and becomes the new
        // parentNode.
        node.value = value;
        if (parentNode != null) {
          if (parentNode.left == null) {
            parentNode.left = node;
            node.parent = parentNode;
            parentNode = node;
          } else if (parentNode.right == null) {
            parentNode.right = node;
            node.parent = parentNode;
            parentNode = node;
          }
        }
        else {
          parentNode = node;
        }expectValue = false;
        break;
      }
      case 3023:
      case 3024:
      case 3025:
      case 3026:
      case 3027:
      case 3028:
      case 3029:
      case 3030:
      case 3031:
      case 3032:
      case 3033:
      case 3034:
      case 3035:
      case 3036:
      case 3052: {
        // a leading '-' or '!' is a unary operator on the next value
        if (expectValue) {
          if (this.current.type == 3024)
            doNegate = true;
          else if (this.current.type == 3036)
            doNot = true;
          else
            throwError("expected expression"); break;
        }
        // The operator node carries its token type as its value; evaluateNode switches on it.
        ExprNode node = new ExprNode();
        node.kind = ExprNode.OPERATOR;
        node.value = new Integer(this.current.type);
        // Precedence climbing. If the new operator binds tighter than the operator above the last
        // operand, it takes that operand as its left child. Otherwise it climbs while the ancestor
        // operator binds at least as tightly and takes that whole subtree as its left child. Equal
        // strength climbs, which makes operators of one level left-associative. For example, 1-2-3
        // evaluates as (1-2)-3 = -4.
        if (parentNode.parent != null)
        {
          // Tighter case: in 1+2*3 the last operand 2 hangs under '+'; '*' is stronger, so it
          // takes 2 as its left child and takes 2's place as the right child of '+'.
          if (precedenceOf(this.current.type) > 
            precedenceOf(((Integer)parentNode.parent.value).intValue())) {
            parentNode.parent.right = node;
            node.left = parentNode;
            node.parent = parentNode.parent;
            parentNode.parent = node;
            parentNode = node;
          }
          else
          {
            // Climbing case: in 1<2+3*4-5, '-' climbs past '*' and '+', whose strength is at least
            // its own, stops below '<', and replaces '+' as the right child of '<'. The tree is 1
            // < ((2+3*4)-5), which gives TRUE_VALUE.
            ExprNode top = parentNode.parent;
            while (top.parent != null && precedenceOf(((Integer)top.parent.value).intValue()) >=
              precedenceOf(this.current.type))
              top = top.parent;
            node.parent = top.parent;
            node.left = top;
            if (top.parent != null)
              top.parent.right = node;
            top.parent = node;
            parentNode = node;
          }
        }
        else
        {
          // The last operand is the whole tree so far, for example the first operand, so it
          // becomes the left child of the new root operator.
          node.left = parentNode;
          parentNode.parent = node;
          parentNode = node;
        }
        expectValue = true;
        break;
      }
      default:
        endScan = true; break;
      }

      // The terminating token is not consumed; every other token is, including the ')' left by a
      // recursive call or invokeWithArgs.
      if (!endScan) {
        this.current.next();
      }

    }

    // An expression with no operand, such as a return followed directly by the line end, is an
    // error.
    if (parentNode == null) {
      throwError("Expression missing");
    }

    // Operators may have been inserted above earlier nodes, so the root is found by climbing from
    // the last node.
    while (parentNode.parent != null) {
      parentNode = parentNode.parent;
    }
    return evaluateNode(parentNode);
  }

  /**
   * Reads the strength that the constructor's table gives an operator token type.
   */
  private static int precedenceOf(int op)
  {
    return ((Integer)precedence.get(new Integer(op))).intValue();
  }

  /**
   * Evaluates in post order. Both sides are always evaluated, so && and || do not short-circuit,
   * and any calls in them already ran during the scan. Arithmetic operands are unwrapped from
   * DpdlObject first; modulo, logic and comparisons receive them as stored.
   */
  private Object evaluateNode(ExprNode node)
    throws ScriptException
  {
    Object b;
    // A missing child comes from an expression that ends in an operator, such as 1 +.
    if (node == null) {
      throwError("Not valid expression");
      return null;
    }
    if (node.kind == ExprNode.VALUE) {
      return node.value;
    }
    Object a = evaluateNode(node.left);
    b = evaluateNode(node.right);
    switch (((Integer)node.value).intValue()) {
    case 3023:
      return addValues(unwrap(a), unwrap(b));
    case 3024:
      return subtractValues(unwrap(a), unwrap(b));
    case 3025:
      return multiplyValues(unwrap(a), unwrap(b));
    case 3026:
      return divideValues(unwrap(a), unwrap(b));
    case 3027:
      return moduloValues(a, b);
    case 3028:
      return logicalAnd(a, b);
    case 3029:
      return logicalOr(a, b);
    case 3030:
      return equalValues(a, b);
    case 3031:
      return notEqualValues(a, b);
    case 3032:
      return greaterThan(a, b);
    case 3033:
      return lessThan(a, b);
    case 3034:
      return greaterOrEqual(a, b);
    case 3035:
      return lessOrEqual(a, b);
    case 3052:
      return powerValues(unwrap(a), unwrap(b));
    }
    // An operator code with no case here evaluates to null.
    return null;
  }

  /**
   * Tries type pairs in order: same-type Integer, Float and Double pairs sum as that type; if
   * either side is a String the result is concatenation, so "n=" + 3 gives n=3; Double with
   * Integer in either order gives a Double, so 1 + 2.5 is 3.5; then Long pairs. Integer sums wrap,
   * so 2147483647 + 1 gives -2147483648. Other mixes, such as Integer with Long, are a type error.
   */
  private Object addValues(Object a, Object b)
    throws ScriptException
  {
    if (((a instanceof Integer)) && ((b instanceof Integer)))
    {
      return new Integer(((Integer)a).intValue() + ((Integer)b).intValue());
    }if (((a instanceof Float)) && ((b instanceof Float)))
    {
      return new Float(((Float)a).floatValue() + ((Float)b).floatValue());
    }if (((a instanceof Double)) && ((b instanceof Double)))
    {
      return new Double(((Double)a).doubleValue() + ((Double)b).doubleValue());
    }if (((a instanceof String)) || ((b instanceof String)))
    {
      return new String(a.toString() + b.toString());
    }if (((a instanceof Double)) && ((b instanceof Integer)))
    {
      return new Double(((Double)a).doubleValue() + ((Integer)b).intValue());
    }if (((a instanceof Integer)) && ((b instanceof Double)))
    {
      return new Double(((Integer)a).intValue() + ((Double)b).doubleValue());
    }if (((a instanceof Long)) && ((b instanceof Long)))
    {
      return new Long(((Long)a).longValue() + ((Long)b).longValue());
    }
    throwError("Type error for operator +");
    return null;
  }

  /**
   * Same pairs as addValues except that strings are not accepted; 5 - 7.5 gives -2.5 as a Double.
   */
  private Object subtractValues(Object a, Object b)
    throws ScriptException
  {
    if (((a instanceof Integer)) && ((b instanceof Integer)))
    {
      return new Integer(((Integer)a).intValue() - ((Integer)b).intValue());
    }if (((a instanceof Float)) && ((b instanceof Float)))
    {
      return new Float(((Float)a).floatValue() - ((Float)b).floatValue());
    }if (((a instanceof Double)) && ((b instanceof Double)))
    {
      return new Double(((Double)a).doubleValue() - ((Double)b).doubleValue());
    }if (((a instanceof Double)) && ((b instanceof Integer)))
    {
      return new Double(((Double)a).doubleValue() - ((Integer)b).intValue());
    }if (((a instanceof Integer)) && ((b instanceof Double)))
    {
      return new Double(((Integer)a).intValue() - ((Double)b).doubleValue());
    }if (((a instanceof Long)) && ((b instanceof Long)))
    {
      return new Long(((Long)a).longValue() - ((Long)b).longValue());
    }
    throwError("Type error for operator -");
    return null;
  }

  /**
   * Same pairs as subtractValues; Integer products wrap on overflow, so 65536 * 65536 gives 0.
   */
  private Object multiplyValues(Object a, Object b)
    throws ScriptException
  {
    if (((a instanceof Integer)) && ((b instanceof Integer)))
    {
      return new Integer(((Integer)a).intValue() * ((Integer)b).intValue());
    }if (((a instanceof Float)) && ((b instanceof Float)))
    {
      return new Float(((Float)a).floatValue() * ((Float)b).floatValue());
    }if (((a instanceof Double)) && ((b instanceof Double)))
    {
      return new Double(((Double)a).doubleValue() * ((Double)b).doubleValue());
    }if (((a instanceof Double)) && ((b instanceof Integer)))
    {
      return new Double(((Double)a).doubleValue() * ((Integer)b).intValue());
    }if (((a instanceof Integer)) && ((b instanceof Double)))
    {
      return new Double(((Integer)a).intValue() * ((Double)b).doubleValue());
    }if (((a instanceof Long)) && ((b instanceof Long)))
    {
      return new Long(((Long)a).longValue() * ((Long)b).longValue());
    }
    throwError("Type error for operator *");
    return null;
  }

  /**
   * Only two Integers are accepted, and operands are not unwrapped. The sign follows the left
   * side, so -7 % 3 gives -1.
   */
  private Object moduloValues(Object a, Object b)
    throws ScriptException
  {
    if (((a instanceof Integer)) && ((b instanceof Integer)))
    {
      return new Integer(((Integer)a).intValue() % ((Integer)b).intValue());
    }
    throwError("Type error for operator %");
    return null;
  }

  /**
   * Integer pairs count non-zero as true and return TRUE_VALUE or FALSE_VALUE; Boolean pairs
   * return a Boolean; a mix such as 1 && true is a type error.
   */
  private Object logicalAnd(Object a, Object b)
    throws ScriptException
  {
    if (((a instanceof Integer)) && ((b instanceof Integer)))
    {
      boolean va = ((Integer)a).intValue() != 0;
      boolean vb = ((Integer)b).intValue() != 0;

      if ((va) && (vb)) {
        return TRUE_VALUE;
      }

      return FALSE_VALUE;
    }

    if (((a instanceof Boolean)) && ((b instanceof Boolean)))
    {
      boolean va = ((Boolean)a).booleanValue();
      boolean vb = ((Boolean)b).booleanValue();

      if ((va) && (vb)) {
        return Boolean.TRUE;
      }

      return Boolean.FALSE;
    }

    throwError("Type error for operator &&");
    return null;
  }

  /**
   * Same typing as logicalAnd: 0 || 2 gives 1, and false || false gives Boolean.FALSE.
   */
  private Object logicalOr(Object a, Object b)
    throws ScriptException
  {
    if (((a instanceof Integer)) && ((b instanceof Integer)))
    {
      boolean va = ((Integer)a).intValue() != 0;
      boolean vb = ((Integer)b).intValue() != 0;

      if ((va) || (vb)) {
        return TRUE_VALUE;
      }

      return FALSE_VALUE;
    }

    if (((a instanceof Boolean)) && ((b instanceof Boolean)))
    {
      boolean va = ((Boolean)a).booleanValue();
      boolean vb = ((Boolean)b).booleanValue();

      if ((va) || (vb)) {
        return Boolean.TRUE;
      }

      return Boolean.FALSE;
    }

    throwError("Type error for operator ||");
    return null;
  }

  /**
   * Integer division truncates toward zero, so 7 / 2 gives 3 and -7 / 2 gives -3, and an Integer
   * or Long divisor of 0 throws ArithmeticException; Double and Float division by 0 gives infinity
   * or NaN instead. A Double with an Integer gives a Double, so 7 / 2.0 is 3.5.
   */
  private Object divideValues(Object a, Object b) throws ScriptException {
    if (((a instanceof Integer)) && ((b instanceof Integer)))
    {
      return new Integer(((Integer)a).intValue() / ((Integer)b).intValue());
    }if (((a instanceof Float)) && ((b instanceof Float)))
    {
      return new Float(((Float)a).floatValue() / ((Float)b).floatValue());
    }if (((a instanceof Double)) && ((b instanceof Double)))
    {
      return new Double(((Double)a).doubleValue() / ((Double)b).doubleValue());
    }if (((a instanceof Double)) && ((b instanceof Integer)))
    {
      return new Double(((Double)a).doubleValue() / ((Integer)b).intValue());
    }if (((a instanceof Integer)) && ((b instanceof Double)))
    {
      return new Double(((Integer)a).intValue() / ((Double)b).doubleValue());
    }if (((a instanceof Long)) && ((b instanceof Long)))
    {
      return new Long(((Long)a).longValue() / ((Long)b).longValue());
    }
    throwError("Type error for operator /");
    return null;
  }

  /**
   * Math.pow runs on doubles and the result is cast back to the operands' type, so Integer 2 ^ 10
   * gives 1024, 2 ^ -1 gives 0, and a result past the int range is clamped to Integer.MAX_VALUE by
   * the cast. Mixed types are a type error.
   */
  private Object powerValues(Object a, Object b)
    throws ScriptException
  {
    if (((a instanceof Integer)) && ((b instanceof Integer)))
    {
      return new Integer((int)Math.pow(((Integer)a).doubleValue(), 
        ((Integer)b)
        .doubleValue()));
    }if (((a instanceof Float)) && ((b instanceof Float)))
    {
      return new Float(
        (float)Math.pow(
        ((Float)a).doubleValue(), 
        ((Float)b)
        .doubleValue()));
    }if (((a instanceof Double)) && ((b instanceof Double)))
    {
      return new Double(
        Math.pow(((Double)a)
        .doubleValue(), 
        ((Double)b)
        .doubleValue()));
    }if (((a instanceof Long)) && ((b instanceof Long)))
    {
      return new Long((long)Math.pow(((Long)a).doubleValue(), ((Long)b)
        .doubleValue()));
    }
    throwError("Type error for operator ^");
    return null;
  }

  /**
   * Only same-type pairs compare, using equals, so 1 == 1.0 is a type error rather than false;
   * Double.equals treats NaN as equal to itself and 0.0 as unequal to -0.0. Numbers and strings
   * give TRUE_VALUE or FALSE_VALUE, two Booleans give a Boolean, and a DpdlObject on either side
   * defers to its equals with the other value.
   */
  private Object equalValues(Object a, Object b)
    throws ScriptException
  {
    if (((a instanceof Integer)) && ((b instanceof Integer)))
    {
      if (a.equals(b)) {
        return TRUE_VALUE;
      }

      return FALSE_VALUE;
    }if (((a instanceof Double)) && ((b instanceof Double)))
    {
      if (a.equals(b)) {
        return TRUE_VALUE;
      }

      return FALSE_VALUE;
    }if (((a instanceof Float)) && ((b instanceof Float)))
    {
      if (a.equals(b)) {
        return TRUE_VALUE;
      }

      return FALSE_VALUE;
    }if (((a instanceof Long)) && ((b instanceof Long)))
    {
      if (a.equals(b)) {
        return TRUE_VALUE;
      }

      return FALSE_VALUE;
    }if (((a instanceof String)) && ((b instanceof String)))
    {
      if (a.equals(b)) {
        return TRUE_VALUE;
      }

      return FALSE_VALUE;
    }if (((a instanceof Boolean)) && ((b instanceof Boolean)))
    {
      if (a.equals(b)) {
        return Boolean.TRUE;
      }

      return Boolean.FALSE;
    }if ((a instanceof DpdlObject)) {
      if (a.equals(b))
        return TRUE_VALUE;
      return FALSE_VALUE;
    }if ((b instanceof DpdlObject)) {
      if (b.equals(a))
        return TRUE_VALUE;
      return FALSE_VALUE;
    }
    throwError("Type error for operator ==");
    return null;
  }

  /**
   * Numbers compare only within one type. Strings compare with compareTo by UTF-16 code unit, so
   * "B" < "a" is true because 'B' is 66 and 'a' is 97.
   */
  private Object lessThan(Object a, Object b)
    throws ScriptException
  {
    if (((a instanceof Integer)) && ((b instanceof Integer)))
    {
      if (((Integer)a).intValue() < ((Integer)b).intValue()) {
        return TRUE_VALUE;
      }

      return FALSE_VALUE;
    }if (((a instanceof Double)) && ((b instanceof Double)))
    {
      if (((Double)a).doubleValue() < ((Double)b).doubleValue()) {
        return TRUE_VALUE;
      }

      return FALSE_VALUE;
    }if (((a instanceof Float)) && ((b instanceof Float)))
    {
      if (((Float)a).floatValue() < ((Float)b).floatValue()) {
        return TRUE_VALUE;
      }

      return FALSE_VALUE;
    }if (((a instanceof Long)) && ((b instanceof Long)))
    {
      if (((Long)a).longValue() < ((Long)b).longValue()) {
        return TRUE_VALUE;
      }

      return FALSE_VALUE;
    }if (((a instanceof String)) && ((b instanceof String)))
    {
      if (((String)a).compareTo((String)b) < 0) {
        return TRUE_VALUE;
      }

      return FALSE_VALUE;
    }
    throwError("Type error for operator <");
    return null;
  }

  /**
   * Same typing as lessThan; "abc" <= "abc" is true since compareTo gives 0.
   */
  private Object lessOrEqual(Object a, Object b)
    throws ScriptException
  {
    if (((a instanceof Integer)) && ((b instanceof Integer)))
    {
      if (((Integer)a).intValue() <= ((Integer)b).intValue()) {
        return TRUE_VALUE;
      }

      return FALSE_VALUE;
    }if (((a instanceof Double)) && ((b instanceof Double)))
    {
      if (((Double)a).doubleValue() <= ((Double)b).doubleValue()) {
        return TRUE_VALUE;
      }

      return FALSE_VALUE;
    }if (((a instanceof Float)) && ((b instanceof Float)))
    {
      if (((Float)a).floatValue() <= ((Float)b).floatValue()) {
        return TRUE_VALUE;
      }

      return FALSE_VALUE;
    }if (((a instanceof Long)) && ((b instanceof Long)))
    {
      if (((Long)a).longValue() <= ((Long)b).longValue()) {
        return TRUE_VALUE;
      }

      return FALSE_VALUE;
    }if (((a instanceof String)) && ((b instanceof String)))
    {
      if (((String)a).compareTo((String)b) <= 0) {
        return TRUE_VALUE;
      }

      return FALSE_VALUE;
    }
    throwError("Type error for operator <=");
    return null;
  }

  /**
   * Same typing as lessThan with the comparison reversed; Booleans are not ordered and raise a
   * type error.
   */
  private Object greaterThan(Object a, Object b)
    throws ScriptException
  {
    if (((a instanceof Integer)) && ((b instanceof Integer)))
    {
      if (((Integer)a).intValue() > ((Integer)b).intValue()) {
        return TRUE_VALUE;
      }

      return FALSE_VALUE;
    }if (((a instanceof Double)) && ((b instanceof Double)))
    {
      if (((Double)a).doubleValue() > ((Double)b).doubleValue()) {
        return TRUE_VALUE;
      }

      return FALSE_VALUE;
    }if (((a instanceof Float)) && ((b instanceof Float)))
    {
      if (((Float)a).floatValue() > ((Float)b).floatValue()) {
        return TRUE_VALUE;
      }

      return FALSE_VALUE;
    }if (((a instanceof Long)) && ((b instanceof Long)))
    {
      if (((Long)a).longValue() > ((Long)b).longValue()) {
        return TRUE_VALUE;
      }

      return FALSE_VALUE;
    }if (((a instanceof String)) && ((b instanceof String)))
    {
      if (((String)a).compareTo((String)b) > 0) {
        return TRUE_VALUE;
      }

      return FALSE_VALUE;
    }
    throwError("Type error for operator >");
    return null;
  }

  /**
   * Same as greaterThan but also true on equality, so 3 >= 3 gives 1.
   */
  private Object greaterOrEqual(Object a, Object b)
    throws ScriptException
  {
    if (((a instanceof Integer)) && ((b instanceof Integer)))
    {
      if (((Integer)a).intValue() >= ((Integer)b).intValue()) {
        return TRUE_VALUE;
      }

      return FALSE_VALUE;
    }if (((a instanceof Double)) && ((b instanceof Double)))
    {
      if (((Double)a).doubleValue() >= ((Double)b).doubleValue()) {
        return TRUE_VALUE;
      }

      return FALSE_VALUE;
    }if (((a instanceof Float)) && ((b instanceof Float)))
    {
      if (((Float)a).floatValue() >= ((Float)b).floatValue()) {
        return TRUE_VALUE;
      }

      return FALSE_VALUE;
    }if (((a instanceof Long)) && ((b instanceof Long)))
    {
      if (((Long)a).longValue() >= ((Long)b).longValue()) {
        return TRUE_VALUE;
      }

      return FALSE_VALUE;
    }if (((a instanceof String)) && ((b instanceof String)))
    {
      if (((String)a).compareTo((String)b) >= 0) {
        return TRUE_VALUE;
      }

      return FALSE_VALUE;
    }
    throwError("Type error for operator >=");
    return null;
  }

  private Object notEqualValues(Object a, Object b)
    throws ScriptException
  {
    // equalValues gives TRUE_VALUE for equal numbers and strings, Boolean.TRUE for equal Booleans.
    Object equal = equalValues(a, b);
    // The result is always an Integer, even for Booleans: true != false gives 1. Pairs that
    // equalValues rejects raise its type error here too.
    if (equal == TRUE_VALUE || equal == Boolean.TRUE) {
      return FALSE_VALUE;
    }

    return TRUE_VALUE;
  }

  /**
   * The condition must be an Integer or Boolean, directly or inside a DpdlObject, and becomes 1 or
   * 0. With 3012 after the condition and more tokens on that line, one statement on the line is
   * run or skipped. Otherwise the block form runs until 3010, which closes the if, or one of the
   * branch types 3011 and 3013.
   */
  private void executeIf()
    throws ReturnSignal, ScriptException
  {
    boolean skip = false;
    // The loop repeats only when skipping stopped on 3013, which tests a further condition, so a
    // chain of those branches is tested in order until one is true.
    do {
      skip = false;
      advance();
      Object cond = parseExpression();
      Integer value = null;
      if ((cond instanceof Integer)) {
        value = (Integer)cond;
      }
      else if ((cond instanceof DpdlObject)) {
        cond = ((DpdlObject)cond).getObject();
      }if ((cond instanceof Boolean)) {
        boolean parsedVal = ((Boolean)cond).booleanValue();
        if (parsedVal)
          value = TRUE_VALUE;
        else
          value = FALSE_VALUE;
      }
      else if ((cond instanceof Integer)) {
        value = (Integer)cond;
      } else {
        throwError("if condition expects int of bool");
        return;
      }if (this.current.type == 3012) {
        // single-statement form on the same line
        advance();
        if (this.current.type != 3004)
        {
          if (value.intValue() != 0) {
            executeStatement();
          }
          else {
            while (this.current.type != 3004) {
              advance();
            }
          }
          skip = true;
        }
      }

      if (skip) {
        return;
      }

      // True branch: statements run until a branch token or 3010; nested ifs run through
      // executeStatement and consume their own closing tokens.
      if (value.intValue() != 0)
      {
        advance();
        while ((this.current.type != 3010) && (this.current.type != 3011) && (this.current.type != 3003) && (this.current.type != 3013))
        {
          executeStatement();
          advance();
        }

        if ((this.current.type == 3011) || (this.current.type == 3013))
        {
          // A 3011 or 3013 after a true branch means the rest is skipped. countIfs rises with each
          // nested if and falls at each 3010; a single-line if, found as 3012 with more tokens
          // after it, has no 3010 of its own and also counts down. With one if nested inside, the
          // count goes 1, 2, 1, 0.
          int countIfs = 1;
          do {
            advance();

            if (this.current.type == 3009)
              countIfs++;
            if (this.current.type == 3003)
              throwError("not found: 'fi'");
            if (this.current.type == 3010)
              countIfs--;
            if (this.current.type == 3012) {
              advance();
              if (this.current.type != 3004) {
                countIfs--;
              }

              this.current.pushBack();
            }
          }
          while (countIfs > 0);
          // break leaves the do-while, and the final advance moves past the closing 3010.
          break;
        }

        advance();
        return;
      }

      // False branch: tokens are skipped with the same counting, but a 3011 or 3013 at depth 1
      // belongs to this if and stops the skip.
      int countIfs = 1;
      do {
        advance();

        if (this.current.type == 3009)
          countIfs++;
        if (this.current.type == 3003)
          throwError("fi not defined");
        if (this.current.type == 3010)
          countIfs--;
        if (((this.current.type == 3011) || (this.current.type == 3013)) && (countIfs == 1))
        {
          countIfs--;
        }

        if (this.current.type == 3012) {
          advance();
          if (this.current.type != 3004) {
            countIfs--;
          }

          this.current.pushBack();
        }
      }
      while (countIfs > 0);

      // A 3011 branch runs unconditionally: the two advances move past the 3011 token and the one
      // after it, and its statements run to the closing 3010.
      if (this.current.type == 3011) {
        advance();
        advance();
        while (this.current.type != 3010) {
          executeStatement();
          advance();
        }
        advance();
        return;
      }
    }
    while (this.current.type == 3013);
    // Reached when the skip stopped on 3010; steps past it.
    advance();
  }

  /**
   * The header is re-read for each test: once the body reaches 3017, the cursor returns to
   * headerLine and reloadToken restarts that line, so the condition is parsed anew. A condition
   * that is true on its first three tests is parsed four times.
   */
  private void executeWhile()
    throws ReturnSignal, ScriptException
  {
    boolean cond = true;
    int headerLine = this.cursor.lineIndex;
    while (cond == true) {
      advance();
      Object val = parseExpression();
      Integer value = null;

      if ((val instanceof Integer)) {
        value = (Integer)val;
      }
      else if ((val instanceof DpdlObject)) {
        val = ((DpdlObject)val).getObject();
      }if ((val instanceof Boolean)) {
        boolean parsedVal = ((Boolean)val).booleanValue();
        if (parsedVal)
          value = TRUE_VALUE;
        else
          value = FALSE_VALUE;
      }
      else if ((val instanceof Integer)) {
        value = (Integer)val;
      } else {
        throwError("int or bool expected");
        return;
      }advance();
      if (value.intValue() == 0) {
        // False: skips to the matching 3017, counting nested 3016 loops, then steps past it.
        int nestedLoop = 1;
        cond = false;
        do {
          advance();

          if (this.current.type == 3016) {
            nestedLoop++;
          }
          if (this.current.type == 3017) {
            nestedLoop--;
          }
          if (this.current.type == 3003)
            throwError("missing end while declaration");
        }
        while (nestedLoop > 0);
        advance();
        return;
      }

      // Body statements run until 3017; a nested loop runs through executeStatement and consumes
      // its own 3017. A return inside leaves the loop as ReturnSignal.
      while ((this.current.type != 3017) && (this.current.type != 3003)) {
        executeStatement();
        advance();
      }
      this.cursor.setLine(headerLine);
      reloadToken();
    }
  }

  /**
   * Declares comma-separated names of the type given by the first token, each starting at its
   * type's default (0, false, the text null for strings, empty containers or objects), then
   * applies an optional '=' initializer through setVariable. With integer type, a, b = 2 makes a 0
   * and b 2.
   */
  private void executeVarDeclaration()
    throws ScriptException
  {
    int typeMarker = this.current.type;
    do {
      advance();
      String ident1 = (String)this.current.value;
      if (this.current.type != 3000) throwError("var name expected");
      String ident = (String)this.current.value;
      String ptr_ident = "*null";
      if ((this.current.value instanceof String)) {
        ptr_ident = ident.replace("*", "");
      }
      // A name starting with * is stored in pointers by declareVariable, keyed without the *; an
      // initializer such as &v then binds it through setVariable's & branch.
      switch (typeMarker) {
      case 3038:
        declareVariable(ident, Boolean.FALSE);
        break;
      case 3019:
        declareVariable(ident, new String("null"));
        break;
      case 3018:
        declareVariable(ident, FALSE_VALUE);
        break;
      case 3045:
        declareVariable(ident, new Float(0.0F));
        break;
      case 3042:
        declareVariable(ident, new Long(0L));
        break;
      case 3020:
        declareVariable(ident, new Double(0.0D));
        break;
      case 3040:
        declareVariable(ident, new Byte((byte)0));
        break;
      case 3054:
        declareVariable(ident, new Character('\000'));
        break;
      case 3048:
        declareVariable(ident, new ScriptStruct());
        break;
      case 3052:
        declareVariable(ident, new EnumValue());
        break;
      case 3051:
        declareVariable(ident, new ScriptArray());
        break;
      case 3021:
        declareVariable(ident, new DpdlObject(null));
        break;
      default:
        System.out.println("default ptr added");
        declarePointer(ptr_ident, new String("*null"));
        break;
      }advance();
      if (this.current.type == 3037) {
        advance();
        Object value = parseExpression();
        // setVariable keeps the declared class: an integer variable given 2.5 throws a Type Error.
        setVariable(ident, value);
      } else if ((this.current.type != ',') && (this.current.type != 3004)) {
        throwError("Expected ','");
      } }
    while (this.current.type != 3004);
  }

  /**
   * Records errorInfo, then throws ScriptException carrying the message and describeState's view.
   * errorInfo lines are 1-based; the maps are rendered with brackets and " | " separators, so
   * {a=1, b=2} becomes [a=1 |  b=2]. Slot 5 stays null when there is no outer map.
   */
  private void throwError(String msg)
    throws ScriptException
  {
    this.errorInfo = new String[6];
    this.errorInfo[0] = msg;
    this.errorInfo[1] = ("at line: " + new Integer(this.cursor.lineIndex + 1).toString());
    this.errorInfo[2] = ("code: " + this.cursor.currentLineText());
    this.errorInfo[3] = "N/A";
    String strStack = this.variables.toString().replace("{", "[").replace("}", "]");
    strStack = strStack.replaceAll(",", " | ");
    this.errorInfo[4] = ("Stack: " + strStack);
    if (this.outerVariables != null) {
      strStack = this.outerVariables.toString().replace("{", "[").replace("}", "]");
      strStack = strStack.replaceAll(",", " | ");
      if (this.outerVariables != null)
        this.errorInfo[5] = ("Stack global: " + strStack);
    }
    msg = "\n\t" + msg + "\n" + describeState();
    throw new ScriptException(msg);
  }

  /**
   * Shows two lines before and after the current one with '>' marking it, plus the token and both
   * maps; its line number is the 0-based index, unlike errorInfo. When lineIndex is negative, as
   * during evaluate, the expression source is shown instead.
   */
  private String describeState() {
    int saveIdx = this.cursor.lineIndex;
    String code = "\t line:" + saveIdx + " ";
    String result = "";
    if (saveIdx >= 0) {
      code = code + "\n\t\t  " + this.cursor.lineAt(saveIdx - 2);
      code = code + "\n\t\t  " + this.cursor.lineAt(saveIdx - 1);
      code = code + "\n\t\t> " + this.cursor.lineAt(saveIdx) + " <";
      code = code + "\n\t\t  " + this.cursor.lineAt(saveIdx + 1);
      code = code + "\n\t\t  " + this.cursor.lineAt(saveIdx + 2);

      code = code + "\n\t  *tok:" + this.current.toString();
      code = code + "\n\t\t *var:" + this.variables;
      if (this.outerVariables != null) {
        code = code + "\n\t scope:" + this.outerVariables;
      }
      result = code;
    } else {
      code = code + "\n\t\t> " + this.current.sourceText() + " <";
      result = code;
    }
    return result;
  }

  /**
   * Returns the array filled by the last throwError, or null if none has run.
   */
  final String[] getErrorInfo()
  {
    return this.errorInfo; } 
  private void advance() {
    if (this.current.type == 3004) {
      if (this.cursor.lineIndex < this.endIndex) {
        this.cursor.setLine(this.cursor.lineIndex + 1);
        this.current.reset(this.cursor.currentChars());

        this.current.next();
      } else {
        this.current.type = 3003;
      }
    }
    else this.current.next();
  }

  /**
   * Restarts the token on the cursor's current line from its first token; executeWhile uses it
   * after moving back to the header.
   */
  private void reloadToken()
  {
    this.current.reset(this.cursor.currentChars());
    this.current.next();
  }

  /**
   * A name with leading * goes to pointers keyed without the *, and a second declaration of that
   * pointer always throws. Other names go to this scope's map only, so a local may shadow an outer
   * name; redefinition in the same map throws unless DpdlSettings.DPDL_ALLOW_VAR_REDEFINITION is
   * set, and may then print a warning before the value is replaced.
   */
  private void declareVariable(String name, Object value) throws ScriptException
  {
    boolean isPointer = false;
    String tKey = name.replace("*", "");
    if (name.startsWith("*"))
      isPointer = true;
    if (isPointer) {
      if (this.pointers.containsKey(tKey))
        throwError("Warning: pointer already defined: " + tKey);
      this.pointers.put(tKey, value);
    }
    else {
      if (this.variables.containsKey(name)) {
        if (!DpdlSettings.DPDL_ALLOW_VAR_REDEFINITION)
          throwError("variable already defined: " + name);
        if (DpdlSettings.DPDL_VAR_REDEFINITION_WARNING) {
          System.out.println("warning: variable already defined, redefinition -> " + name);
        }
      }

      this.variables.put(name, value);
    }
  }

  /**
   * Same redefinition rules as declareVariable, applied to the pointers map with the name as
   * given.
   */
  private void declarePointer(String name, String value) throws ScriptException {
    System.out.println("adding pointer: " + name + " value: " + value.toString());

    if (this.pointers.containsKey(name)) {
      if (!DpdlSettings.DPDL_ALLOW_VAR_REDEFINITION)
        throwError("pointer already defined: " + name);
      if (DpdlSettings.DPDL_VAR_REDEFINITION_WARNING) {
        System.out.println("warning: pointer already defined, redefinition -> " + name);
      }
    }

    this.pointers.put(name, value);
  }

  /**
   * During a call, reads go to the callee through activeChild, and on through its own activeChild
   * for deeper calls. Otherwise the order is this scope, the outer map, then errorLog.getValue,
   * whose failure gives null. A name stored with a null value returns null without falling
   * through.
   */
  public final synchronized Object lookupValue(String name)
  {
    if (this.activeChild != null) {
      return this.activeChild.lookupValue(name);
    }
    Object value = null;
    if (this.variables.containsKey(name)) {
      value = this.variables.get(name);
    }
    else if ((this.outerVariables != null) && (this.outerVariables.containsKey(name))) {
      value = this.outerVariables.get(name);
    }
    else
      try {
        value = this.errorLog.getValue(name, null);
      } catch (Exception ex) {
        value = null;
      }
    return value;
  }

  /**
   * An &name returns the name itself, so &v evaluates to the string &v for setVariable and
   * setPointer to recognise. Otherwise the pointer's stored variable name is read and that
   * variable's value returned; for p bound to v, *p gives v's value.
   */
  public final synchronized Object lookupPointer(String name)
  {
    boolean isAddressOf = false;
    if (name.startsWith("&"))
      isAddressOf = true;
    String tKey = name.replace("*", "").replace("&", "");
    if (this.activeChild != null) {
      return this.activeChild.lookupPointer(name);
    }

    if (isAddressOf) {
      return name;
    }

    // a declared pointer not yet set holds its type's default, which names no variable
    if (this.pointers.containsKey(tKey)) {
      return lookupValue(String.valueOf(this.pointers.get(tKey)));
    }
    return lookupValue((String)this.pointers.get(tKey));
  }

  /**
   * null is rejected; a String starting with & rebinds a pointer instead of being stored; during a
   * call the write goes to the callee. A name in this scope keeps its class, except that a
   * DpdlObject or ObjectReference slot that is empty or holds the same class wraps the new value:
   * with x an empty DpdlObject, x = 5 stores DpdlObject(5), and x = "s" afterwards is a Type
   * Error.
   */
  public final synchronized void setVariable(String name, Object value) throws ScriptException {
    if (value == null)
      throwError("*var " + name + " is null");
    String ptrRef = "null";
    if ((value instanceof String))
      ptrRef = (String)value;
    if (ptrRef.startsWith("&")) {
      setPointer(name, value);
      return;
    }
    if (this.activeChild != null) {
      this.activeChild.setVariable(name, value);
      return;
    }
    // An empty DpdlObject first resets the slot to a new empty one; this also creates the name
    // here when it was absent, and the update below then stores the value.
    if ((value instanceof DpdlObject)) {
      Object obj = ((DpdlObject)value).getObject();
      if (obj == null) {
        this.variables.remove(name);
        this.variables.put(name, new DpdlObject(null));
      }
    }
    if (((value instanceof ObjectReference)) && 
      (((ObjectReference)value).getObject() == null)) {
      this.variables.remove(name);
      this.variables.put(name, new ObjectReference(null));
    }

    Object existing = this.variables.get(name);
    if (existing != null) {
      if (value.getClass() != existing.getClass()) {
        if ((existing instanceof DpdlObject)) {
          if (((DpdlObject)existing).getObject() == null) {
            value = new DpdlObject(value);
          }
          else if (((DpdlObject)existing).getObject().getClass() == value.getClass()) {
            value = new DpdlObject(value);
          } else {
            Class type = ((DpdlObject)existing).getObject().getClass();
            throwError("Type Error: " + value.getClass().getName() + " != " + type.getName());
          }

        }
        else if ((existing instanceof ObjectReference)) {
          if (((ObjectReference)existing).getObject() == null) {
            value = new ObjectReference(value);
          }
          else if (((ObjectReference)existing).getObject().getClass() == value.getClass()) {
            value = new ObjectReference(value);
          } else {
            Class type = ((ObjectReference)existing).getObject().getClass();
            throwError("Type Error: " + value.getClass().getName() + " != " + type.getName());
          }
        }
        else
        {
          throwError("Type Error: " + existing.getClass().getName() + " != DpdlObject");
        }

      }

      this.variables.remove(name);
      this.variables.put(name, value);
    }
    else if (this.outerVariables != null) {
      Object outerExisting = this.outerVariables.get(name);
      if (outerExisting != null) {
        if (value.getClass() != outerExisting.getClass()) {
          throwError("Type Error: " + value.getClass().getName());
        }
        this.outerVariables.remove(name);
        this.outerVariables.put(name, value);
      }
    }
  }

  /**
   * A string value starting with * or & rebinds the pointer to that name without prefixes, so *p =
   * &v makes p name v. Any other value is written through: the variable name stored for the
   * pointer is looked up, and when it has a value setVariable sets it, so *p = 7 then sets v to 7.
   */
  private synchronized void setPointer(String name, Object value)
    throws ScriptException
  {
    boolean isPointerCall = false,
            isStringPointer = false,
            isReference = false,
            isStringReference = false;

    isReference = name.startsWith("*");
    isStringReference = name.startsWith("&");
    String tKey = name.replace("*", "").replace("&", "");
    String refId = null;
    if ((value instanceof String)) {
      String strValue = (String)value;
      isPointerCall = strValue.startsWith("*");
      isStringPointer = strValue.startsWith("&");
    }
    if (value == null)
      throwError("**var " + name + " is null");
    String ptrValue = null;
    if (this.activeChild != null) {
      this.activeChild.setPointer(name, value);
      return;
    }

    if (((value instanceof DpdlObject)) && 
      (((DpdlObject)value).getObject() == null)) {
      this.pointers.remove(tKey);
      this.pointers.put(tKey, new DpdlObject(null));
    }

    if (((value instanceof ObjectReference)) && 
      (((ObjectReference)value).getObject() == null)) {
      this.pointers.remove(tKey);
      this.pointers.put(tKey, new ObjectReference(null));
    }

    Object target = null;
    if ((isPointerCall) || (isStringPointer)) {
      ptrValue = ((String)value).replace("&", "");
      ptrValue = ptrValue.replace("*", "");
      target = this.pointers.get(tKey);
    } else {
      // a declared pointer not yet set holds its type's default, not a variable name
      refId = this.pointers.get(tKey) instanceof String ? (String)this.pointers.get(tKey) : null;
      target = lookupValue(refId);
    }

    // A rebinding needs either an existing entry for the pointer or a * or & prefix on its name;
    // otherwise nothing changes.
    if (target != null) {
      if (ptrValue != null) {
        this.pointers.remove(tKey);
        this.pointers.put(tKey, ptrValue);
      }
      else {
        setVariable(refId, value);
      }
    } else if ((isReference) || (isStringReference)) {
      this.pointers.remove(tKey);
      this.pointers.put(tKey, ptrValue);
    }
  }

  /**
   * True when the name is in this scope or the outer map, as seen by the active callee during a
   * call. Names known only to errorLog count as undefined, which sends executeSimpleAssign to
   * errorLog.setValue.
   */
  private synchronized boolean isDefined(String ident)
  {
    if (this.activeChild != null) {
      return this.activeChild.isDefined(ident);
    }
    boolean defined = false;
    if (this.outerVariables == null) {
      defined = this.variables.containsKey(ident);
    }
    else if ((this.variables.containsKey(ident)) || 
      (this.outerVariables.containsKey(ident))) {
      defined = true;
    }

    return defined;
  }

  /**
   * A name starting with & is looked up among variables. Any other name is looked up among
   * pointers, keyed without its * or & prefix.
   */
  public final synchronized boolean hasReference(String ident) {
    boolean isAddressOf = false;
    if (ident.startsWith("&")) {
      isAddressOf = true;
    }
    String identKey = ident.replace("*", "").replace("&", "");
    // During a call the callee's maps answer.
    if (this.activeChild != null)
      return this.activeChild.hasReference(ident);
    if (isAddressOf) {
      return this.variables.containsKey(identKey);
    }
    if (this.outerVariables == null) {
      return this.pointers.containsKey(identKey);
    }
    return this.pointers.containsKey(identKey);
  }

  /**
   * Opens one DpdlObject layer so arithmetic works on object-typed variables: x holding
   * DpdlObject(5) gives x + 1 = 6.
   */
  private static Object unwrap(Object obj) {
    if ((obj instanceof DpdlObject)) {
      obj = ((DpdlObject)obj).getObject();
    }
    return obj;
  }
}
