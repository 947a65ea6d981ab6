package dpdl.dpdlLibs.json;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * JSON literal node (number, true, false or null), held as its text. Its kind is 3.
 */
public final class JsonPrimitive implements JsonValue {
    private String literal;

    public JsonPrimitive(String literal) {
        this.literal = literal;
    }

    @Override
    public final int getKind() {
        return 3;
    }

    /**
     * Reads the literal as the given type. The literal null gives null; a literal that does not
     * parse as the type throws.
     */
    public Object toType(Class type) {
        if(this.literal.equals("null")) {
            return null;
        }

        if(type == Integer.class || type == int.class) {
            return Integer.valueOf(this.literal);
        }
        else if(type == Long.class || type == long.class) {
            return Long.valueOf(this.literal);
        }
        else if(type == Double.class || type == double.class) {
            return Double.valueOf(this.literal);
        }
        else if(type == Float.class || type == float.class) {
            return Float.valueOf(this.literal);
        }
        else if(type == Short.class || type == short.class) {
            return Short.valueOf(this.literal);
        }
        else if(type == Byte.class || type == byte.class) {
            return Byte.valueOf(this.literal);
        }
        else if(type == Boolean.class || type == boolean.class) {
            return Boolean.valueOf(this.literal);
        }
        else if(type == String.class) {
            return this.literal;
        }
        else if(type == BigDecimal.class) {
            return new BigDecimal(this.literal);
        }
        else if(type == BigInteger.class) {
            return new BigInteger(this.literal);
        }

        throw new IllegalArgumentException("error: no primitive conversion to " + type + " for: " + this.literal);
    }

    @Override
    public String toString() {
        return this.literal;
    }
}
