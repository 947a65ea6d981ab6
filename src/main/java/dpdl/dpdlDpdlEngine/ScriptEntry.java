package dpdl.dpdlDpdlEngine;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One entry of a script's interface block: the members it maps (in declaration order), its GUI
 * state, its decode-time code lines, and the column names of the chunk of the same index.
 */
public final class ScriptEntry
{
	public String name;
	public String[] varNames = new String[DpdlKeywords.MAX_VAR];
	public int varCount = 0;
	public EngineState state = null;
	public NamedType constantDef = null;
	/** the first member declared */
	public NamedType firstMember = null;
	public Hashtable directVars = null;
	/** the scope keyword the entry was declared under */
	public String scopeKeyword = null;

	private Vector members = new Vector();
	private Vector options = null;

	public ScriptEntry(String name)
	{
		this.name = name;
	}

	public final void addNamedType(NamedType member)
	{
		members.addElement(member);
		if (firstMember == null)
			firstMember = member;
	}

	public final void setOptions(Vector lines)
	{
		options = lines;
	}

	public final Vector getOptions()
	{
		return options;
	}

	public final String getClassName()
	{
		return name;
	}

	public final String getName()
	{
		return name;
	}

	/** the column names of the entry's chunk */
	public final String[] getVarNames()
	{
		String[] names = new String[varCount];
		System.arraycopy(varNames, 0, names, 0, varCount);
		return names;
	}

	/** one value slot per member */
	public final Object[] newMemberValues()
	{
		return new Object[members.size()];
	}

	/** member name -> NamedType */
	public final Hashtable getVariables()
	{
		Hashtable h = new Hashtable();
		for (int i = 0; i < members.size(); i++)
			h.put(((NamedType) members.elementAt(i)).getName(), members.elementAt(i));
		return h;
	}

	/** member name -> position */
	public final Hashtable getMembers()
	{
		Hashtable h = new Hashtable();
		for (int i = 0; i < members.size(); i++)
			h.put(((NamedType) members.elementAt(i)).getName(), new Integer(i));
		return h;
	}

	public final String[] getMemberNames()
	{
		String[] names = new String[members.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = ((NamedType) members.elementAt(i)).getName();
		return names;
	}

	public final Hashtable getBindings()
	{
		return directVars;
	}

	/** for each member, its column among getVarNames(), or -1 */
	public final int[] findMatchingIndices()
	{
		String[] columns = getVarNames();
		int[] idx = new int[members.size()];
		for (int i = 0; i < idx.length; i++) {
			idx[i] = -1;
			for (int j = 0; j < columns.length; j++)
				if (columns[j].equals(((NamedType) members.elementAt(i)).getName()))
					idx[i] = j;
		}
		return idx;
	}
}
