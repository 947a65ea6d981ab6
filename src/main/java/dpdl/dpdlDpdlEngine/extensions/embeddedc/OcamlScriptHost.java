package dpdl.dpdlDpdlEngine.extensions.embeddedc;

import dpdl.dpdlDpdlEngine.scripting.DpdlObject;
import dpdl.dpdlDpdlEngine.scripting.ScriptException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;

import unnamed.ScriptHelper;

/** The OcamlScriptHost class is the interface with the underline OCaml scripting engine, 
* required by the OCaml embedding runtime.
* @see DpdlInterpreter
*/

public final class OcamlScriptHost
{
     private ScriptEngineManager manager = new ScriptEngineManager();
     private ScriptEngine engine = null;
     private ScriptHelper helper = new ScriptHelper();

 /** Constructor. it setups the scripting extension, registering the OCaml engine, if
 * is available in the classpath.
 */

     public OcamlScriptHost()
     {
         printSpecification(); 
         discoverEngines();
     }


 /** This method is used to check for engines in the running classpath.
 */

     private void discoverEngines()
     {
        try
        {
             // Engines are found through ServiceLoader on ScriptEngineFactory, so any engine on
             // the classpath gets registered, OCaml or not.
             Class service = Class.forName("javax.script.ScriptEngineFactory");
             ServiceLoader serviceLoader = ServiceLoader.load(service);
             Iterator engines = serviceLoader.iterator();

             while (engines.hasNext())
             {
                 ScriptEngineFactory factory = (ScriptEngineFactory)engines.next();
                 List engineNames = factory.getNames();

                 String engineName = "null";

                 // The loop below overwrites this, so the OCaml check uses the factory's last
                 // registered name.
                 if (engineNames.size() > 0) engineName = (String)engineNames.get(0);

                 for (int i = 0; i < engineNames.size(); i++)
                 {
                     engineName = (String)engineNames.get(i);
                     System.out.println("registering: " + engineName);
                     manager.registerEngineName(engineName, factory);
                 }

                 // Only the first factory whose last name is "ocaml" or "OCaml" is loaded; later
                 // matches are skipped once engine is set.
                 if ((engineName.equals("ocaml") || engineName.equals("OCaml")) && (engine == null))
                 {
                     System.out.println("loading execution engine: " + engineName);
                     try
                     {
                         engine = manager.getEngineByName(engineName);
                         System.out.println("done");
                     }
                     catch (Exception e)
                     {
                         System.out.println("Error in loading execution engine: " + e.getMessage());
                     }
                 }

                 if (engine != null)
                 {
                     // Prints the constant key name ScriptEngine.ENGINE_VERSION, not the version
                     // value of the engine.
                     System.out.println("version: " + ScriptEngine.ENGINE_VERSION);
                 }
                 else
                 {
                     System.out.println("Engine is null");
                 }

             }
        }
        catch (Exception e)
        {
             System.out.println("OCaml script-engine Not found: " + e.getMessage());
        }
     }

 /** This method is used to print out the scripting interface specifications, if present.
 */

     private void printSpecification()
     {
        System.out.println("OCaml specification ->"); 
        java.util.Iterator iter = manager.getEngineFactories().iterator();
        while (iter.hasNext())
        {
            ScriptEngineFactory factory = (ScriptEngineFactory)iter.next();
            // Only the factory reporting the engine name "OCaml-Java" is printed; others are
            // silently skipped.
            if (factory.getEngineName().equals("OCaml-Java"))
            {
                System.out.println("");
                System.out.println("   engine: " + factory.getEngineName());
                System.out.println("   language: " + factory.getLanguageName());
                System.out.println("   lang. version: " + factory.getLanguageVersion());
                System.out.println("   version: " + factory.getEngineVersion());

                List engineNames = factory.getNames();
                for (int i = 0; i < engineNames.size(); i++)
                {
                    String engineName = (String)engineNames.get(i);
                    System.out.printf("   reg. name: " + engineName + "\n");
                }
            }
        }
        System.out.println("");
     }


 /** This method is used to eval the code, using the filled bindings and eventually
 *  precompiling its content.
 *  @param code the code to be executed as a string buffer
 *  @param bindings the setup variable bindings
 *  @param precompile setting of this flag to initiate the precompilation
 */

     public final synchronized int evaluate(String code, Hashtable bindings, boolean precompile)
     {
        try
        {
           ArrayList args = new ArrayList();

           // The context is created reflectively, so the OCaml runtime is needed only at run time;
           // if it is missing, a ScriptException is thrown and caught below.
           ScriptContext context = (ScriptContext)instantiate("org.ocamljava.runtime.support.scripting.OCamlContext", args);

           if (context != null)
           {
               Enumeration enumer = bindings.keys();
               while (enumer.hasMoreElements())
               {
                   String key = (String)enumer.nextElement();
                   // Every binding value is cast to String; any other value type throws and makes
                   // evaluate return -1.
                   String value = (String)bindings.get(key);

                   context.getBindings(ScriptContext.ENGINE_SCOPE).put(key, value);
               }

               if (precompile)
               {
                   System.out.println("compiling code..");
                   // Requires the engine to implement Compilable; a null engine or another type
                   // throws and gives -1.
                   CompiledScript compiled = ((Compilable)engine).compile(code);
                   compiled.eval(context);
                   System.out.println("done");
               }
               else
               {
                   engine.eval(code, context);
               }

            }
            else { return -1; }

        }
        catch (Exception e)
        {
            System.out.println("Error: Unable to execute OCamlContext -> " + e.getMessage());
            return -1;
        }

        System.out.println("DONE");
        // 1 means success, -1 means any failure, including a missing context.
        return 1;
     }


 /** This method is used to instantiate objects of a specified class name.
 *  @param className the class name
 *  @param args the class arguments
 */

     private static Object instantiate(String className, ArrayList args) throws ScriptException
     {
        Class clazz;
        Object[] actualArgs;

        try
        {
            if ((clazz = loadClass(className)) == null) return null;

            // The converted arguments are not passed on; the class is always built with its
            // no-argument constructor.
            actualArgs = new Object[args.size()];
            for (int i = 0; i < actualArgs.length; i++)
            {
                Object elem = args.get(i);
                if (elem instanceof DpdlObject)
                {
                    DpdlObject obj = (DpdlObject)elem;
                    actualArgs[i] = obj.getObject();
                }
                else {actualArgs[i] = elem;}
            }

            clazz.getDeclaredConstructors();
            return clazz.newInstance();
        }
        catch (Exception e)
        { 
            System.out.println("Error: " + e.getMessage());
            throw new ScriptException("Error loading DpdlObject " + e.getMessage());
        }
     }

 /** This method loads a class, given its name.
 *  @param className the class name
 */

     private static Class loadClass(String className) throws ScriptException
     {
        // Uses the thread context class loader, so classes visible only to that loader can be
        // found; failure throws, not null.
        try { return Thread.currentThread().getContextClassLoader().loadClass(className); }
        catch (Exception e)
        {
            throw new ScriptException("Error getting class " + className + " " + e.getMessage());
        }
     }

}
