/*
 * Callback handed to askUserConfirmFinish; calling onConfirm lets finishAction run.
 */
package cydania.g360.cydania.featureActions;

public interface IConfirmEventListener {

	void onConfirm();
	
}
