/*
 * Bridges script values to Java reflection. invokeMethod looks up a method with MethodFinder,
 * unwraps DpdlObject arguments, invokes the method and wraps the result. newInstance loads a class
 * through the context class loader and uses the first declared constructor that accepts the
 * arguments. setField and getField try a public field first and otherwise call a set or get
 * accessor through invokeMethod. Failures are logged to errorSink and become ScriptExceptions, and
 * invocation failures also pass through ExceptionRouter.
 */
package dpdl.dpdlDpdlEngine.scripting;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import unnamed.MethodFinder;

public class DpdlReflector {

    /**
     * Package-private, like the next two arrays, so ExceptionRouter can read them through its
     * owner reference; they are decoded with the platform default charset each time they are used.
     */
    final byte[] noKeyMessageBytes = {78, 79, 84, 32, 118, 97, 108, 105, 100, 32, 82, 101, 103, 105, 115, 116, 114, 97, 116, 105,
        111, 110, 32, 75, 101, 121, 46, 32, 67, 111, 110, 116, 97, 99, 116, 32, 105, 110, 102, 111, 64, 118, 101,
        110, 100, 111, 114, 46, 101, 120, 97, 109, 112, 108, 101, 32, 102, 111, 114, 32, 97, 99, 116, 105,
        118, 97, 116, 105, 111, 110};
    final byte[] invokeErrorPrefixBytes = {69, 114, 114, 111, 114, 58, 32, 109, 101, 116, 104, 111, 100, 32, 105, 110, 118, 111, 107, 97,
        116, 105, 111, 110, 32};
    final byte[] accessDeniedMarkerBytes = {99, 97, 110, 110, 111, 116, 32, 97, 99, 99, 101, 115, 115, 32, 99, 108, 97, 115, 115, 32,
        115, 117, 110, 46, 110, 101, 116, 46, 119, 119, 119, 46, 112, 114, 111, 116, 111, 99, 111, 108, 46, 104, 116, 116,
        112, 46, 72, 116, 116, 112, 85, 82, 76, 67, 111, 110, 110, 101, 99, 116, 105, 111, 110};

    /**
     * Private message prefixes, decoded once at construction and placed at the front of the
     * ScriptException texts thrown below.
     */
    private final byte[] invokeErrorBytes = {69, 114, 114, 111, 114, 32, 109, 101, 116, 104, 111, 100, 32, 105, 110, 118, 111, 99, 97,
        116, 105, 111, 110, 32};
    private final String invokeErrorPrefix = new String(invokeErrorBytes);
    private final byte[] loadErrorBytes = {69, 114, 114, 111, 114, 32, 108, 111, 97, 100, 105, 110, 103, 32, 68, 112, 100, 108, 79,
        98, 106, 101, 99, 116, 32};
    private final String loadErrorPrefix = new String(loadErrorBytes);
    private final byte[] objAccessErrorBytes = {85, 110, 97, 98, 108, 101, 32, 116, 111, 32, 103, 101, 116, 32, 111, 98, 106, 32};
    private final String objAccessErrorPrefix = new String(objAccessErrorBytes);
    private final byte[] methodErrorBytes = {85, 110, 97, 98, 108, 101, 32, 116, 111, 32, 99, 97, 108, 108, 32, 109, 101, 116, 104,
        111, 100, 32};
    private final String methodErrorPrefix = new String(methodErrorBytes);

    /**
     * Package-private so that ExceptionRouter logs to the same sink.
     */
    ErrorLog errorSink = null;
    private MethodFinder methodFinder = new MethodFinder();
    /**
     * A single shared wrapper returned after a routed invocation failure; every such return hands
     * back this same instance.
     */
    private DpdlObject nullResult = new DpdlObject(null);
    private ExceptionRouter exceptionRouter = new ExceptionRouter(this);

    public DpdlReflector(ErrorLog errorSink) {
        this.errorSink = errorSink;
    }

    protected final Object invokeMethod(Object target, String name, Object[] args) throws ScriptException {
        Method method;
        try {
            // A Class target is searched directly and passed as the receiver, which fits static
            // methods; a null target fails here and becomes a ScriptException.
            Class targetClass = target instanceof Class ? (Class) target : target.getClass();

            method = this.methodFinder.findMethod(targetClass, name, args);
        } catch (Exception e) {
            String key = invokeErrorPrefix + name + "-> " + e.getMessage();

            throw new ScriptException(key);
        }

        if (method != null) {
            try {
                // DpdlObject arguments are unwrapped into their Java values in a new array, so the
                // args array used for the lookup above stays unchanged.
                Object[] javaArgs = new Object[args.length];
                for (int i = args.length - 1; i >= 0; i--) {
                    Object arg = args[i];
                    if (arg instanceof DpdlObject) {
                        arg = ((DpdlObject) arg).getObject();
                    }
                    javaArgs[i] = arg;
                }

                Object retval = null;
                if (method.isVarArgs()) {
                }

                // A failure of the invoked method itself, or rejected arguments, is handled below;
                // only an inaccessible method still yields a null result.
                try {
                    retval = method.invoke(target, javaArgs);
                } catch (InvocationTargetException e) {
                    // Unwrapping the cause lets the router see the invoked method's own message; a
                    // cause that is an Error keeps the wrapper.
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                } catch (IllegalAccessException e) {
                }

                // The result is wrapped with the method's declared return type, not its runtime
                // class.
                return wrapValue(retval, method.getReturnType());

            } catch (Exception e) {
                String key = target + "$" + name;
                // The failure is logged here under target$name and again by the router under the
                // bare name; the router then throws or exits.
                this.errorSink.log(key, e);
                this.exceptionRouter.handleError(name, e);

                return this.nullResult;
            }
        } else {
            // Thrown outside the try block, so a missing method is neither logged nor routed.
            throw new MethodNotFoundException(this, methodErrorPrefix + name + " ");
        }
    }

    /**
     * Builds an instance of the named class from script arguments, unwrapping DpdlObject values.
     * It returns null when no declared constructor accepts them. Any load or construction failure
     * is logged and reported as a ScriptException.
     */
    protected final Object newInstance(String className, ArrayList argList) throws ScriptException {
        try {
            Class targetClass = loadClass(className);

            if (targetClass == null) {
                return null;
            }
            Object[] args = new Object[argList.size()];
            for (int i = 0; i < args.length; i++) {
                Object arg = argList.get(i);
                if (arg instanceof DpdlObject) {
                    args[i] = ((DpdlObject) arg).getObject();
                } else {
                    args[i] = arg;
                }
            }

            Constructor[] constructors = targetClass.getDeclaredConstructors();

            boolean constructorIncompatible;
            int i = 0;

            // pick the first declared constructor whose parameters accept the given arguments
            for (i = 0; i < constructors.length; i++) {
                constructorIncompatible = false;
                Class[] paramTypes = constructors[i].getParameterTypes();
                if (paramTypes.length != args.length) {
                    constructorIncompatible = true;
                } else {
                    for (int j = 0; j < paramTypes.length; j++) {
                        // A parameter accepts an instance of its type, an Integer for int, a
                        // Double or Long for double, or a Boolean for boolean, and a null argument
                        // matches nothing. For example, with constructors (String) and (int) and
                        // the argument 5, the first fails and the second matches.
                        // getDeclaredConstructors gives no particular order and includes
                        // non-public constructors.
                        if (!paramTypes[j].isInstance(args[j]) && (!paramTypes[j].equals(Integer.TYPE) || !(args[j] instanceof Integer))
                                && (!paramTypes[j].equals(Double.TYPE) || !(args[j] instanceof Double)) && (!paramTypes[j].equals(Double.TYPE) || !(args[j] instanceof Long))
                                && (!paramTypes[j].equals(Boolean.TYPE) || !(args[j] instanceof Boolean)) && (!paramTypes[j].equals(DpdlObject.class) || !(args[j] instanceof DpdlObject)) && (!paramTypes[j].equals(Object.class) || !(args[j] instanceof Object))) {
                            constructorIncompatible = true;
                            break;
                        }
                    }
                }
                if (!constructorIncompatible) {
                    break;
                }
            }
            // i equals constructors.length only when the loop found no matching constructor.
            if (i < constructors.length) {
                return wrapValue(constructors[i].newInstance(args), targetClass);
            } else {
                return null;
            }

        } catch (Exception e) {
            String key = "" + className;
            this.errorSink.log(key, e);

            throw new ScriptException(loadErrorPrefix + e.getMessage());
        }
    }

    protected final Class loadClass(String className) throws ScriptException {
        try {
            // Uses the current thread's context class loader, so which classes resolve depends on
            // the calling thread.
            return Thread.currentThread().getContextClassLoader().loadClass(className);
        } catch (Exception e) {
            String key = "" + className;
            this.errorSink.log(key, e);

            throw new ScriptException(objAccessErrorPrefix + className + " " + e.getMessage());
        }
    }

    protected final void setField(Object target, String name, Object value) throws ScriptException {
        boolean fieldAccessed = false;
        // Captures the value before it is unwrapped, so the setter fallback passes the original
        // value on to invokeMethod, which unwraps it itself.
        Object[] setVal = new Object[]{value};
        try {
            if (value instanceof DpdlObject) {
                value = ((DpdlObject) value).getObject();
            }

            Class targetClass = target instanceof Class ? (Class) target : target.getClass();
            Field f = null;
            try {
                // getField finds only public fields, including inherited ones; a field that exists
                // but is not public goes to the setter instead.
                f = targetClass.getField(name);
            } catch (NoSuchFieldException e) {
                f = null;
            }

            if (f != null) {
                try {
                    // With a Class target only a static field can be set; an instance field then
                    // fails and becomes a ScriptException.
                    f.set(target, value);
                    fieldAccessed = true;
                } catch (Exception e) {
                    throw new ScriptException("Error in accessing " + name + " " + e.getMessage());
                }
            } else {
                fieldAccessed = false;
            }
        } catch (MethodNotFoundException err) {
        }

        // no public field: fall back to the setter
        if (!fieldAccessed) {
            // The name is appended unchanged, so a name of Value calls setValue.
            invokeMethod(target, "set" + name, setVal);
        }
    }

    protected final Object getField(Object target, String name) throws ScriptException {
        try {
            Class targetClass = target instanceof Class ? (Class) target : target.getClass();
            Field f = null;
            try {
                f = targetClass.getField(name);
            } catch (NoSuchFieldException e) {
                f = null;
            }
            if (f != null) {
                try {
                    return wrapValue(f.get(target), f.getType());
                } catch (Exception e) {
                    throw new ScriptException("Error in accessing " + name + " " + e.getMessage());
                }
            }
        } catch (MethodNotFoundException err) {
            return new DpdlObject(null);
        }

        // no public field: fall back to the getter
        return invokeMethod(target, "get" + name, new Object[0]);
    }

    /**
     * Integer, String, Double, Long, Boolean and DpdlObject values pass through unchanged;
     * anything else, null included, is wrapped together with the given type, so a List field comes
     * back as a DpdlObject carrying the field's declared type.
     */
    private static Object wrapValue(Object val, Class type) {
        if ((val instanceof Integer) || (val instanceof String) || (val instanceof Double)
                || (val instanceof Long) || (val instanceof Boolean) || (val instanceof DpdlObject)) {
            return val;
        }

        return new DpdlObject(val, type);
    }
}
