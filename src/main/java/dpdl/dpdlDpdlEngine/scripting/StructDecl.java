/*
 * Holds a struct name and its map, both set only through the two-argument constructor.
 */
package dpdl.dpdlDpdlEngine.scripting;

import java.util.HashMap;

public final class StructDecl {
   private String name = "null";
   private HashMap table = null;

   public StructDecl() {
   }

   public StructDecl(String name, HashMap table) {
      this.name = name;
      this.table = table;
   }
}
