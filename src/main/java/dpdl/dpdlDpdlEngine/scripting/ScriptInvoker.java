/*
 * Resolves dotted script declarations of the form variable.member against the interpreter given to
 * setContext, reading and writing struct variables, enum symbols, interpreter variables or
 * reflective Java fields, and invoking methods on wrapped objects. Declarations without a dot are
 * treated as commands instead: one creates an instance of a class resolved through ClassRefLookup,
 * one loads a class into a DpdlObject, one builds an object that may come from a nested class, and
 * the literal null yields a typed null wrapper. The command names are built from byte arrays in
 * the constructor and matched with equals. invoke lets every throwable escape unchecked through
 * sneakyThrow.
 */
package dpdl.dpdlDpdlEngine.scripting;

import dpdl.dpdlDpdlEngine.DpdlInterpreter;
import dpdl.dpdlDpdlEngine.DpdlSettings;
import dpdl.dpdlLibs.ClassRefLookup;
import java.util.ArrayList;

public final class ScriptInvoker extends DpdlReflector implements ContextHandler {
   /**
    * Printed when a library name cannot be used; it is turned into a String with the platform
    * default charset each time it is printed.
    */
   private final byte[] noticeBytes;
   /**
    * Byte form of the instance-creation command name; the String field below is built from it once
    * in the constructor and compared in invoke.
    */
   private final byte[] newInstanceCommandBytes;
   private final String newInstanceCommand;
   /**
    * Byte form of the class-loading command name, paired with the String that invoke compares
    * against.
    */
   private final byte[] classCommandBytes;
   private final String classCommand;
   /**
    * Byte form of the object-creation command name, paired with the String that invoke compares
    * against.
    */
   private final byte[] createObjectCommandBytes;
   private final String createObjectCommand;
   private final byte[] reservedBytes;
   private final byte[] reservedMessageBytes;
   /**
    * Stays null until setContext is called. Every dotted lookup dereferences it, so setContext must
    * run before getValue, setValue or invoke.
    */
   private ScriptInterpreter scope = null;
   /**
    * Maps script names to class names; a null result from lookupClassRef means the name cannot be
    * resolved.
    */
   private ClassRefLookup libraryLocator = null;
   private ErrorLog errorLog = null;

   /**
    * Passes the error log to DpdlReflector and builds the command strings and the class lookup
    * helper; setContext must still be called before any lookup.
    */
   public ScriptInvoker(ErrorLog errorLog) {
      super(errorLog);
      this.noticeBytes = new byte[]{
              (byte) 78,
              (byte) 79,
              (byte) 84,
              (byte) 32,
              (byte) 118,
              (byte) 97,
              (byte) 108,
              (byte) 105,
              (byte) 100,
              (byte) 32,
              (byte) 82,
              (byte) 101,
              (byte) 103,
              (byte) 105,
              (byte) 115,
              (byte) 116,
              (byte) 114,
              (byte) 97,
              (byte) 116,
              (byte) 105,
              (byte) 111,
              (byte) 110,
              (byte) 32,
              (byte) 75,
              (byte) 101,
              (byte) 121,
              (byte) 46,
              (byte) 32,
              (byte) 67,
              (byte) 111,
              (byte) 110,
              (byte) 116,
              (byte) 97,
              (byte) 99,
              (byte) 116,
              (byte) 32,
              (byte) 105,
              (byte) 110,
              (byte) 102,
              (byte) 111,
              (byte) 64,
              (byte) 115,
              (byte) 101,
              (byte) 101,
              (byte) 115,
              (byte) 111,
              (byte) 108,
              (byte) 117,
              (byte) 116,
              (byte) 105,
              (byte) 111,
              (byte) 110,
              (byte) 115,
              (byte) 46,
              (byte) 105,
              (byte) 116,
              (byte) 32,
              (byte) 102,
              (byte) 111,
              (byte) 114,
              (byte) 32,
              (byte) 97,
              (byte) 99,
              (byte) 116,
              (byte) 105,
              (byte) 118,
              (byte) 97,
              (byte) 116,
              (byte) 105,
              (byte) 111,
              (byte) 110
      };
      // Each command String is built from its byte array with the platform default charset, once
      // per instance.
      this.newInstanceCommandBytes = new byte[]{(byte) 108, (byte) 111, (byte) 97, (byte) 100, (byte) 79, (byte) 98, (byte) 106};
      this.newInstanceCommand = new String(this.newInstanceCommandBytes);
      this.classCommandBytes = new byte[]{(byte) 103, (byte) 101, (byte) 116, (byte) 67, (byte) 108, (byte) 97, (byte) 115, (byte) 115};
      this.classCommand = new String(this.classCommandBytes);
      this.createObjectCommandBytes = new byte[]{(byte) 79, (byte) 98, (byte) 106};
      this.createObjectCommand = new String(this.createObjectCommandBytes);
      this.reservedBytes = new byte[]{
              (byte) 69,
              (byte) 114,
              (byte) 114,
              (byte) 111,
              (byte) 114,
              (byte) 58,
              (byte) 32,
              (byte) 109,
              (byte) 101,
              (byte) 116,
              (byte) 104,
              (byte) 111,
              (byte) 100,
              (byte) 32,
              (byte) 105,
              (byte) 110,
              (byte) 118,
              (byte) 111,
              (byte) 107,
              (byte) 97,
              (byte) 116,
              (byte) 105,
              (byte) 111,
              (byte) 110,
              (byte) 32
      };
      this.reservedMessageBytes = new byte[]{
              (byte) 99,
              (byte) 97,
              (byte) 110,
              (byte) 110,
              (byte) 111,
              (byte) 116,
              (byte) 32,
              (byte) 97,
              (byte) 99,
              (byte) 99,
              (byte) 101,
              (byte) 115,
              (byte) 115,
              (byte) 32,
              (byte) 99,
              (byte) 108,
              (byte) 97,
              (byte) 115,
              (byte) 115,
              (byte) 32,
              (byte) 115,
              (byte) 117,
              (byte) 110,
              (byte) 46,
              (byte) 110,
              (byte) 101,
              (byte) 116,
              (byte) 46,
              (byte) 119,
              (byte) 119,
              (byte) 119,
              (byte) 46,
              (byte) 112,
              (byte) 114,
              (byte) 111,
              (byte) 116,
              (byte) 111,
              (byte) 99,
              (byte) 111,
              (byte) 108,
              (byte) 46,
              (byte) 104,
              (byte) 116,
              (byte) 116,
              (byte) 112,
              (byte) 46,
              (byte) 72,
              (byte) 116,
              (byte) 116,
              (byte) 112,
              (byte) 85,
              (byte) 82,
              (byte) 76,
              (byte) 67,
              (byte) 111,
              (byte) 110,
              (byte) 110,
              (byte) 101,
              (byte) 99,
              (byte) 116,
              (byte) 105,
              (byte) 111,
              (byte) 110
      };
      // Created here so the command branches in invoke can resolve script names to class names.
      this.libraryLocator = new ClassRefLookup();
   }

   /**
    * Replaces the interpreter used for all later lookups; no other per-script state is kept.
    */
   @Override
   public final void setContext(ScriptInterpreter scope) {
      this.scope = scope;
   }

   @Override
   public final Object getValue(String declaration) throws ScriptException {
      int i = 0;
      // indexOf greater than zero rejects both an undotted name (-1) and a leading dot (0), so .x
      // throws DeclarationAccessException.
      if ((i = declaration.indexOf('.')) > 0) {
         String var = declaration.substring(0, i);
         String fld = declaration.substring(i + 1);
         Object wrapper = null;
         // The variable must hold a DpdlObject wrapper; anything else, including a name that looks
         // up to null, throws.
         if ((wrapper = this.scope.lookupValue(var)) == null || !(wrapper instanceof DpdlObject)) {
            throw new ScriptException("Not a DpdlObject or null " + var + " == null");
         }

         Object inner = ((DpdlObject) wrapper).getObject();
         // A wrapper around null is logged under the member name, not the variable name, before
         // the exception is thrown.
         if (inner == null) {
            String key = "" + fld;
            ErrorLog.logError(key, new Exception("variable " + var + " == null"));
            throw new ScriptException("variable " + var + " == null");
         }

         // Wrapped values are checked in this order: struct, enum, interpreter reference, then
         // plain Java object. The struct and enum maps return null for a missing key instead of
         // throwing.
         if (inner instanceof ScriptStruct) {
            return ((ScriptStruct) inner).variables.get(fld);
         }

         if (inner instanceof EnumValue) {
            return ((EnumValue) inner).symbolTable.get(fld);
         }

         if (inner instanceof ObjectReference) {
            // The ObjectReference is cast to DpdlInterpreter and its variable is read directly; a
            // holder of another type fails with ClassCastException.
            return ((DpdlInterpreter) ((ObjectReference) inner).getObject()).getVariable(fld);
         }

         // Any other object falls back to reflective field access from DpdlReflector.
         return this.getField(inner, fld);
      } else {
         throw new DeclarationAccessException();
      }
   }

   @Override
   public final void setValue(String declaration, Object arg) throws ScriptException {
      int i = 0;
      if ((i = declaration.indexOf('.')) > 0) {
         String var = declaration.substring(0, i);
         String fld = declaration.substring(i + 1);
         Object wrapper = null;
         // Unlike getValue, a missing or non-wrapper variable throws DeclarationAccessException
         // rather than a plain ScriptException.
         if ((wrapper = this.scope.lookupValue(var)) == null || !(wrapper instanceof DpdlObject)) {
            throw new DeclarationAccessException();
         }

         Object inner = ((DpdlObject) wrapper).getObject();
         if (inner != null) {
            // Struct assignment adds a new key when the member is absent; no declaration check is
            // made first.
            if (inner instanceof ScriptStruct) {
               ((ScriptStruct) inner).variables.put(fld, arg);
               return;
            } else if (inner instanceof ObjectReference) {
               ((DpdlInterpreter) ((ObjectReference) inner).getObject()).setVariable(fld, arg);
               return;
            } else {
               this.setField(inner, fld, arg);
               return;
            }
         } else {
            String key = "" + fld;
            ErrorLog.logError(key, new Exception("variable " + var + " == null"));
            throw new ScriptException("variable " + var + " == null");
         }
      } else {
         throw new DeclarationAccessException();
      }
   }

   @Override
   public final Object getElement(String var, Object value) {
      return new String(ErrorLog.FAILURE_RESULT);
   }

   @Override
   public final void insertElement(String name, Object value, Object extra) {
   }

   @Override
   public final Object invoke(String declaration, ArrayList arg) {
      // Every exception, checked or not, leaves through sneakyThrow at the end, so callers receive
      // the original throwable even though the signature declares none.
      try {
         int i = 0;
         if ((i = declaration.indexOf('.')) > 0) {
            String var = declaration.substring(0, i);
            String method = declaration.substring(i + 1);
            Object obj = null;
            // Names starting with * or & are pointers: hasReference checks them and lookupPointer
            // fetches them. Other names go through lookupValue, where any failure becomes
            // DeclarationAccessException.
            if (!var.startsWith("*") && !var.startsWith("&")) {
               try {
                  obj = this.scope.lookupValue(var);
               } catch (Exception e) {
                  throw new DeclarationAccessException();
               }
            } else {
               if (!this.scope.hasReference(var)) {
                  throw new DeclarationAccessException();
               }

               obj = this.scope.lookupPointer(var);
            }

            // A wrapper around an ObjectReference is rejected before dispatch, so interpreter
            // references are not callable through this path.
            if (obj instanceof DpdlObject && ((DpdlObject) obj).getObject() instanceof ObjectReference) {
               throw new DeclarationAccessException();
            } else if (!(obj instanceof DpdlObject)) {
               throw new DeclarationAccessException();
            } else if (obj != null && obj instanceof DpdlObject) {
               DpdlObject dpdlObj = (DpdlObject) obj;
               Object target;
               if ((target = ((DpdlObject) obj).getObject()) == null) {
                  throw new ScriptException("variable " + var + " == null");
               } else {
                  // Dispatch follows the wrapper's type tag: TYPE_OBJ calls the Java method
                  // reflectively, TYPE_STRUCT asks the interpreter to run a script struct method,
                  // and any other tag throws.
                  if (dpdlObj.type == DpdlObject.TYPE_OBJ) {
                     try {
                        // A failure here is printed, logged under call->method, and returned as a
                        // wrapped null String object instead of propagating.
                        return this.invokeMethod(target, method, arg.toArray());
                     } catch (Exception e) {
                        System.out.println("Error: " + e.getMessage());
                        String key = "call->" + method;
                        ErrorLog.logError(key, new ScriptException("Error in method invocation: " + method));
                        return new DpdlObject(null, String.class);
                     }
                  } else if (dpdlObj.type == DpdlObject.TYPE_STRUCT) {
                     try {
                        // The struct's identifier and the variable name go to the interpreter; a
                        // failure prints the method name and returns null, unlike the TYPE_OBJ
                        // case.
                        return this.scope.callStructMethod(dpdlObj.identifier, var, method, arg);
                     } catch (Exception e) {
                        System.out.println("Error in func call: " + method);
                        return null;
                     }
                  } else {
                     throw new DeclarationAccessException();
                  }
               }
            } else {
               throw new DeclarationAccessException();
            }
         } else {
            Class c;
            String libName;
            ArrayList rest;

            // The labeled block lets the class-loading command break out to the shared code after
            // it, while the other commands return or throw from inside.
            commands:
            {
               // Instance-creation command: the first argument is the library name and the rest
               // are constructor arguments. A name containing the configured library path is
               // refused with the notice, and an unresolvable name prints the notice; both return
               // the failure marker.
               if (declaration.equals(this.newInstanceCommand)) {
                  (rest = (ArrayList) arg.clone()).remove(0);
                  if ((libName = arg.get(0).toString()).contains(DpdlSettings.DPDL_LIBRARY_PATH)) {
                     System.out.println(new String(this.noticeBytes));
                     return new String(ErrorLog.FAILURE_RESULT);
                  }

                  libName = this.libraryLocator.lookupClassRef(libName);
                  if (libName == null) {
                     System.out.println(new String(this.noticeBytes));
                  }

                  if (libName != null) {
                     return this.newInstance(libName, rest);
                  }

                  return new String(ErrorLog.FAILURE_RESULT);
               }

               // The class-loading command skips the remaining checks and uses the lookup after
               // the block.
               if (declaration.equals(this.classCommand)) {
                  break commands;
               }

               // Object-creation command: a spec such as base.Inner resolves base through the
               // lookup and then appends $Inner, the JVM binary name of a nested class.
               if (declaration.equals(this.createObjectCommand)) {
                  String spec = (String) arg.get(0);
                  int idx = spec.indexOf('.');
                  String baseName = spec;
                  String innerName = null;
                  // Only the first dot splits, so a.b.c gives base a and inner name b.c.
                  if (idx > 0) {
                     baseName = spec.substring(0, idx);
                     innerName = spec.substring(idx + 1);
                  }

                  String className;
                  // A resolved base class is loaded first, so a missing class is reported as
                  // unable to load rather than as a creation error.
                  if ((className = this.libraryLocator.lookupClassRef(baseName)) != null) {
                     try {
                        Class.forName(className);
                     } catch (Exception e) {
                        throw new ScriptException("unable to load obj: " + className);
                     }
                  }

                  // a dotted name refers to a nested class
                  if (innerName != null) {
                     className = className + "$" + innerName;
                  }

                  // The constructor arguments are every element after the spec; any failure in
                  // loading or construction is logged and rethrown as a ScriptException naming the
                  // whole declaration.
                  if (className != null) {
                     try {
                        Class.forName(className);
                        (rest = (ArrayList) arg.clone()).remove(0);
                        return this.newInstance(className, rest);
                     } catch (Exception e) {
                        ScriptException se = new ScriptException("Error in creating obj: " + declaration);
                        String key = "Error in creating obj: " + className;
                        ErrorLog.logError(key, se);
                        throw se;
                     }
                  }

                  // Reached only when the base name did not resolve and there is no inner name.
                  ScriptException se = new ScriptException("cannot resolve obj: " + declaration);
                  String key = "cannot resolve obj: " + className;
                  ErrorLog.logError(key, se);
                  throw se;
               }

               // Any other undotted declaration except the literal null is rejected.
               if (!declaration.equals("null")) {
                  throw new DeclarationAccessException();
               }

               // Returns a wrapper with no object but with its class loaded from the first
               // argument, so a null value keeps its type.
               return new DpdlObject(null, this.loadClass((String) arg.get(0)));
            }

            // When the lookup fails and ErrorLog.isRestricted() is false, the raw argument is used
            // as a class name. When restricted, libName stays null, so the notice is printed and
            // the failure marker is returned.
            libName = (String) arg.get(0);
            if ((libName = this.libraryLocator.lookupClassRef(libName)) == null) {
               if (!ErrorLog.isRestricted()) {
                  libName = arg.get(0).toString();
               }
            }

            if (libName != null) {
               c = this.loadClass(libName);
               // Wraps the loaded class itself, not an instance of it.
               return new DpdlObject(c);
            } else {
               System.out.println(new String(this.noticeBytes));
               return new String(ErrorLog.FAILURE_RESULT);
            }
         }
      } catch (Throwable t) {
         // sneakyThrow always throws, so this throw statement only satisfies the compiler.
         throw sneakyThrow(t);
      }
   }

   // Rethrows checked exceptions without declaring them.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased at runtime, so any Throwable passes through without a throws
      // clause at the call site.
      throw (T) thrown;
   }
}
