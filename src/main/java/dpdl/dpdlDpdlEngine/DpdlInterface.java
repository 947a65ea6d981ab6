/*
 * Parses a script's entry declarations from a token stream into ScriptEntry objects. parseEntries
 * reads an entry name and then tokens up to closeBrace, recording MAP::, DATA:: and VAR::
 * bindings, a GUI definition, and the lines of a catch clause's OnDecode() body. Those lines
 * become the entry's options. loadChunkSpecs later pairs entry i with chunk i: it copies the
 * chunk's variable names into the entry and hands the entry's options back to the chunk as its
 * code. reset clears the counters and the name table so that another script can be parsed.
 */
package dpdl.dpdlDpdlEngine;

import dpdl.dpdlLogging.DpdlLogger;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.ScriptParser;
import unnamed.TokenSource;

/***************************************************************************
 * parses the entry declarations of a Dpdl script
 */
public final class DpdlInterface extends DpdlKeywords
{
	private DpdlRuntime runtime;
	private ScriptParser source;
	/**
	 * Static, so the scope is shared by all instances, although reset() resets it through
	 * this.
	 */
	private static String activeScope="NULL";
	private boolean scopeSet=false;
	private int entryIndex=0;
	/**
	 * A fixed array of MAX_DATA_STRUCTURES slots; parsing one more entry than that throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private ScriptEntry[] entries;
	private DataChunk[] chunkSpecs;
	private Hashtable entryByName=new Hashtable();
	private Hashtable mapTargets;
	private Hashtable varsByName;
	private Hashtable directVars;
	private int entryCount=0;
	private String[][] chunkNames;
	private int declaredCount=0;
	
	public DpdlInterface(ScriptParser source, DpdlRuntime runtime)
	{
		this.source=source;
		this.runtime=runtime;
		this.entries=new ScriptEntry[MAX_DATA_STRUCTURES];
	}

	public final void reset()
	{
		this.entryByName=null;
		this.entryByName=new Hashtable();
		this.entryCount=0;
		this.entryIndex=0;
		this.declaredCount=0;
		this.activeScope="NULL";
		this.scopeSet=false;
	}
	
	public final void setScope(String name)
	{
		this.activeScope=name;
		this.scopeSet=true;
	}
	
	public final ScriptEntry[] getEntries()
	{
		// A new array is returned holding only the parsed entries, which are shared rather than
		// copied.
		ScriptEntry[] es=new ScriptEntry[this.entryCount];
		for (int i=0; i<this.entryCount; i++)
		{
			es[i]=entries[i];
		}
		return es;
	}
	
	public final EngineState[] getEntryRuntimes()
	{
		EngineState[] ms=new EngineState[this.entryCount];
		for (int i=0; i<this.entryCount; i++)
		{
			// Entries without a GUI definition get a fresh EngineState in the returned array only;
			// it is not stored back into the entry.
			ms[i]=this.entries[i].state;
			if (ms[i]==null)
			{
				ms[i]=new EngineState();
			}
		}
		return ms;
	}
	
	public final int getEntryCount()
	{
		return entryCount;
	}
	
	public final void loadChunkSpecs(DataChunk[] cs)
	{
		this.chunkSpecs=cs;
		this.chunkNames=new String[cs.length][MAX_VAR];
		int i;
		// Iterates up to entryCount, not cs.length, so cs must hold at least as many chunks as
		// there are entries, in the same order.
		for (i=0; i<this.entryCount; i++)
		{
			int size=this.chunkSpecs[i].varCount;
			for (int j=0; j<size; j++)
			{
				this.chunkNames[i][j]=this.chunkSpecs[i].vars[j].name;
				this.entries[i].varNames[j]=this.chunkNames[i][j];
			}
			// The entry's count comes from the chunk's declared field, not from the varCount used
			// for the copy loop above.
			this.entries[i].varCount=this.chunkSpecs[i].declared;
			// the entry's decode-time code runs when its chunk is decoded
			this.chunkSpecs[i].code=this.entries[i].getOptions();
		}
	}
	
	/** returns the index of the named entry, or 0 if there is none */
	public final int indexOfEntry(String name)
	{
		// A missing name and a match on the first entry both yield 0; with duplicate names the
		// first match wins.
		int index=0;
		for (int i=0; i<this.entryCount; i++)
		{
			if (name.equals(this.entries[i].name))
			{
				index=i;
				break;
			}
		}
		return index;
	}
	
	public final void parseEntries(unnamed.TokenSource tk, String scopeKeyword)
	{
		this.mapTargets=new Hashtable();
		this.varsByName=new Hashtable();
		this.directVars=new Hashtable();
		Vector scriptOutput=new Vector();
		String name=tk.next();
		this.entries[this.entryIndex]=new ScriptEntry(name);
		// declaredCount, entryIndex and entryCount advance together, so declaredCount-1 below
		// always points at the entry just created.
		declaredCount++;
		this.entryIndex++;
		this.entryCount++;
		// A duplicate name replaces the earlier mapping here, while both entries stay in the
		// array.
		this.entryByName.put(name,this.entries[this.entryIndex-1]);
		String current="null";
		do
		{
			current=tk.next();
			// The binder follows the prefix: 5 characters for "MAP::", 6 for "DATA::".
			if (current.length()>5 && (current.substring(0,5).equals("MAP::") || current.substring(0,6).equals("DATA::")))
			{
				String binder;
				binder=current.substring(current.startsWith("MAP::") ? 5 : 6,current.length());
				String peek;
				peek=tk.next();
				// With externKeyword, nothing further is read or stored for this binding.
				if (peek.equals(usingKeyword) || peek.equals(externKeyword) || peek.equals(constKeyword))
				{
					if (peek.equals(usingKeyword))
					{
						String mBase;
						mBase=tk.next();
						NamedType mDef=new NamedType(binder);
						// The base token loses its last character; for example, "chunk]" becomes
						// "chunk".
						mDef.name=stripTrailingChar(mBase);
						mDef.index=0;
						this.directVars.put(mDef.name,mDef);
						this.entries[declaredCount-1].addNamedType(mDef);
					}
					else if (peek.equals(constKeyword))
					{
						String cBase;
						cBase=tk.next();
						String cName=stripTrailingChar(cBase);
						NamedType edef=new NamedType(binder,cName);
						// The constant is also indexed in varsByName and directVars, so it can be
						// found by its stripped name.
						this.entries[declaredCount-1].constantDef=edef;
						this.entries[declaredCount-1].addNamedType(edef);
						this.varsByName.put(cName,edef);
						this.directVars.put(cName,edef);
					}
				}
				else
				{
					// Any other token is taken as the variable name, with its trailing character
					// dropped, and is recorded as a map target.
					NamedType vdef=new NamedType(binder);
					vdef.name=stripTrailingChar(peek);
					this.mapTargets.put(vdef.name,vdef);
					this.entries[declaredCount-1].addNamedType(vdef);
					this.varsByName.put(vdef.name,vdef);
				}
			}
			else
			{
				if (current.length()>5 && current.substring(0,5).equals("VAR::"))
				{
					String binder;
					binder=current.substring(5,current.length());
					String base;
					base=tk.next();
					NamedType vbase=new NamedType(binder);
					// Unlike the MAP:: and DATA:: forms, VAR:: names are stored without stripping
					// a character.
					vbase.name=base;
					this.varsByName.put(vbase.name,vbase);
					this.entries[declaredCount-1].addNamedType(vbase);
				}
				else
				{
					if (current.equals(defineGuiKeyword))
					{
						String gui;
						gui=tk.next();
						// The GUI state captures DpdlRuntime's current static module name and id,
						// so those must be set before parsing.
						entries[declaredCount-1].state=new EngineState();
						this.entries[declaredCount-1].state.setGuiType(gui);
						this.entries[declaredCount-1].state.setActiveService(DpdlRuntime.getActiveModule());
						this.entries[declaredCount-1].state.setActiveInstance(DpdlRuntime.getModuleID());
						// the interface spec and type tokens are skipped
						if (!gui.equals(defaultName))
						{
							tk.next();
							tk.next();
						}
						else
						{
							tk.next();
							tk.next();
						}
					}
					else
					{
						if (current.equals(catchKeyword))
						{
							String dmClause;
							dmClause=tk.next();
							// Only scriptName followed by "OnDecode()" collects a body; any other
							// method name reads no body, and its remaining tokens go through the
							// main loop.
							if (!dmClause.equals(scriptName))
							{
								DpdlErrorReporter.LogDpdlMsg("undefined scripting class...",3);
							}
							else
							{
								dmClause=tk.next();
								if (dmClause.equals("OnDecode()"))
								{
									String content="";
									String peek="null";
									// One token after "OnDecode()" is skipped before the body is
									// read.
									tk.next();
									// Body tokens are joined with spaces, and each "nl" token
									// pushes the trimmed line. For example, "a b nl c }" yields
									// only "a b", because text after the last nl is dropped. This
									// inner loop consumes the body's closing brace, so the outer
									// loop keeps going until another closeBrace.
									while (!peek.equals(closeBrace))
									{
										peek=tk.next();
										if (!peek.equals(closeBrace))
										{
											if (!peek.equals("nl"))
											{
												content=""+content+peek;
												content=""+content+" ";
											}
											else
											{
												scriptOutput.addElement(content.trim());
												content="";
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}  
		while (!current.equals(closeBrace)) ;
		this.entries[declaredCount-1].directVars=this.directVars;
		this.entries[declaredCount-1].scopeKeyword=scopeKeyword;
		// These collected lines are what loadChunkSpecs later passes to the matching chunk as its
		// code.
		this.entries[declaredCount-1].setOptions(scriptOutput);
	}
	
	public static void logInterfaceLoaded()
	{
		DpdlLogger.log("Dpdl Interface loaded..");
	}
	
	/**
	 * strips a trailing character; e.g. ']' as in //chunk[]' 
	 * */
	private static String stripTrailingChar(String id)
	{
		// An empty id throws StringIndexOutOfBoundsException.
		id=id.substring(0,id.length()-1);
		return id;
	}
}
