/*
 * Pairs a feature action type with a weak activity reference and runs the action in two steps,
 * reporting each successful step to the caller's IFeatureActionEvent.
 */
package cydania.g360.cydania.featureActions;

import cydania.g360.activities.ActMoment;

import java.lang.ref.WeakReference;

public class FeatureActionContext {
	
	private FeatureActionType actionType;
	private WeakReference<ActMoment> activityRef;
	
	public FeatureActionContext(FeatureActionType actionType, ActMoment activity) {
		this.actionType = actionType;
		this.activityRef = new WeakReference<ActMoment>(activity);
	}
	
	public void executeAction(IFeatureActionEvent callback) {
		// Each call asks the enum for a new executor, so nothing that executeAction stores in an
		// executor reaches finishAction; the split line action keeps its shared state in
		// GeoDataHandler instead.
		IFeatureActionExecutor executor = actionType.getFeatureActionExecutor(activityRef);
		
		if (executor.executeAction())
			callback.onExecute();
	}
	
	public void finishAction(IFeatureActionEvent callback) {
		final IFeatureActionExecutor executor = actionType.getFeatureActionExecutor(activityRef);
		
		// finishAction runs, and onFinish fires, only when the executor calls onConfirm.
		executor.askUserConfirmFinish(new IConfirmEventListener() {
			@Override
			public void onConfirm() {
				if (executor.finishAction()) 
					callback.onFinish();
			}
		});
	
	}
	
	public boolean is(FeatureActionType type) {
		return this.actionType == type;
	}
}
