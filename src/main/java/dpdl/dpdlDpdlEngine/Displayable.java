/*
 * An empty class with no members, usable only as a type.
 */
package dpdl.dpdlDpdlEngine;

public class Displayable {}
