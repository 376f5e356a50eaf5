package cydania.g360.data.task;

import android.text.TextUtils;

import cydania.g360.data.resources.ResourceAddress;
import cydania.g360.cydania.construction.BoundingBox;
import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.helper.MapHelper;

/**
 * Adress Object. This is used for the "address" attribute of a slot. This
 * Object has the same attributes structure as a "ResourceAddress", but it can
 * ONLY be applied in slots (as an encoded String).
 * 
 */
public class TaskAddress {

	public final static String COUNTRY = "Land";
	public final static String PLZ = "Plz";
	public final static String TOWN = "Ort";
	public final static String STREET = "Stra\u00dfe";
	public final static String NUMBER = "Nr";
	public final static String STAIRS = "Stiege";
	public final static String FLOOR = "Etage";
	public final static String DOORNR = "Tür";

	private String country;
	private String plz;
	private String city;
	private String street;
	private String number;
	private String stairs;
	private String floor;
	private String doorNr;
	private String description;
	private String info;
	private boolean isGeocoded;

	private double latitude;
	private double longitude;

	/**
	 * Parses eight ';'-separated fields in this order:
	 * country;plz;city;street;number;stairs;floor;door. "AT;1010;Wien;Ring;1;2;3;4" gives doorNr
	 * "4", and empty fields become empty strings. With fewer than seven ';', indexOf returns -1
	 * and substring throws. A null string leaves all address fields null.
	 */
	public TaskAddress(String encodedAdress, String geocode, String descString,
			String info) {
		if (encodedAdress != null) {
			this.country = encodedAdress.substring(0,
					encodedAdress.indexOf(';'));
			encodedAdress = encodedAdress.substring(encodedAdress.indexOf(';')
					+ 1);
			this.plz = encodedAdress.substring(0, encodedAdress.indexOf(';'));
			encodedAdress = encodedAdress.substring(encodedAdress.indexOf(';')
					+ 1);
			this.city = encodedAdress.substring(0, encodedAdress.indexOf(';'));
			encodedAdress = encodedAdress.substring(encodedAdress.indexOf(';')
					+ 1);
			this.street = encodedAdress.substring(0, encodedAdress.indexOf(';'));
			encodedAdress = encodedAdress.substring(encodedAdress.indexOf(';')
					+ 1);
			this.number = encodedAdress.substring(0, encodedAdress.indexOf(';'));
			encodedAdress = encodedAdress.substring(encodedAdress.indexOf(';')
					+ 1);
			this.stairs = encodedAdress.substring(0, encodedAdress.indexOf(';'));
			encodedAdress = encodedAdress.substring(encodedAdress.indexOf(';')
					+ 1);
			this.floor = encodedAdress.substring(0, encodedAdress.indexOf(';'));
			encodedAdress = encodedAdress.substring(encodedAdress.indexOf(';')
					+ 1);
			// Everything after the seventh ';' becomes doorNr, including any further ';'.
			this.doorNr = encodedAdress;
		}
		// Expects "latitude;longitude" with latitude first, e.g. "48.2;16.37". A missing second
		// part or a non-numeric value throws. Without a geocode, latitude and longitude stay 0.0.
		if (geocode != null) {
			String[] geocode1 = geocode.split(";");
			this.latitude = Double.parseDouble(geocode1[0]);
			this.longitude = Double.parseDouble(geocode1[1]);
			this.isGeocoded = true;
		} else
			this.isGeocoded = false;

		this.description = descString;
		this.info = info;
	}

	public String getAddressInfo() {
		return info;
	}

	/**
	 * The LAT of the Geocoded Task Address
	 * 
	 * @return
	 */
	public double getLatitude() {
		return latitude;
	}

	/**
	 * The LNG of the Geocoded Task Address
	 * 
	 * @return
	 */
	public double getLongitude() {
		return longitude;
	}

	public String getCountry() {
		return country;
	}

	public String getPlz() {
		return plz;
	}

	public String getCity() {
		return city;
	}

	public String getStreet() {
		return street;
	}

	public String getNumber() {
		return number;
	}

	public String getStairs() {
		return stairs;
	}

	public String getFloor() {
		return floor;
	}

	public String getDoorNr() {
		return doorNr;
	}

	/**
	 * 
	 * @return The full human-readable Address String
	 */
	public String getAddressLine() {
		return description;
	}

	/**
	 * If another value than NULL was added as a GeoCode to this TaskAddress, it
	 * is flagged as "isGeoded".
	 * 
	 * @return
	 */
	public boolean isGeocoded() {
		return isGeocoded;
	}

	/**
	 * Returns appropriate Value for a String key
	 * 
	 * @param key
	 * @return
	 */
	public String getValueForKey(String key) {
		// The key names here differ from the label constants. An unknown key returns the
		// "WRONGTYPE!" marker instead of null, and a null key throws. Keep this key set in step
		// with getLabelForKey.
		if (key.equals("country"))
			return this.country;
		else if (key.equals("postal"))
			return this.plz;
		else if (key.equals("town"))
			return this.city;
		else if (key.equals("street"))
			return this.street;
		else if (key.equals("number"))
			return this.number;
		else if (key.equals("stairs"))
			return this.stairs;
		else if (key.equals("floor"))
			return this.floor;
		else if (key.equals("door"))
			return this.doorNr;
		else
			return "WRONGTYPE!";
	}

	/**
	 * Returns appropriate Label for a String key
	 * 
	 * @param key
	 * @return
	 */
	public String getLabelForKey(String key) {
		// Uses the same key set as getValueForKey, so both methods must be changed together.
		if (key.equals("country"))
			return TaskAddress.COUNTRY;
		else if (key.equals("postal"))
			return TaskAddress.PLZ;
		else if (key.equals("town"))
			return TaskAddress.TOWN;
		else if (key.equals("street"))
			return TaskAddress.STREET;
		else if (key.equals("number"))
			return TaskAddress.NUMBER;
		else if (key.equals("stairs"))
			return TaskAddress.STAIRS;
		else if (key.equals("floor"))
			return TaskAddress.FLOOR;
		else if (key.equals("door"))
			return TaskAddress.DOORNR;
		else
			return "WRONGTYPE!";
	}

	/**
	 * Convert this TaskAddress into a ResourceAddress. This can be saved via
	 * "SaveEntity" action.
	 * 
	 * @return
	 */
	public ResourceAddress toResourceAddress() {
		// Description and info are not carried over. Coordinates are narrowed to float, and a
		// non-geocoded address passes 0,0.
		ResourceAddress retAddress = new ResourceAddress();
		/* Checked */retAddress.setCity(this.getCity());
		/* Checked */retAddress.setCountry(this.getCountry());
		/* Checked */retAddress.setDoor_number(this.getDoorNr());
		/* Checked */retAddress.setFloor(this.getFloor());
		/* Checked */retAddress.setHouse_number(this.getNumber());
		/* Checked */retAddress.setLatitude((float) this.getLatitude());
		/* Checked */retAddress.setLongitude((float) this.getLongitude());
		/* Checked */retAddress.setPostal_code(this.getPlz());
		/* Checked */retAddress.setStair_case(this.getStairs());
		/* Checked */retAddress.setStreet(this.getStreet());
		return retAddress;
	}

    /**
     * Search for a query-String in the address description
     * 
     * @param query
     * @return TRUE if the description matches the query String, else FALSE
     */
	public boolean search(String query) {
		// Matches case-insensitively on the description only. A null query throws only when the
		// description is non-empty, and an empty query matches any non-empty description.
		if (!TextUtils.isEmpty(description)
				&& description.toLowerCase().contains(query.toLowerCase()))
			return true;
		else
			return false;

	}

    	/**
	* Returns the address main part
	* 
	* @return The address main part (country-postcode town, street)
	*/
	public String getAddressMainPartString() {
		// Joins whichever parts are present. AT, 1010, Wien and Ring give "AT-1010 Wien, Ring".
		// Without a city this becomes "AT-1010 Ring", and a city alone gives "Wien," with a
		// trailing comma.
		String addressString = "";
		if (!TextUtils.isEmpty(country)) {
			addressString += country;
		}
		if (!TextUtils.isEmpty(getPlz())) {
			addressString += TextUtils.isEmpty(addressString) ? getPlz()
					: "-" + getPlz();
		}
		if (!TextUtils.isEmpty(city)) {
			addressString += (TextUtils.isEmpty(addressString) ? "" : " ")
					+ city + ",";
		}
		if (!TextUtils.isEmpty(street)) {
			addressString += TextUtils.isEmpty(addressString) ? street
					: " " + street;
		}
		return addressString;
	}

	/**
	 * Set Extent as Bounding-Box.
	 * 
	 * For a geocoded TaskAddress a Boundingbox for a fixed zoom level is created around the point.
	 * @return
	 */
	public BoundingBox toBoundingBox() {
		/*
          Create a Square around the POI
         */
		int V_ZOOM = 14;
		final BoundingBox result;
		// Returns null when no geocode was given, so callers must check for it.
		if (isGeocoded()) {

			// Coordinate takes longitude first, then latitude.
			Coordinate coordinate = new Coordinate(getLongitude(), getLatitude());
			result = MapHelper.createBoundingBoxForZoomLvl(V_ZOOM, coordinate);
		} else
			result = null;
		return result;
	}
}
