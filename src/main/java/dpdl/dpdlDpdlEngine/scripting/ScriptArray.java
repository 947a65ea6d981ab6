/*
 * A script array value that keeps an ordered list and a key map inside the DpdlObject wrapper. Its
 * text form comes only from the map.
 */
package dpdl.dpdlDpdlEngine.scripting;

import java.util.ArrayList;
import java.util.HashMap;

public final class ScriptArray extends DpdlObject {

    // internal array
    private ArrayList items = new ArrayList(4);

    // internal hash
    private HashMap entries = new HashMap();

    public final String toString() {

        // HashMap text with braces removed, e.g. a map {a=1, b=2} prints "a=1, b=2". Braces inside
        // keys or values are stripped too.
        String text = "" + entries;
        text = text.replace("{", "");
        text = text.replace("}", "");

        return text;
    }
}
