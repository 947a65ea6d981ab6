package unnamed;

import dpdl.dpdlDpdlEngine.scripting.DpdlObject;

import java.lang.reflect.Method;

/**
 * Finds the public method, inherited ones included, whose parameters accept the script arguments.
 * A DpdlObject argument is matched by the object it wraps; boxed values match their primitive
 * parameters (Integer int, Double or Long double, Float float, Long long, Byte byte, Character
 * char, Boolean boolean) and null matches any non-primitive parameter.
 */
public final class MethodFinder {

    /**
     * Returns the first matching method, or null when none matches.
     */
    public Method findMethod(Class targetClass, String name, Object[] args) {
        Method[] methods = targetClass.getMethods();
        for (int i = 0; i < methods.length; i++) {
            Class[] params = methods[i].getParameterTypes();
            if (!methods[i].getName().equals(name) || params.length != args.length) continue;
            boolean match = true;
            for (int j = 0; j < params.length && match; j++)
                match = accepts(params[j], args[j] instanceof DpdlObject ? ((DpdlObject) args[j]).getObject() : args[j]);
            if (match) return methods[i];
        }
        return null;
    }

    private static boolean accepts(Class type, Object arg) {
        if (arg == null) return !type.isPrimitive();
        if (type.isInstance(arg)) return true;
        if (type == Integer.TYPE) return arg instanceof Integer;
        if (type == Double.TYPE) return arg instanceof Double || arg instanceof Long;
        if (type == Float.TYPE) return arg instanceof Float;
        if (type == Long.TYPE) return arg instanceof Long;
        if (type == Byte.TYPE) return arg instanceof Byte;
        if (type == Character.TYPE) return arg instanceof Character;
        return type == Boolean.TYPE && arg instanceof Boolean;
    }
}
