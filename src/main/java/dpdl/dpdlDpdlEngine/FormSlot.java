package dpdl.dpdlDpdlEngine;

/**
 * Slot held in the dispatcher's form table.
 */
final class FormSlot {
}
