/*
 * Maps TaskSlotArticle entities, with their prices, counts and VAT, to the TaskSlotArticle table
 * and reads them by slot.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.task.TaskSlotArticle;
import cydania.g360.db.daointerfaces.ITaskSlotArticleDao;
import cydania.g360.util.EntityHelper;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.List;
import java.util.UUID;

public class TaskSlotArticleDao extends AbstractDao<TaskSlotArticle, UUID> implements ITaskSlotArticleDao {

    @Override
    protected TaskSlotArticle getObject(Cursor cur) {
        return TaskSlotArticle.getObjectFromCursor(cur);
    }

    @Override
    protected ContentValues entityToContentValues(TaskSlotArticle row) {
        final ContentValues values = new ContentValues();

        // Each UUID column (oid, slot_oid, parent_oid, modifier_oid) is stored in UUIDHelper's
        // byte form. The other columns are passed as their getters return them.
        values.put("oid", UUIDHelper.UUIDToByteArray(row.getId()));
        values.put("priority", row.getPriority());
        values.put("slot_oid", UUIDHelper.UUIDToByteArray(row.getSlotOid()));
        values.put("article_number", row.getArticleNumber());
        values.put("article_name", row.getArticleName());
        values.put("article_description", row.getArticleDescription());
        values.put("price_per_unit", row.getPricePerUnit());
        values.put("unit_name", row.getUnitName());
        values.put("count_ordered", row.getCountOrdered());
        values.put("count_delivered", row.getCountDelivered());
        values.put("active", row.getActive());
        values.put("parent_oid", UUIDHelper.UUIDToByteArray(row.getParentOid()));
        // These dates are written without division by 1000, unlike the millisecond dates in the
        // other DAOs here, so the entity must already hold them in the column's unit.
        values.put("date_created", row.getDateCreated());
        values.put("date_modified", row.getDateModified());
        values.put("creation_type", row.getCreationType());
        values.put("foreign_key", row.getForeignKey());
        values.put("modifier_oid", UUIDHelper.UUIDToByteArray(row.getModifierOid()));
        values.put("count_retour", row.getCountRetour());
        values.put("is_visible", row.getIsVisible());
        values.put("vat", row.getVat());

        return values;
    }

    @Override
    protected String getTableName() {
        return "TaskSlotArticle";
    }

    @Override
    public List<TaskSlotArticle> getBySlotId(UUID slotId) {
        // The slot id becomes a one-element list for getByGuids, which matches it against
        // slot_oid.
        return getByGuids("slot_oid", EntityHelper.entityToList(slotId));
    }
}
