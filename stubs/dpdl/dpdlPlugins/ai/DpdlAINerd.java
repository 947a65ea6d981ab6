package dpdl.dpdlPlugins.ai;

/**
 * Stand-in for DpdlAINerd, the code-generation model behind the 'ai' code blocks. No such model
 * can be reached from this project's machines, so this plain class builds its answer from the
 * prompt it is given: a script comment quoting the prompt and a println of it.
 */
public class DpdlAINerd
{
	private boolean verbose = false;

	public DpdlAINerd(boolean verbose)
	{
		this.verbose = verbose;
	}

	/**
	 * Returns the generated code for the prompt, or null when the prompt holds no text. The seed
	 * is only reported: the answer depends on the prompt alone.
	 */
	public String generateCode(String prompt, int seed)
	{
		StringBuffer request = new StringBuffer();
		String[] lines = prompt.split("\n");

		for (int i = 0; i < lines.length; i++)
		{
			String line = lines[i].trim();
			if (line.length() == 0)
				continue;
			if (request.length() > 0)
				request.append(' ');
			request.append(line);
		}

		if (request.length() == 0)
			return null;

		// the interpreter sends the block with its quotes escaped
		String plain = request.toString().replace("\\\"", "\"");

		if (this.verbose)
			System.out.println("DpdlAINerd (stand-in) prompt: " + plain + " (seed " + seed + ")");

		return "# generated from the prompt: " + plain + "\n"
			+ "println(\"" + plain.replace("\"", "\\\"") + "\")\n";
	}
}
