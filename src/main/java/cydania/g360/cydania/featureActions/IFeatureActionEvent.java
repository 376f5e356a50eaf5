/*
 * Receives notice after a feature action starts or finishes; both methods default to doing
 * nothing.
 */
package cydania.g360.cydania.featureActions;

public interface IFeatureActionEvent {
	
	default void onExecute() {};
	default void onFinish() {};
	
}
