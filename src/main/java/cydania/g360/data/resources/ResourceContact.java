/*
 * Holds one contact record keyed by a UUID: a display name, three phone numbers, two email
 * addresses, a fax number and a homepage. getObjectFromCursor builds an instance from one database
 * row, turning the binary oid column into the id and copying each text column through its setter.
 * The rest is plain get and set access with no other shared state.
 */
package cydania.g360.data.resources;

import android.database.Cursor;

import cydania.g360.data.AbstractMomentEntity;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.UUID;

public class ResourceContact extends AbstractMomentEntity<UUID>
{
    private String display_name;

    private String phone_fixed;
    private String phone_work;
    private String phone_mobile;

    private String email1;
    private String email2;

    private String fax;

    private String homepage_url;

    public ResourceContact()
    {
        super(UUID.class);
    }

    /**
     * Reads only the row the cursor is currently positioned on, so the caller must move the cursor
     * there first. Columns are found by name on every call, so the column order of the query does
     * not matter.
     */
    public static ResourceContact getObjectFromCursor(Cursor cursor)
    {
        ResourceContact rc = new ResourceContact();
        // The id column holds bytes, not text, so it is converted to a UUID before setId.
        rc.setId(UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor.getColumnIndex("oid"))));
        rc.setDisplay_name(cursor.getString(cursor.getColumnIndex("display_name")));
        rc.setPhone_fixed(cursor.getString(cursor.getColumnIndex("phone_fixed")));
        rc.setPhone_work(cursor.getString(cursor.getColumnIndex("phone_work")));
        rc.setPhone_mobile(cursor.getString(cursor.getColumnIndex("phone_mobile")));
        rc.setEmail1(cursor.getString(cursor.getColumnIndex("email1")));
        rc.setEmail2(cursor.getString(cursor.getColumnIndex("email2")));
        rc.setFax(cursor.getString(cursor.getColumnIndex("fax")));
        rc.setHomepage_url(cursor.getString(cursor.getColumnIndex("hompage_url")));
        return rc;
    }

    public String getDisplay_name()
    {
        return display_name;
    }

    public void setDisplay_name(String display_name)
    {
        this.display_name = display_name;
    }

    public String getPhone_fixed()
    {
        return phone_fixed;
    }

    public void setPhone_fixed(String phone_fixed)
    {
        this.phone_fixed = phone_fixed;
    }

    public String getPhone_work()
    {
        return phone_work;
    }

    public void setPhone_work(String phone_work)
    {
        this.phone_work = phone_work;
    }

    public String getPhone_mobile()
    {
        return phone_mobile;
    }

    public void setPhone_mobile(String phone_mobile)
    {
        this.phone_mobile = phone_mobile;
    }

    public String getEmail1()
    {
        return email1;
    }

    public void setEmail1(String email1)
    {
        this.email1 = email1;
    }

    public String getEmail2()
    {
        return email2;
    }

    public void setEmail2(String email2)
    {
        this.email2 = email2;
    }

    public String getFax()
    {
        return fax;
    }

    public void setFax(String fax)
    {
        this.fax = fax;
    }

    public String getHomepage_url()
    {
        return homepage_url;
    }

    public void setHomepage_url(String homepage_url)
    {
        this.homepage_url = homepage_url;
    }

    /**
     * Contacts report no entity history type and return null instead of a type constant.
     */
    @Override
    public String getEntityHistoryType()
    {
        return null;
    }

}
