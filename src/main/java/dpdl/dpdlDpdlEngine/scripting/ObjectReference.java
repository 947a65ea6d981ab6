/*
 * Wraps an object so that equality follows the wrapped object rather than the wrapper.
 */
package dpdl.dpdlDpdlEngine.scripting;

public final class ObjectReference extends DpdlObject {

	public ObjectReference () { }

	public ObjectReference ( Object wrapped ) { this.wrappedObject = wrapped; }

	public final boolean equals ( Object other ) {
		if ( this == other ) return true;
		// Another reference is unwrapped first, so two references are equal when their wrapped
		// objects are identical or equal.
		if ( other instanceof ObjectReference ) other = ((ObjectReference)other).getObject ();
		if ( wrappedObject == other ) return true;

		if ( wrappedObject != null )
			return wrappedObject.equals ( other );
		else
			return false;
	}

}
