/*
 * Declares project time entry lookups by slot id, which returns a list, or by state id, which
 * returns one entry, and a full listing controlled by a withOutActiveSlot flag.
 */
package cydania.g360.db.daointerfaces;

import cydania.g360.data.project.ProjectTimeEntry;

import java.util.List;
import java.util.UUID;

public interface IProjectTimeEntryDao {
    List<ProjectTimeEntry> getProjectTimeEntryForSlotId(UUID tsOid);
    ProjectTimeEntry getProjectTimeEntryForStateId(UUID stateOid);

    List<ProjectTimeEntry> getAllProjectTimeEntries(boolean withOutActiveSlot);
}
