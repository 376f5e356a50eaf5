/*
 * Base for feature action executors; it holds only a weak reference to the hosting activity.
 */
package cydania.g360.cydania.featureActions;

import cydania.g360.activities.ActMoment;

import java.lang.ref.WeakReference;

public abstract class AbstractFeatureActionExecutor {

	protected WeakReference<ActMoment> activityRef;

	public AbstractFeatureActionExecutor(WeakReference<ActMoment> activityRef) {
		super();
		this.activityRef = activityRef;
	}
}
