package dpdl.dpdlDpdlEngine;

/**
 * Slot held in the dispatcher's canvas table.
 */
final class CanvasSlot {
}
