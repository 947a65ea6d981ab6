package dpdl.dpdlDpdlEngine;

/** The NamedType class is a subtype of Type. It extends Type to store also the
* NamedType name.
*/

public final class NamedType extends Type
{

    String name;
    /**
     * Never assigned by either constructor, so getIndex returns 0 unless set from within the
     * package.
     */
    int index;

/** Constructor. It instantiates a NamedType Object setting its type.
* @param type the NamedType type
*/

    public NamedType(String type) { super(type); }

/** Constructor. It instantiates a NamedType Object setting its type and its name.
* @param type the NamedType type
* @param name the NamedType name
*/

    public NamedType(String type, String name) { super(type); this.name = name; }
    public final String getName() { return name; }
    public final int getIndex() { return index; }

}
