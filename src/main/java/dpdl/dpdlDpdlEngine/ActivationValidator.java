package dpdl.dpdlDpdlEngine;

/**
 * Validates the application's activation: true only when ActivationStore has read activation
 * data whose signature verifies.
 */
public final class ActivationValidator {

   public ActivationValidator() {
   }

   public boolean validate() {
      return ActivationStore.loadActivationData();
   }
}
