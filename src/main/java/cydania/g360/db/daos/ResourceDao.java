/*
 * Reads Resource rows keyed by the oid column and offers filtered lookups. Type and plannable
 * filtering loads every resource and checks each one in memory. Group membership is resolved in
 * SQL through the Resource2Group link table.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.resources.Resource;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ResourceDao extends AbstractDao<Resource, UUID> {

    @Override
    protected Resource getObject(Cursor c) {
        return Resource.getObjectForCursor(c);
    }

    /**
     * Passing null for plannable disables that filter, so this returns all resources of the type.
     */
    public List<Resource> getForType(int typeId) {
        return getFiltered(typeId, null);
    }

    /**
     * A typeId of 0 and a null plannable each mean "no restriction"; for example getFiltered(0,
     * true) keeps every plannable resource of any type.
     */
    public List<Resource> getFiltered(int typeId, Boolean plannable) {
        List<Resource> resources = new ArrayList<>();
        for (Resource r : getAll()) {
            if (plannable != null && plannable != r.isPlannable())
                continue;
            if (typeId != 0 && typeId != r.getResType())
                continue;
            resources.add(r);
        }
        return resources;
    }

    @Override
    protected String getTableName() {
        return "Resource";
    }

    @Override
    protected String getIdColumn(){
        return "oid";
    }

    @Override
    protected ContentValues entityToContentValues(Resource entity) {
        return null;
    }

    /**
     * The subselect collects r_oid values of links whose rg_oid equals the group id, given as a
     * hex blob literal; returns an empty or full list from getRaw.
     */
    public List<Resource> getResourcesForResGroup(UUID resourceGroupId)
    {
        String sql = String.format("Select * From %s Where oid in (Select %s From %s Where %s=X'%s')", getTableName(), "r_oid", "Resource2Group", "rg_oid", UUIDHelper.ToQueryString(resourceGroupId));
        List<Resource> resources = getRaw(sql);
        return resources;
    }
}
