/*
 * Represents a named group of resources that may sit under a parent group, built from a database
 * row by getObjectForCursor. The row supplies the id, name, rgt_oid value and optional parent id.
 * The name path and resource list are set separately, and the add methods create the list lazily.
 * Groups sort by name through compareTo.
 */
package cydania.g360.data.resources;

import android.database.Cursor;

import cydania.g360.data.AbstractMomentEntity;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ResourceGroup extends AbstractMomentEntity<UUID> implements Comparable<ResourceGroup>
{
    public static final int TYPE_OE = 1;
    public static final int TYPE_VEHICLE_CATEGORY = 5;
    public static final int TYPE_PLACE = 3;

    private String name;
    private String namePath;
    private int rgt_id;
    private UUID parent_oid;

    private ArrayList<Resource> resources;

    public ResourceGroup()
    {
        super(UUID.class);
    }

    /**
     * A NULL parent_oid column yields a null parent, meaning no parent group. The blob conversion
     * is applied only when a value is present.
     */
    public static ResourceGroup getObjectForCursor(Cursor cursor)
    {
        ResourceGroup resourceGroup = new ResourceGroup();
        resourceGroup.setId(UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor.getColumnIndex("oid"))));
        resourceGroup.setName(cursor.getString(cursor.getColumnIndex("name")));
        // The rgt_oid column is read as an int and stored as rgt_id.
        resourceGroup.setRgt_id(cursor.getInt(cursor.getColumnIndex("rgt_oid")));
        if(cursor.isNull(cursor.getColumnIndex("parent_oid")))
        {
            resourceGroup.setParent_oid(null);
        }
        else
        {
            resourceGroup.setParent_oid(UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor.getColumnIndex("parent_oid"))));
        }
        return resourceGroup;
    }

    public int getRgt_id()
    {
        return rgt_id;
    }

    public void setRgt_id(int rgt_id)
    {
        this.rgt_id = rgt_id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public UUID getParent_oid()
    {
        return parent_oid;
    }

    public void setParent_oid(UUID parent_oid)
    {
        this.parent_oid = parent_oid;
    }

    public String getNamePath()
    {
        return namePath;
    }

    public void setNamePath(String namePath)
    {
        this.namePath = namePath;
    }

    public ArrayList<Resource> getResources()
    {
        return resources;
    }

    /**
     * Stores the passed list object itself, so later add calls also change the caller's list.
     */
    public void setResources(ArrayList<Resource> resources)
    {
        this.resources = resources;
    }

    /**
     * The list is created on first add, so a group that never received resources returns null from
     * getResources rather than an empty list.
     */
    public void addResource(Resource r)
    {
        if(resources == null)
        {
            resources = new ArrayList<Resource>();
        }
        resources.add(r);
    }

    /**
     * Uses String.compareTo on the names, which is case-sensitive, so "Zone" sorts before "area".
     */
    @Override
    public int compareTo(ResourceGroup obj)
    {
        return name.compareTo(obj.getName());
    }

    public void addResources(List<Resource> lisRes)
    {
        if(resources == null)
        {
            resources = new ArrayList<Resource>();
        }
        resources.addAll(lisRes);
        
    }
}
