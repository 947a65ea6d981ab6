/*
 * Holds one script struct instance: its class name, source line range, an item list and a map of
 * member variables that ScriptInvoker reads and writes by name. The static setField,
 * setIndexedField, getField and getIndexedField methods keep per-class values in a shared registry
 * of FunctionScope objects keyed by class name, and a scope is created on the first write for that
 * name. toString prints the class-level scope, when it is non-empty, before the instance
 * variables.
 */
package dpdl.dpdlDpdlEngine.scripting;

import dpdl.dpdlLibs.json.TypeRef;
import java.util.ArrayList;
import java.util.HashMap;

public class ScriptStruct implements TypeRef {
   private String className = "null";
   int startLine;
   int endLine;
   private ArrayList items;
   HashMap variables;
   private HashMap attributes;
   /**
    * Shared by all instances and not synchronized. Concurrent setField or setIndexedField calls
    * for the same class name can overwrite each other's scope.
    */
   private static HashMap registry = new HashMap();

   public ScriptStruct() {
      this.startLine = 0;
      this.endLine = 0;
      this.items = new ArrayList(4);
      this.variables = new HashMap();
      this.attributes = new HashMap();
   }

   public ScriptStruct(String classname) {
      this.className = classname;
      this.startLine = 0;
      this.endLine = 0;
      this.items = new ArrayList(4);
      this.variables = new HashMap();
      this.attributes = new HashMap();
   }

   /**
    * Copy constructor: the list and maps are new containers, but their elements are shared with
    * the source, so mutable values stay aliased.
    */
   public ScriptStruct(ScriptStruct ins) {
      this.className = ins.className;
      this.startLine = ins.startLine;
      this.endLine = ins.endLine;
      this.items = new ArrayList(ins.items);
      this.variables = new HashMap(ins.variables);
      this.attributes = new HashMap(ins.attributes);
   }

   public final String getClassName() {
      return this.className;
   }

   public static void setField(String className, String field, Object arg) throws DeclarationAccessException {
      FunctionHandler fcs = null;
      // The registry entry is cast to FunctionScope; a class name not yet present gets a new
      // scope, which the put below registers.
      if ((fcs = (FunctionScope) registry.get(className)) == null) {
         fcs = new FunctionScope();
      }

      fcs.setValue(field, arg);
      registry.put(className, fcs);
   }

   public static void setIndexedField(String className, String field, Object method, Object arg) throws DeclarationAccessException {
      FunctionHandler fcs = null;
      if ((fcs = (FunctionScope) registry.get(className)) == null) {
         fcs = new FunctionScope();
      }

      fcs.insertElement(field, method, arg);
      registry.put(className, fcs);
   }

   public static Object getField(String className, String field) throws DeclarationAccessException {
      FunctionHandler fcs = null;
      // Reads return null for an unknown class name and do not create a scope.
      return (fcs = (FunctionScope) registry.get(className)) == null ? null : fcs.getValue(field);
   }

   public static Object getIndexedField(String className, String methodName, Object args) throws DeclarationAccessException {
      FunctionHandler fcs = null;
      return (fcs = (FunctionScope) registry.get(className)) == null ? null : fcs.getElement(methodName, args);
   }

   @Override
   public String toString() {
      String out = "";
      FunctionScope fcs = null;
      if ((fcs = (FunctionScope) registry.get(this.className)) != null && fcs.entries.size() > 0) {
         out = out + fcs.entries.toString() + ", ";
      }

      out = out + this.variables;
      return out;
   }

   public final HashMap getVariables() {
      return this.variables;
   }

   /**
    * Stores the given map itself, so later changes by the caller show through getVariables and
    * through ScriptInvoker.
    */
   public final void setVariables(HashMap vars) {
      this.variables = vars;
   }

   @Override
   public final Class getType() {
      return HashMap.class;
   }
}
