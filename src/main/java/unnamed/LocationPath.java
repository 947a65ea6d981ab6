package unnamed;

import java.util.Vector;

public final class LocationPath {

    private String [] steps;
    private String path = null;

    private XmlDocument context = null;
    private String axisPrefix = null;

/**
 * Constructor, evaluates a location path relative to the given context
 * The results are stored in the "nodes" field.
 */

    LocationPath (XmlDocument context, String path) {
        this.context = context;
        this.path = path;

        //Extract prefix, if any.
        if (path.startsWith ("//")) {
            // "//" is tested before "/" because "/" is its prefix and would otherwise match first.
            this.axisPrefix = "//";
            path = new String(path.toCharArray(), 2, path.length()-2);
        }
        else if (path.startsWith ("/")) {
            this.axisPrefix = "/";
            path = new String(path.toCharArray(), 1, path.length()-1);
        }
        else if (path.startsWith ("./")) {
            this.axisPrefix = ".";
            path = new String(path.toCharArray(), 2, path.length()-2);
        }
        else if (path.startsWith ("../")) {
            this.axisPrefix = "..";
            path = new String(path.toCharArray(), 3, path.length()-3);
        }

        //Split into a vector containing the various "steps" of this
        //path, and do a pseudo "split" on /, so that we get the path
        //without the slashes.

        Vector v = new Vector();
        int start = 0;
        int slashPos = 0;
        // Splits on "/". A trailing slash ends the loop without adding an empty step. An empty
        // path still yields one empty step.
        do {
            slashPos = path.indexOf ("/",start);
            v.addElement (new String (path.toCharArray(), start,
            ((slashPos != -1) ? slashPos : path.length())-start));
            start = slashPos + 1;
        } while (slashPos < path.length() - 1 &&
                slashPos != -1);

        //Convert vector into String array for processing in a simple loop
        this.steps = new String [v.size()];
        v.copyInto (this.steps);

        //Process the path
        this.nodes = new Vector();
        // Every step starts from the document itself, whatever the axis prefix was.
        this.nodes.addElement (context);
        for (int s = 0; s < this.steps.length; s++) {
            String step = this.steps [s];
            // Each step filters the previous step's result, so the steps narrow left to right.
            this.nodes = new Step (step, context).select (this.nodes);
        }
    }

    Vector nodes;

}
