package dpdl.dpdlDpdlEngine.scripting;

import java.util.ArrayList;

/**
 * Keeps source as one char array per logical line. Lines ending in "..." are joined with the line
 * that follows.
 */
final class SourceCursor {

	// stores script source code lines

	ArrayList lines;
	String expression;

	private char[] emptyLine = new char[0];
	private String pending;
	int lineIndex;

	SourceCursor() {
		lines = new ArrayList(200);
		lineIndex = 0;
	}

	// driver in loading script source lines

	final void addLine( String line ) {
		// Blank lines are stored as emptyLine so they still take up an index.
		if ( ! line.trim().equals ("") ) {
			if ( line.endsWith ("...") ) {
				// a trailing "..." continues the line unless it sits inside a comment
				boolean commented = false;
				int hash, quote;

				String l = line;
				// Walks past quoted strings, including escaped quotes, so a '#' inside a string is
				// not taken as a comment.
				while ( ! l.equals ("") && (hash=l.indexOf ('#')) != -1 ) {
					if ( (quote=l.indexOf ('"'))==-1 || hash < quote ) { commented = true; break; }
					boolean unquoted = true;
					while ( unquoted ) {
						quote=(l=l.substring(quote+1)).indexOf('"');
						if ( quote == 0 || l.charAt (quote-1) != '\\' )
							unquoted = false;
					}
					l = l.substring(quote+1);
				}

				if ( ! commented ) {
					// Drops the "..." and appends the next line with nothing inserted: "x = 1
					// +..." followed by "2" gives "x = 1 +2".
					if ( pending != null )
						pending+=line.substring ( 0,line.length()-3 );
					else
						pending=line.substring ( 0,line.length()-3 );
					return;
				}
			}
			if ( pending != null ) pending+=line;
			else pending=line;

			char[] pline = pending.toCharArray (); pending=null;

			// Throws RuntimeException before the line is stored if quotes or parentheses do not
			// balance; the rejected text is not carried over to the next line.
			checkBalanced ( pline );
			lines.add ( pline ); 
		} 
		else lines.add ( emptyLine );
	}

	final void setLine ( int linenum ) { 
		// Values above the size go to the last index, and negative values go to 0.
		if ( linenum > lines.size () ) linenum = lines.size () - 1;
		else if ( linenum < 0 ) linenum = 0;
		lineIndex = linenum; 
	}

	final char[] currentChars() { return (char[])lines.get(lineIndex); }

	final String currentLineText () { 
		// -1 returns expression instead of a stored line.
		if ( lineIndex == -1 )
			return expression;
		else
			return new String ( (char[])lines.get (lineIndex) ); 
	}

	/**
	 * Out-of-range numbers give "" instead of throwing.
	 */
	final String lineAt ( int linenum ) {
		if ( linenum >= 0 && linenum < lines.size () )
			return new String ( (char[])lines.get (linenum) ); 
		else 
			return "";
	}

	/**
	 * Parentheses are counted only outside strings and before a '#'. Only the net count is
	 * checked.
	 */
	static void checkBalanced ( char[] chars ) {

		boolean quote = false;
		int parenthesis = 0;

		if ( chars != null )
		for ( int i = 0; i < chars.length; i++ ) {

			// skip comments

			if ( chars [i] == '#' && ! quote ) {
				i = chars.length;
			}

			// check if inside string

			else if ( quote ) {
				if ( chars [i] == '"' && i > 0 && chars [i-1] != '\\' ) quote = false;
			}

			// check parenthis count

			else if ( chars [i] == '(' ) {
				parenthesis++;
			}
			else if ( chars [i] == ')' ) {
				parenthesis--;
			}

			// begin string

			else if ( chars [i] == '"' && i > 0 && chars [i-1] != '\\' ) {
				quote = true;
			}
		}

		if ( quote )
			throw new RuntimeException ( "not matching \" \n" + new String(chars) );
		else if ( parenthesis != 0 )
			throw new RuntimeException ( "not matching 'or'  \n" + new String(chars) );
	}

}
