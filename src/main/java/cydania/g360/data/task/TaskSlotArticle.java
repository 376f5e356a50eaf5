/*
 * Represents an article line attached to a task slot, identified by a UUID set once in the
 * constructor through AbstractMomentEntity. It carries ordered, delivered and returned quantities,
 * a unit price and unit name, a VAT value, and creation and modification data, all exposed through
 * getters. Only priority and the active flag have setters here.
 */
package cydania.g360.data.task;

import android.database.Cursor;

import cydania.g360.data.AbstractMomentEntity;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.UUID;

public class TaskSlotArticle extends AbstractMomentEntity<UUID> {

    public TaskSlotArticle(UUID oid) {
        // Passes the id type to the base entity before the id itself is set.
        super(UUID.class);
        this.setId(oid);
    }

    private UUID _slotOid;
    private long _dateCreated;
    private long _dateModified;
    private int _priority;
    private int _creationType;
    private UUID _modifierOid;
    private String _foreignKey;
    private String _articleNumber;
    private String _articleName;
    private String _articleDescription;
    private int _vat;
    private double _pricePerUnit;
    private String _unitName;
    private double _countOrdered;
    private double _countDelivered;
    private double _countRetour;
    private boolean _active;
    private UUID _parentOid;
    private boolean _isVisible;

    /**
     * Builds an article from the cursor's current row using only the "oid" blob column, converted
     * to a UUID. Every other field keeps its Java default of null, 0 or false. getColumnIndex
     * returns -1 when the column is absent.
     */
    public static TaskSlotArticle getObjectFromCursor(Cursor cursor) {
        UUID oid = UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor.getColumnIndex("oid")));
        TaskSlotArticle todo = new TaskSlotArticle(oid);
        return todo;
    }

    public int getPriority(){
        return this._priority;
    }

    public void setPriority(int priority){
        _priority = priority;
    }

    public UUID getSlotOid() {
        return _slotOid;
    }

    public String getArticleNumber() {
        return _articleNumber;
    }

    public String getArticleName() {
        return _articleName;
    }

    public String getArticleDescription() {
        return _articleDescription;
    }

    public double getPricePerUnit() {
        return _pricePerUnit;
    }

    public String getUnitName() {
        return _unitName;
    }

    public double getCountOrdered() {
        return _countOrdered;
    }

    public double getCountDelivered() {
        return _countDelivered;
    }

    public boolean getActive() {
        return _active;
    }

    public void setActive(boolean value) {
        _active = value;
    }

    public UUID getParentOid() {
        return _parentOid;
    }

    public long getDateCreated() {
        return _dateCreated;
    }

    public long getDateModified() {
        return _dateModified;
    }

    public int getCreationType() {
        return _creationType;
    }

    public String getForeignKey() {
        return _foreignKey;
    }

    public UUID getModifierOid() {
        return _modifierOid;
    }

    public double getCountRetour() {
        return _countRetour;
    }

    public boolean getIsVisible() {
        return _isVisible;
    }

    public int getVat() {
        return _vat;
    }
}
