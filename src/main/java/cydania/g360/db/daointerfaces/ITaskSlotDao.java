/*
 * Declares the task slot queries, which select slots by a list of guids, a single id, a tour, a
 * date or date range, a mode, a slot state, or missing confirmation. Most of them also take an
 * Android Context for loading. Only the guid lookup and the new tour slot listing work without
 * one.
 */
package cydania.g360.db.daointerfaces;

import android.content.Context;

import cydania.g360.data.task.TaskSlot;

import java.util.List;
import java.util.UUID;

public interface ITaskSlotDao {
	List<TaskSlot> getByMosysGuids(List<UUID> guids);
	TaskSlot getSingleWithAllInfo(UUID slotId, Context context);
	List<TaskSlot> getTourTaskSlots(UUID value, Context context);

	/**
	 * @return Returns a {@link List} of all new TourTaskSlots
	 */
    List<TaskSlot> getNewTourTaskSlots();
    List<TaskSlot> getAllBetweenDates(long start, long end, Context context);
    List<TaskSlot> getAllOnDate(long date, Context context);
    List<TaskSlot> getAllByMode(int tdmMode, Context context);
    List<TaskSlot> getAllByTaskSlotState(int tssOid, Context context);
    List<TaskSlot> getTaskSlotsWithMissingConfirmation(Context context, boolean excludeTmp);
}
