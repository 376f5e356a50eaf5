/*
 * Declares operations on project time entries: save, update and delete a ProjectTimeEntry, cancel
 * the MState tied to one with a flag for whether it still runs, and show the week item for a Date.
 */
package cydania.g360.interfaces;

import cydania.g360.data.project.ProjectTimeEntry;
import cydania.g360.data.state.MState;

import java.util.Date;

public interface IProjectActions {

    public void cancelStateForProjectTimeEntry(MState mState, boolean stillRunning);

    public void updateProjectTimeEntry(ProjectTimeEntry projectTimeEntry);

    public void saveProjectTimeEntry(ProjectTimeEntry projectTimeEntry);

    public void showProjectWeekItemAction(Date date);

    public void deleteProjectTimeEntry(ProjectTimeEntry selectedTimeEntry);

}
