/*
 * Declares a lookup of task slot articles by the id of their task slot.
 */
package cydania.g360.db.daointerfaces;

import cydania.g360.data.task.TaskSlotArticle;

import java.util.List;
import java.util.UUID;

public interface ITaskSlotArticleDao {
    List<TaskSlotArticle> getBySlotId(UUID slotId);
}
