/*
 * Lists the feature actions; each constant builds a fresh executor for the given activity
 * reference whenever getFeatureActionExecutor is called.
 */
package cydania.g360.cydania.featureActions;

import cydania.g360.activities.ActMoment;

import java.lang.ref.WeakReference;

public enum FeatureActionType {

	SPLIT_LINE {
		@Override
		public IFeatureActionExecutor getFeatureActionExecutor(
				WeakReference<ActMoment> activityRef) {
			return new FeatureActionSplitLineExecutor(activityRef);
		}
	};

	public abstract IFeatureActionExecutor getFeatureActionExecutor(
			WeakReference<ActMoment> activityRef);
}
