/*
 * Holds one bucket built by TaskFilter: the group key, the filter that created it, the slots added
 * to it in order, and an optional distance string. TaskFilter.groupElementForSingleTask sets that
 * distance and TaskFilter.sortGroups parses it.
 */
package cydania.g360.data.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TaskGroup {

    private List<TaskSlot> groupElements;

    private String id;

    private TaskFilter filter;

    private String distance;

    public TaskGroup(String id, TaskFilter filter) {
        this.id = id;
        this.filter = filter;
        this.groupElements = new ArrayList<TaskSlot>();
    }

    public void addGroupElement(TaskSlot slot) {
        this.groupElements.add(slot);

    }

    public String getId() {
        return this.id;
    }

    public TaskFilter getFilter() {
        return this.filter;
    }

    /**
     * Returns the live list, which TaskFilter.sortGroups also reads for its element count.
     */
    public List<TaskSlot> getGroupElements() {
        return groupElements;
    }

    /**
     * Counts slots per label of their task description's "TypeName" constant. For example, two
     * slots labeled Repair and one labeled Check give {Repair=2, Check=1}.
     */
    public HashMap<String, Integer> getGroupElementsForTaskDescriptions() {

        HashMap<String, Integer> mapTaskSlotsForTaskDescription = new HashMap<String, Integer>();

        for (TaskSlot taskSlot : groupElements) {
            String nameOfDescription = taskSlot.getTask().getTaskDescription().getTaskConstant("TypeName").getLabel();
            if (mapTaskSlotsForTaskDescription.containsKey(nameOfDescription)) {
                int countOfDescription = mapTaskSlotsForTaskDescription.get(nameOfDescription);
                countOfDescription++;
                mapTaskSlotsForTaskDescription.put(nameOfDescription, countOfDescription);
            } else {
                mapTaskSlotsForTaskDescription.put(nameOfDescription, 1);
            }
        }

        return mapTaskSlotsForTaskDescription;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }
}
