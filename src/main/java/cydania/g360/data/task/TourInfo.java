/*
 * Wraps a tour with its slot list and counts the slots by client status, using the status codes of
 * TaskSlotStateHistory. The constructor does not set the slot list, so setTourSlots must be called
 * before any count or lookup method, because each one iterates the list directly.
 */
package cydania.g360.data.task;

import java.util.ArrayList;
import java.util.UUID;

public class TourInfo {
    private Tour tour;
    private ArrayList<TaskSlot> tourSlots;


    public TourInfo(Tour tour) {
        this.tour = tour;
    }

    public ArrayList<TaskSlot> getTourSlots() {
        return tourSlots;
    }

    public void setTourSlots(ArrayList<TaskSlot> tourSlots) {
        this.tourSlots = tourSlots;
    }

    public Tour getTour() {
        return tour;
    }

    public int countRunningSlots() {
        int runningSlots = 0;

        for (TaskSlot slot : tourSlots) {
            if (slot.getClientStatus() == TaskSlotStateHistory.STATE_RUNNING)
                runningSlots++;
        }

        return runningSlots;
    }

    /**
     * Canceled slots count as finished alongside finished ones, so a tour with 2 finished slots
     * and 1 canceled slot reports 3.
     */
    public int countFinishedSlots() {
        int finishedSlots = 0;

        for (TaskSlot slot : tourSlots) {
            if (slot.getClientStatus() == TaskSlotStateHistory.STATE_FINISHED
                    || slot.getClientStatus() == TaskSlotStateHistory.STATE_CANCLED)
                finishedSlots++;
        }

        return finishedSlots;
    }

    /**
     * Returns the id of the first running slot in list order, or null when no slot is running or
     * the list is empty.
     */
    public UUID getRunningSlotId() {

        for (TaskSlot slot : tourSlots) {
            if (slot.getClientStatus() == TaskSlotStateHistory.STATE_RUNNING)
                return slot.getId();
        }

        return null;
    }

    public int countPausedSlots() {
        int pausedSlots = 0;

        for (TaskSlot slot : tourSlots) {
            if (slot.getClientStatus() == TaskSlotStateHistory.STATE_STOPPED) {
                pausedSlots++;
            }
        }

        return pausedSlots;
    }


}
