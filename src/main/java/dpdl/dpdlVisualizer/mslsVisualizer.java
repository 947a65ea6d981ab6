/*
 * Wraps a mslsDataBuilder held in d_b and forwards table queries to it: column names, row counts,
 * engine state and the record count data_length. projectData loads rows and sets data_ready, while
 * flushDataState clears that flag and zeroes data_length. Both format methods split a string with
 * TokenSource into an array and leave the number of entries in NR for getStrNr.
 */
package dpdl.dpdlVisualizer;

import dpdl.dpdlDpdlEngine.EngineState;
import dpdl.dpdlEncDec.mslsDataBuilder;
import dpdl.dpdlLogging.DpdlLogger;

import unnamed.TokenSource;

public class mslsVisualizer 
{
	public mslsDataBuilder d_b;
	/**
	 * Static, so all instances share it; each format method replaces it and sets it to null before
	 * returning.
	 */
	private static TokenSource tokenizer;
	public String flag="ORIGINAL";
	public boolean data_ready=false;
	public int NR=0;

	public mslsVisualizer()
	{
		if(d_b==null)
			d_b=new mslsDataBuilder();
	}

	public mslsVisualizer(int mode)
	{
		if(d_b==null)
			d_b=new mslsDataBuilder();
	}

	public void destroyDataBuilder()
	{
		// Until createDataBuilder supplies a new builder, each method that reads d_b fails.
		d_b=null;
	}

	public void createDataBuilder(mslsDataBuilder d_b)
	{
		this.d_b=d_b;  
		DpdlLogger.log("Databuilder updated...");
	}

	public void projectData(String name, String data)
	{
		d_b.loadRows(name,data);
		data_ready=true;
	}

	public String[] getGuiEntries(String tableName)
	{
		return d_b.getColumnNames(tableName);
	}

	public void setFlag(String f)
	{
		flag=f;
		// Keeps the builder's flag equal to this one, and printFlag logs the two side by side.
		d_b.flag=f;
	}

	public void printFlag()
	{
		DpdlLogger.log("FLAG mslsVisualizer:::  "+flag);
		
		DpdlLogger.log("FLAG DataBuilder:::   "+d_b.flag);		
	}

	public void printDBContent()
	{
		int i=0;
		// Prints only the first data_length records, so after resetData the loop prints nothing.
		for(i=0;i<d_b.data_length;++i)
		{
		   d_b.records[i].print();
		}
	}

	public int getMaxResultSet(String tableName)
	{
		return d_b.getRowCount(tableName);
	}

	public void setMaxResultSet(String tableName,int max)
	{
		d_b.setRowCount(tableName,max);
	}

	public int getDataLength()
	{
		return d_b.data_length;
	}

	public boolean getDataState()
	{
		return data_ready;
	}

	public void flushDataState()
	{
		data_ready=false;
		resetData();
	}

	public void resetData()
	{
		// Only the length is cleared, so printDBContent skips stale records entries without freeing
		// them.
		d_b.data_length=0;
	}

	public EngineState getGuiDef(String name)
	{
		return d_b.getEngineState(name);
	}

	public int getStrNr()
	{
		return NR;
	}

	// Joins tokens into lines; the token "nl" ends the current line.
	public String[] formatSentenceString(String s)
	{
		tokenizer = new TokenSource(s);
		String line="";
	    // At least 70 slots, and one per token beyond that; unused slots stay null.
	    String[] lines= new String[Math.max(70, tokenizer.countTokens())];
		
	    String token;
	    int n=0;
	    NR=0;
	    while (tokenizer.hasMoreElements()) 
	    {
	        token = tokenizer.nextToken();
	        
	        // For "a b nl c" this yields the lines "a b " and "c ", with NR ending at 2; each
	        // token keeps a trailing space.
	        if(!token.equals("nl"))
	        	line = line  + token + " ";
	        
	        if(token.equals("nl"))
	        {
	        	lines[n]=line;
	        	line="";
	        	n=n+1;
	        	NR=NR+1;
	        }
	    }
	    // Tokens after the last "nl" make the last line.
	    if(line.length() > 0)
	    {
	    	lines[n]=line;
	    	NR=NR+1;
	    }
	    tokenizer=null;
	    return lines;
	}

	public String[] formatString(String s)
	{
		tokenizer = new TokenSource(s);
	    // Sized to at least the token count, so every token fits; NR ends equal to that count.
	    String[] tokens= new String[Math.max(70, tokenizer.countTokens())];
		
	    String token;
	    int n=0;
	    NR=0;
	    while (tokenizer.hasMoreElements()) 
	    {
	        token = tokenizer.nextToken();
	       	tokens[n]=token;
	       	n=n+1;  NR=NR+1;
	    }
	    tokenizer=null;
	    return tokens;
	}
}
