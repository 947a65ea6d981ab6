/*
 * Wraps any value for the script engine together with a type code, an identifier and, for a null
 * value, the class that null stands for. equals and hashCode delegate to the wrapped value. A
 * wrapper therefore matches another wrapper of an equal value and also the raw value itself, which
 * lets wrappers act as map keys.
 */
package dpdl.dpdlDpdlEngine.scripting;

public class DpdlObject {
    protected Object wrappedObject;
    /**
     * Reported by getNullClass only while wrappedObject is null. Once a value is held, its runtime
     * class is returned instead.
     */
    private Class nullClass;
    protected String identifier;
    public int type = TYPE_OBJ;
    /**
     * The type codes are static but not final. Each new instance starts as TYPE_OBJ until setType
     * changes it.
     */
    public static int TYPE_OBJ = 1, TYPE_STRUCT = 2, TYPE_ENUM = 3, TYPE_CODEOBJ = 4;

    public DpdlObject() { }

    public DpdlObject(Object wrappedObject) {
        this.wrappedObject = wrappedObject;
    }

    public DpdlObject(Object wrappedObject, Class nullClass) {
        this.wrappedObject = wrappedObject;
        this.nullClass = nullClass;
    }

    public String getClassName() {
        // Throws NullPointerException when nothing is wrapped, since it calls getClass on the
        // value.
        return wrappedObject.getClass().getName();
    }

    public Object getObject() {
        return wrappedObject;
    }

    public void setObject(Object obj) {
        wrappedObject = obj;
        // Clears nullClass so a null type recorded earlier does not survive a later
        // setObject(null).
        nullClass = null;
    }


    public void setObject(Object obj, Class nullObjType) {
        wrappedObject = obj;
        nullClass = nullObjType;
    }

    public Class getNullClass() {
        if (wrappedObject == null) {
            return nullClass;
        } else {
            return wrappedObject.getClass();
        }
    }

    public boolean equals(Object obj) {
        if(this == obj) return true;

        if (obj instanceof DpdlObject) {
            // Unwraps a DpdlObject argument, so the comparison below sees two raw values, e.g. a
            // wrapper of "a" equals both another wrapper of "a" and "a" itself.
            obj = ((DpdlObject) obj).getObject();
        }

        if(wrappedObject == obj) return true;

        if(wrappedObject != null) {
            return wrappedObject.equals(obj);
        }

        return false;
    }

    // equal wrappers, and a wrapper and the value it holds, hash alike
    public int hashCode() {
        return wrappedObject == null ? 0 : wrappedObject.hashCode();
    }

    public String toString() {
        if(wrappedObject == null) return "null";
        // The empty-string concatenation makes a String even if the value's toString returns null,
        // giving "null".
        return "" + wrappedObject.toString();
    }

    public void setType(int typeRec) {
        type = typeRec;
    }

    public int getType() {
        return type;
    }

    public void setIdentifier(String id) {
        identifier = id;
    }
    public String getIdentifier() {
        return identifier;
    }
}
