/*
 * Static helpers over lists of AbstractMomentEntity and plain collections. getOids collects ids in
 * first-seen order without duplicates, and addToList uses it to merge two entity lists by id. The
 * getCacheDirtyOids pair does the same id collection from a list or a map, keeping only entities
 * that report isCacheDirty. The remaining methods wrap arrays, single objects and collections into
 * new ArrayLists or test a list for null or emptiness.
 */
package cydania.g360.util;

import cydania.g360.data.AbstractMomentEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class EntityHelper {

    public static final UUID GUID_EMPTY = UUID.fromString("00000000-0000-0000-0000-000000000000");

    /**
     * Duplicate ids are dropped with a linear contains check, so the cost grows with the square of
     * the list size; order follows the first occurrence.
     */
    public static <T extends AbstractMomentEntity> List<UUID> getOids(List<T> collection) {

        List<UUID> result = new ArrayList<>();
        UUID oid;
        for (T entity: collection) {
            oid = (UUID) entity.getId();
            if(!result.contains(oid)){
                result.add(oid);
             }
        }

        return result;
    }

    /**
     * Merges two lists by id, and entries of source win when ids clash. Example: source [A1] and
     * ref [A2, B], where A1 and A2 share an id, give [B, A1]: ref entries come first, then all of
     * source. When source is null or empty, or ref is null, ref itself is returned rather than a
     * new list.
     */
    public static <T extends AbstractMomentEntity> List<T> addToList(List<T> source, List<T> ref) {

        if(listIsNullOrEmpty(source) || ref == null) {
            return ref;
        } else {
            List<T> result = new ArrayList<>();
            List<UUID> sourceOids = EntityHelper.getOids(source);

            for (T entity: ref) {

                // Add entity to the list...
                if(!sourceOids.contains(entity.getId()))
                    result.add(entity);

            }

            result.addAll(source);
            return result;
        }
    }

    public static <T extends AbstractMomentEntity, TId extends Serializable> List<TId> getCacheDirtyOids(final List<T> collection) {

        List<TId> result = new ArrayList<>();
        TId oid;

        for (T entity : collection) {
            // The id is cast to the caller's TId without a runtime check.
            oid = (TId)entity.getId();

            if (entity.isCacheDirty() && !result.contains(oid)) {
                result.add(oid);
            }
        }

        return result;
    }

    /**
     * Ids are taken from the map keys rather than from the entities, and a value that is not
     * cache-dirty is skipped.
     */
    public static <T extends AbstractMomentEntity, TId extends Serializable> List<TId> getCacheDirtyOids(final Map<TId, T> map) {
        List<TId> result = new ArrayList<>();
        TId oid;

        for(Map.Entry<TId, T> entry : map.entrySet()) {
            oid = entry.getKey();

            if (entry.getValue().isCacheDirty() && !result.contains(oid)) {
                result.add(oid);
            }
        }

        return result;
    }

    public static <T> List<T> arrayToList(T[] objArray) {
        List<T> list = new ArrayList<>(objArray.length);
        Collections.addAll(list, objArray);
        return list;
    }

    public static <T> List<T> entityToList(T entity) {
        List<T> entities = new ArrayList<>();
        entities.add(entity);
        return entities;
    }

    public static <T> List<T> collectionToList(Collection<T> collection) {
        return new ArrayList<>(collection);
    }

    public static <T> boolean listIsNullOrEmpty(List<T> list) {
        return list == null || list.isEmpty();
    }

    /**
     * String.valueOf turns a null element into the text "null" rather than failing.
     */
    public static <T> List<String> entitiesToStringList(T... elements) {
        List<String> elementList = new ArrayList<>();

        for(Object element : elements) {
            elementList.add(String.valueOf(element));
        }

        return elementList;
    }

}
