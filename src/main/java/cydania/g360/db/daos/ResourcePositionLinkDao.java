/*
 * Reads and writes ResourcePositionLink rows keyed by oid, with each entity converting itself.
 * Lookups per resource sort by date_valid descending, so the newest link comes first. The "latest"
 * queries depend on that ordering or on a correlated subquery.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.assettracking.ResourcePositionLink;
import cydania.g360.db.daointerfaces.IResourcePositionLinkDao;
import cydania.g360.util.EntityHelper;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.List;
import java.util.UUID;

public class ResourcePositionLinkDao extends AbstractDao<ResourcePositionLink, UUID> implements IResourcePositionLinkDao {

    @Override
    protected ResourcePositionLink getObject(Cursor cursor) {
        return ResourcePositionLink.getFromDBCursor(cursor);
    }

    @Override
    protected String getTableName() {
        return "ResourcePositionLink";
    }

    @Override
    protected String getIdColumn(){
        return "oid";
    }

    @Override
    protected ContentValues entityToContentValues(ResourcePositionLink entity) {
        return entity.toContentValues();
    }

    /**
     * Sorting by date_valid descending is what lets getLastByResourceId take element 0 as the
     * newest link.
     */
    @Override
    public List<ResourcePositionLink> getByResourceId(UUID resourceId) {
        return getByGuids("r_oid", EntityHelper.entityToList(resourceId), null, "date_valid desc");
    }

    /**
     * Returns null when the resource has no links.
     */
    @Override
    public ResourcePositionLink getLastByResourceId(UUID resourceId) {
        List<ResourcePositionLink> uuidResourcePositionLinks = getByResourceId(resourceId);
        if (EntityHelper.listIsNullOrEmpty(uuidResourcePositionLinks))
            return null;
        else
            return uuidResourcePositionLinks.get(0);
    }

    /**
     * Keeps a row only if it points to resourceId and no row for the same r_oid has a later
     * date_valid. For example, if a resource linked to X and later to Y, querying X returns
     * nothing for it. Ties on the newest date all remain.
     */
    @Override
    public List<ResourcePositionLink> getActiveLinksForResourceId(UUID resourceId) {
        StringBuilder sb = new StringBuilder("select r1.*").append(" from ").append(getTableName())
                .append(" r1 where ")
                .append("resource_link_oid").append(" = X\'")
                .append(UUIDHelper.ToQueryString(resourceId)).append("\' and not exists(select * from ")
                .append(getTableName()).append(" r2 where r2.")
                .append("r_oid").append(" = r1.")
                .append("r_oid").append(" and ")
                .append("r2.").append("date_valid")
                .append(" > r1.").append("date_valid").append(")");
        return getRaw(sb.toString());
    }
}
