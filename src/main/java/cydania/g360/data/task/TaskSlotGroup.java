/*
 * Holds a named list of task slots with a priority, plus image and background ints that start at 0
 * and are set only through their setters. The constructor takes slots, name and priority and keeps
 * the given list as is, and countSlots reports its size.
 */
package cydania.g360.data.task;

import java.util.List;

public class TaskSlotGroup {

    private String name;
    private List<TaskSlot> slots;

    private int prio;
    private int groupImage;
    private int background;

    public TaskSlotGroup(List<TaskSlot> slots, String name, int prio) {
        super();
        this.slots = slots;
        this.name = name;
        this.prio = prio;

    }


    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }


    public List<TaskSlot> getSlots() {
        return slots;
    }


    public void setSlots(List<TaskSlot> slots) {
        this.slots = slots;
    }


    public int getPrio() {
        return prio;
    }


    public void setPrio(int prio) {
        this.prio = prio;
    }


    public int getGroupImage() {
        return groupImage;
    }


    public void setGroupImage(int groupImage) {
        this.groupImage = groupImage;
    }

    /**
     * A null slot list counts as 0 slots instead of throwing, since both the constructor and the
     * setter accept null.
     */
    public int countSlots() {
        if (this.slots != null)
            return this.slots.size();

        return 0;
    }


    public int getBackground() {
        return background;
    }


    public void setBackground(int background) {
        this.background = background;
    }

}
