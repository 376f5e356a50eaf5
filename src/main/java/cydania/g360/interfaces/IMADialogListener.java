/*
 * Declares the calls a dialog hands back to its listener for resource states: applying a chosen
 * state to selected resources, handling a single resource, requesting state info, finishing open
 * or long-running states, pausing or starting tasks, and project time calls. States, resources and
 * projects are passed as UUIDs, a long-running state as a long id, and handleBackClick takes two
 * int codes; refreshRelatedViews has no arguments.
 */
package cydania.g360.interfaces;

import cydania.g360.data.resources.Resource;
import cydania.g360.data.state.ResourceStateInfo;
import cydania.g360.data.state.StateRequestInfo;

import java.util.List;
import java.util.UUID;

public interface IMADialogListener {

    public void handleMAChosen(int chosenState, List<Resource> selectedResources);

    public void doStateInfoServiceRequest(UUID stateUUID);

    public void doOpenStateFinish(StateRequestInfo info);

    public void doPausedTaskStart();

    public void doLongRunningStateFinish(long stateId);

    public void doRunningTaskPause();

    public void handleSingleMA(int stateRequest, ResourceStateInfo stateInfo, UUID resourceId);

    public void handleBackClick(int doViewMoment, int changesMade);

    public void handleStateProjectTimeCall(UUID res_id_payroll, UUID projectId,List<UUID> timeEntryIds);

    public void refreshRelatedViews();


}
