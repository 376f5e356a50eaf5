/*
 * Reads ResourceGroup rows and finds groups by type, by member resource or by name. Membership
 * queries go through the Resource2Group link table, with resource ids given as hex blob literals.
 * Single-result lookups return the first row or null.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.resources.ResourceGroup;
import cydania.g360.util.EntityHelper;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.List;
import java.util.UUID;

public class ResourceGroupDao extends AbstractDao<ResourceGroup, UUID> {

    @Override
    protected ResourceGroup getObject(Cursor cursor) {
        return ResourceGroup.getObjectForCursor(cursor);
    }

    @Override
    protected String getTableName() {
        return "ResourceGroup";
    }

    @Override
    protected ContentValues entityToContentValues(ResourceGroup entity) {
        return null;
    }

    /**
     * Both conditions must hold: the group's rgt_oid equals TypeId, and a link row ties the group
     * to the resource.
     */
    public List<ResourceGroup> getResourceGroupsForTypeAndResId(int TypeId, UUID ResourceId)
    {
        String sql = String.format("Select * From %s Where %s=%d And oid in (Select %s From %s Where %s=X'%s')", getTableName(), "rgt_oid", TypeId, "rg_oid", "Resource2Group", "r_oid", UUIDHelper.ToQueryString(ResourceId));
        List<ResourceGroup> resourceGroups = getRaw(sql);
        return resourceGroups;
    }

    /**
     * The int type id is turned into a one-element string list to fit getByColumn's value-list
     * form.
     */
    public List<ResourceGroup> getResourceGroupsForType(int typeId)
    {
        List<ResourceGroup> resourceGroups = getByColumn("rgt_oid", EntityHelper.entitiesToStringList(new Integer[] {typeId}));
        return resourceGroups;
    }

    /**
     * Joins groups to their link rows, so each row also carries r_oid and rg_oid; results are
     * ordered by group oid.
     */
    public List<ResourceGroup> getResourceGroupsForResId(UUID resId)
    {
        String sql = String.format("Select rg.*, r2g.r_oid, r2g.rg_oid from %s rg, %s r2g Where r2g.r_oid = X'%s' And r2g.rg_oid = rg.oid order by rg.oid", "ResourceGroup", "Resource2Group", UUIDHelper.ToQueryString(resId));
        List<ResourceGroup> resourceGroups = getRaw(sql);
        return resourceGroups;
    }

    /**
     * String.valueOf turns a null name into the text "null". LIKE in SQLite ignores ASCII case,
     * and % or _ in the name act as wildcards; the first match is returned, or null if there is
     * none.
     */
    public ResourceGroup getResourceGroupByName(String name)
    {
        // single quotes are doubled so the name stays inside the SQL literal
        String sql = String.format("name like '%s'", String.valueOf(name).replace("'", "''"));
        List<ResourceGroup> tmp = get(sql);
        if (EntityHelper.listIsNullOrEmpty(tmp))
            return null;
        else
            return tmp.get(0);
    }
}
