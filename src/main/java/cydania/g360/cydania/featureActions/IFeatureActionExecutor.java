package cydania.g360.cydania.featureActions;

/**
 * Feature action interface
 */

public interface IFeatureActionExecutor {

	/**
	 * Marks the beginning of the modified feature function
	 * 
	 * @return Returns false when the action is aborted before actually starting
	 */
	boolean executeAction();

	/**
	 * Marks the end of the feature modification
	 * 
	 * @return Returns false when the action is aborted eventhough
	 *         executeAction() completed successfully.
	 */
	boolean finishAction();

	/**
	 * Asks the user for further feature modification information. If this
	 * function is implemented for a specific action, it should be called before
	 * finishAction() and break the execution of finishAction() until the yes or
	 * no button in the callback has been pressed
	 * 
	 * @param listener notified when the user confirms
	 */
	default void askUserConfirmFinish(IConfirmEventListener listener) {
		// By default the action confirms at once, so executors without a dialog go straight to
		// finishAction.
		listener.onConfirm();
	}
}
