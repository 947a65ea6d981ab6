package dpdl.dpdlDpdlEngine.scripting;

public final class ObjectReference extends DpdlObject {

	public ObjectReference () { }

	public ObjectReference ( Object merged ) { this.wrappedObject = merged; }

	/**
	 * Another ObjectReference is unwrapped before comparing. Two references that both wrap null
	 * are equal.
	 */
	public final boolean equals ( Object merged ) {
		if ( this == merged ) return true;
		if ( merged instanceof ObjectReference ) merged = ((ObjectReference)merged).getObject ();
		if ( wrappedObject == merged ) return true;

		if ( wrappedObject != null )
			return wrappedObject.equals ( merged );
		else
			return false;
	}

}
