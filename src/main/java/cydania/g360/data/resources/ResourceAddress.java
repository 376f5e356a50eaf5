/*
 * Holds a postal address with optional coordinates and the detail fields stair case, floor and
 * door number. getFromDBCursor reads a row and toContentValues writes one, using the same column
 * names. Resource.isGeoCoded uses isGeoCoded here when the resource's own coordinates are unset.
 */
package cydania.g360.data.resources;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.AbstractMomentEntity;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.UUID;

public class ResourceAddress extends AbstractMomentEntity<UUID> {


	private String street;
	private String house_number;
	private String postal_code;
	private String city;
	private String country;
	private float latitude;
	private float longitude;
	private String stair_case;
	private String floor;
	private String door_number;
	private UUID mandator;

	/**
	 * Returns null for the history type this entity reports.
	 */
	@Override
	public String getEntityHistoryType() {
		return null;
	}

	public ResourceAddress() {
		super(UUID.class);
	}

	/**
	 * Text columns are copied as they are, so SQL NULL stays null. Latitude, longitude and
	 * mandator_id are read only when not NULL and otherwise stay 0, 0 and null.
	 */
	public static ResourceAddress getFromDBCursor(Cursor cursor){
		ResourceAddress retVal = new ResourceAddress();
		retVal.setId(UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor.getColumnIndex("oid"))));
		retVal.setCountry(cursor.getString(cursor.getColumnIndex("country")));
		retVal.setPostal_code(cursor.getString(cursor.getColumnIndex("postal_code")));
		retVal.setCity(cursor.getString(cursor.getColumnIndex("city")));
		retVal.setStreet(cursor.getString(cursor.getColumnIndex("street")));
		retVal.setHouse_number(cursor.getString(cursor.getColumnIndex("house_number")));
		
		retVal.setFloor(cursor.getString(cursor.getColumnIndex("floor")));
		retVal.setStair_case(cursor.getString(cursor.getColumnIndex("stair_case")));
		retVal.setDoor_number(cursor.getString(cursor.getColumnIndex("door_number")));
	
		if (cursor.isNull(cursor.getColumnIndex("latitude")) == false)
		retVal.setLatitude(cursor.getFloat(cursor.getColumnIndex("latitude")));
		
		if (cursor.isNull(cursor.getColumnIndex("longitude")) == false)
		retVal.setLongitude(cursor.getFloat(cursor.getColumnIndex("longitude")));

		if (cursor.isNull(cursor.getColumnIndex("mandator_id")) == false)
		retVal.setMandator(UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor.getColumnIndex("mandator_id"))));

		return retVal;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public void setHouse_number(String house_number) {
		this.house_number = house_number;
	}

	public void setPostal_code(String postal_code) {
		this.postal_code = postal_code;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public boolean isGeoCoded() {
		// Both coordinates must be nonzero; an address on latitude or longitude exactly 0 reads as
		// not geocoded.
		if (this.latitude != 0 && this.longitude != 0)  {
			return true;
		}
		return false;
	}

	public float getLatitude() {
		return latitude;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public float getLongitude() {
		return longitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public String getMainAdressString() {
		// Fields are joined by single spaces in the order country, postal code, city, street,
		// house number. A null field appears as the text "null", because string concatenation
		// turns null into that word.
		return this.country + " " + this.postal_code + " " + this.city + " " + this.street + " " + this.house_number;
	}
    public boolean hasAddressDetails(){
        // Null and empty strings both count as missing; one non-empty detail field is enough to
        // return true.
        if((stair_case==null || stair_case.equals("")) && (floor==null || floor.equals(""))
            && (door_number==null || door_number.equals(""))){
            return false;
        }else{
            return true;
        }
    }

	public String getStair_case() {
		return stair_case;
	}

	public void setStair_case(String stair_case) {
		this.stair_case = stair_case;
	}

	public String getFloor() {
		return floor;
	}

	public void setFloor(String floor) {
		this.floor = floor;
	}

	public String getDoor_number() {
		return door_number;
	}

	public void setDoor_number(String door_number) {
		this.door_number = door_number;
	}
    public String getAddressDetailsString(){
        // Non-empty detail fields are joined with "/" in the order stair case, floor, door, so
        // stair case "2", an empty floor and door "5" give "2/5". The result is empty when all
        // three are missing.
        String retVal="";
        if(this.stair_case!=null && !this.stair_case.equals("")){
            retVal += this.stair_case;
        }
        if(this.floor!=null && !this.floor.equals("")){
            if(!retVal.equals("")){
                retVal += "/";
            }
            retVal += this.floor;
        }
        if(this.door_number!=null && !this.door_number.equals("")){
           if(!retVal.equals("")){
               retVal += "/";
           }
            retVal += this.door_number;
        }
        return retVal;
    }

	public ContentValues toContentValues() {
		ContentValues contentValues = new ContentValues();
		contentValues.put("oid", UUIDHelper.UUIDToByteArray(getId()));
		contentValues.put("country", country);
		contentValues.put("postal_code", postal_code);
		contentValues.put("city", city);
		contentValues.put("street", street);
		contentValues.put("house_number", house_number);
		contentValues.put("floor", floor);
		contentValues.put("stair_case", stair_case);
		contentValues.put("door_number", door_number);
		
		// A zero coordinate is not put. An insert then leaves the column NULL, which
		// getFromDBCursor reads back as 0, the same unset meaning isGeoCoded uses. An update
		// leaves any value already stored.
		if(getLatitude() != 0) {
			contentValues.put("latitude", latitude);
		}

		if(getLongitude() != 0) {
			contentValues.put("longitude", longitude);
		}
		contentValues.put("mandator_id", UUIDHelper.UUIDToByteArray(mandator));
		return contentValues;
	}

	public UUID getMandator() {
		return mandator;
	}

	public void setMandator(UUID mandator) {
		this.mandator = mandator;
	}

	public String getStreet() {
		return street;
	}

	public String getHouse_number() {
		return house_number;
	}

	public String getPostal_code() {
		return postal_code;
	}

	public String getCity() {
		return city;
	}

	public String getCountry() {
		return country;
	}
}
