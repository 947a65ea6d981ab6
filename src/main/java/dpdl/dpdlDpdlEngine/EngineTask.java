/*
 * Gives engine work items a named type adding nothing beyond Runnable.
 */
package dpdl.dpdlDpdlEngine;

public interface EngineTask extends Runnable {}
