package cydania.g360.data;

import cydania.g360.data.entityhistory.EntityHistoryEntry;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.UUIDHelper;

import java.io.Serializable;
import java.util.UUID;

/**
 * Base for stored entities keyed by an id of type T. idType decides how the id is turned into a
 * query argument.
 */
public abstract class AbstractMomentEntity<T extends Serializable> {

    private Class<T> idType;
    private T id;
    private boolean cacheDirty;

    /**
     * Leaves idType null, so getIdArgs always takes the String.valueOf branch for such instances.
     */
    public AbstractMomentEntity() {

    }

    public AbstractMomentEntity(Class<T> idType) {
        this.idType = idType;
    }

    public T getId() {
        return id;
    }

    public void setId(T id) {
        this.id = id;
    }

    /**
     * UUID ids go through UUIDHelper.ToQueryString. Any other id type uses String.valueOf, which
     * yields "null" when no id is set.
     */
    public String[] getIdArgs() {
        if (idType == UUID.class)
            return new String[] { UUIDHelper.ToQueryString((UUID) getId()) };
        else
            return new String[] { String.valueOf(getId()) };
    }

    public boolean isCacheDirty() {
        return cacheDirty;
    }

    public void setCacheDirty(boolean cacheDirty) {
        this.cacheDirty = cacheDirty;
    }
    
    /**
     * The base returns null, so history entries built here carry a null type unless a subclass
     * overrides this.
     */
    public String getEntityHistoryType() {
        return null;
    }

    /**
     * Creates a new {@link EntityHistoryEntry} entry for this entity using the current users Parkey.
     * 
     * @param mutationType
     *            the mutation type to set for the new {@link EntityHistoryEntry}
     * @return a new EntityHistoryEntry
     */
    public EntityHistoryEntry createEntityHistoryEntry(int mutationType) {
        return createEntityHistoryEntry(mutationType, null);
    }

    /**
     * Creates a new EntityHistoryEntry with a specific mutation type for an entity.
     * 
     * @param mutationType
     *            the action identifier (e.g. insert or update)
     * @param doneByParkey
     *            the ID of the user to set as mutant. If null, the current users Parkey will be used
     * @return a new EntityHistoryEntry
     */
    public EntityHistoryEntry createEntityHistoryEntry(int mutationType, UUID doneByParkey) {
        // A null doneByParkey is replaced by the current user's Parkey. UUID.fromString throws
        // IllegalArgumentException if that string is not in UUID form.
        return createEntityHistoryEntry(mutationType, null,
                doneByParkey == null ? UUID.fromString(Controller.get().Mosys_GetParkey()) : doneByParkey);
    }

    /**
     * Creates a new {@link EntityHistoryEntry} object to track a mutation on this entity.
     * 
     * @param mutationType
     *            (insert/update)
     * @return the created {@link EntityHistoryEntry}
     */
    public EntityHistoryEntry createEntityHistoryEntry(int mutationType, String comment, UUID doneByParkey) {
        // Only usable on UUID-keyed entities, because the id is cast to UUID; an Integer id makes
        // the cast throw ClassCastException.
        return new EntityHistoryEntry(UUID.randomUUID(), (UUID) getId(), getEntityHistoryType(), mutationType, null,
                doneByParkey, comment);
    }

    public Class<T> getIdType() {
        return idType;
    }
}
