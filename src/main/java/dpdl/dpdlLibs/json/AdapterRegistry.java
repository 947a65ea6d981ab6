package dpdl.dpdlLibs.json;

import java.util.HashMap;
import java.util.Map;

/**
 * Adapters keyed by the exact target class.
 */
final class AdapterRegistry {
    Map adapters = new HashMap();

    AdapterRegistry() {
    }

    void register(Class type, TypeAdapter adapter) {
        this.adapters.put(type, adapter);
    }
}
