/*
 * Represents one map layer category: its display settings, its attribute schema and how its point
 * markers are drawn. Instances are built from a database cursor row, from a MapService or from a
 * VectorTile. The attribute descriptions and layout groups are parsed lazily from the XML config
 * string on first access. Several values are computed on demand and then cached in fields: file
 * blobs, object counts, the marker bitmap and the attribute lists. Sorting depends on the compare
 * mode, which must be set on each instance before a sort; otherwise only names are compared.
 */
package cydania.g360.data.geoobjects;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;

import cydania.g360.data.AbstractMomentEntity;
import cydania.g360.data.resources.EntityBlob;
import cydania.g360.data.task.LayoutGroup;
import cydania.g360.data.task.ObjectAttributeDesc;
import cydania.g360.data.value.Item;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.db.mbtiles.VectorTile;
import cydania.g360.cydania.featureservices.MapService;
import cydania.g360.cydania.helper.MapHelper;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.logic.datahandler.FileDataHandler;
import cydania.g360.util.DatabaseHelper;
import cydania.g360.util.EntityHelper;

import dravaria.android.aMobis.io.Base64Coder;
import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class GeoObjectCategory extends AbstractMomentEntity<UUID> implements
		Comparable<GeoObjectCategory> {

	/**
	 * Modes for compareTo, set per instance through setCompareMode. Any other value, including the
	 * default 0, compares by name only.
	 */
	public static final int COMPAREMODE_VISIBLE = 1;
	public static final int COMPAREMODE_TYPE = 2;
	public static final int COMPAREMODE_OBJECTCOUNT = 3;
	public static final int COMPAREMODE_GROUPNAME = 4;

	public static final String OBJECT_ATTRIBUTE_KEY_NAME = "KEYNAME";

	/**
	 * When false, getObjectCount and getPointCount skip the database query and return their cached
	 * value.
	 */
	private static boolean DEBUG_CALC_COUNT = false;

	private UUID _mandatorId;
	private boolean _active;
	private String _color;
	private String _config;
	private boolean drawImageObjectsForCategory;
	private String parent_categories;

	/**
	 * Raw type code. getObjectFromCursor stores -1 when the column has no value, and isBaseMap
	 * then falls back to the isBaseMap field.
	 */
	private int category_type;

	/**
	 * Values of lineStyle that getDashPathEffectForLineStyle maps to dash patterns.
	 */
	private static final int LINESTYLE_DASHED = 1;
	private static final int LINESTYLE_DOTTED = 2;
	private static final int LINESTYLE_DASHLONG = 3;
	private static final int LINESTYLE_DASHMEDIUM = 4;
	private static final int LINESTYLE_DASHLONGDOTSINGLE = 5;
	private static final int LINESTYLE_DASHMEDIUMDOTDOUBLE = 6;
	private static final int LINESTYLE_DASHLONGDOTTRIPLE = 7;
	private static final int LINESTYLE_DASHLONGDASHSHORT = 8;
	private static final int LINESTYLE_DASHSHORTDOTQUAD = 9;
	private static final int LINESTYLE_DASHDOUBLEDOTQUAD = 10;
	private static final int LINESTYLE_DOTDOUBLEDASHDOUBLE = 11;
	private static final int LINESTYLE_DASHQUAD = 12;
	private static final int LINESTYLE_DOTDOUBLEDOTMULTI = 13;
	private static final int LINESTYLE_DASHLONGDOTDOUBLEDASH = 14;

	private int lineStyle;
	private int lineWidth;
	private String _name;
	/**
	 * -1 means not yet counted. The three count getters query the database only while their field
	 * still holds -1.
	 */
	private int objectCount = -1;
	private int pointCount = -1;
	private int countImageObjects = -1;
	private int geo_object_type;
	private String marker_symbol;
	private Bitmap image;
	private String module_name;
	private boolean clientVisible;
	private boolean isBaseMap;
	private int min_zoom;
	private int priority;
	private int compareMode;
	/**
	 * Visible descriptions only. parseConfig sends client-hidden and hidden-key entries to
	 * hiddenAttributeDescriptions instead.
	 */
	private List<ObjectAttributeDesc> attributeDescriptions;
	private List<ObjectAttributeDesc> hiddenAttributeDescriptions;
	/**
	 * Stays null until parseConfig has run and found a layoutGroups node with at least one child.
	 */
	private List<LayoutGroup> layoutGroups;
	private boolean imageLayerDrawn;

	private boolean depth_mandatory;

	public boolean isDepth_mandatory() {
		return depth_mandatory;
	}

	public void setDepth_mandatory(boolean depth_mandatory) {
		this.depth_mandatory = depth_mandatory;
	}

	private List<EntityBlob> files;

	/**
	 * Loads the blobs whose EntityGuid matches this category's id once and caches the list, so
	 * blobs added later are not seen by this instance.
	 */
	public List<EntityBlob> getFiles() {
		if (files == null) {
			files = DaoFactory
					.getInstance()
					.createEntityBlobDao()
					.getByGuids("EntityGuid",
							EntityHelper.entityToList(getId()), null,
							"FileName");
		}
		return files;
	}

	/**
	 * Returns a new list on each call. checkFileStatus refreshes each blob's status first, so only
	 * blobs whose status is 0 after that check are kept.
	 */
	public List<EntityBlob> getFilesToDownload(Context context) {
		List<EntityBlob> filesToDownload = new ArrayList<EntityBlob>();
		for (EntityBlob file : getFiles()) {
			FileDataHandler.checkFileStatus(file, context);
			if (file.getStatus() == 0) {
				filesToDownload.add(file);
			}
		}
		return filesToDownload;
	}

	public GeoObjectCategory() {
		super(UUID.class);
	}

	public boolean isClientVisible() {
		return clientVisible;
	}

	public void setClientVisible(boolean clientVisible) {
		this.clientVisible = clientVisible;
	}

	/**
	 * With DEBUG_CALC_COUNT false and no setter in this class, this returns the initial -1.
	 */
	public int getObjectCount() {
		if (objectCount == -1 && DEBUG_CALC_COUNT)
			objectCount = DaoFactory
					.getInstance()
					.createGeoObjectDao()
					.countObjectsForCategory(
							getId(),
							GeoDataHandler.getInstance().getCurrentProjectId());
		return objectCount;
	}

	public int getPointCount() {
		if (pointCount == -1 && DEBUG_CALC_COUNT)
			pointCount = DaoFactory
					.getInstance()
					.createGeoObjectDao()
					.countPointsForCategory(
							getId(),
							GeoDataHandler.getInstance().getCurrentProjectId());
		return pointCount;
	}

	/**
	 * Counts objects of type code 6 in the project that is current at the first call. The result
	 * is cached, so switching projects later does not change it.
	 */
	public int getImageObjectCount() {
		if (countImageObjects == -1) {
			countImageObjects = DaoFactory
					.getInstance()
					.createGeoObjectDao()
					.countObjectsForCategory(
							getId(),
							GeoDataHandler.getInstance().getCurrentProjectId(),
							6);
		}

		return countImageObjects;
	}

	public String getName() {
		return _name;
	}

	public void setName(String _name) {
		this._name = _name;
	}

	public boolean isActive() {
		return _active;
	}

	public void setActive(boolean _active) {
		this._active = _active;
	}

	public UUID getMandatorId() {
		return _mandatorId;
	}

	public void setMandatorId(UUID _mandatorId) {
		this._mandatorId = _mandatorId;
	}

	public int getLineStyle() {
		return lineStyle;
	}

	public void setLineStyle(int lineStyle) {
		this.lineStyle = lineStyle;
	}

	/**
	 * Copies priority, id, name and visibility from the service and uses the type code 10 for both
	 * category_type and geo_object_type. As a result isPointType is false and isBaseMap is true.
	 * Example: the name becomes the display name followed by the connection type in parentheses.
	 */
	public static GeoObjectCategory fromMapService(MapService mapService) {
		GeoObjectCategory category = new GeoObjectCategory();
		category.setPriority(mapService.getPriority());
		category.setActive(true);
		category.setId(mapService.getOid());
		category.setCategory_type(CATEGORY_TYPE_MAPSERVICE);
		category.setGeo_object_type(CATEGORY_TYPE_MAPSERVICE);
		category.setName(mapService.getDisplayName() + " ("
				+ mapService.getConnectionTypeString() + ")");
		category.setModule_name(mapService.getGroupName());
		category.setClientVisible(mapService.isClientVisible());
		return category;
	}

	/**
	 * Same as fromMapService but with code 11 and no priority or module name. Priority stays 0 and
	 * module_name stays null, which sorts first in COMPAREMODE_GROUPNAME.
	 */
	public static GeoObjectCategory fromVectorTile(VectorTile vectorTile) {
		GeoObjectCategory category = new GeoObjectCategory();
		category.setActive(true);
		category.setId(vectorTile.getOid());
		category.setCategory_type(CATEGORY_TYPE_VECTORTILE);
		category.setGeo_object_type(CATEGORY_TYPE_VECTORTILE);
		category.setName(vectorTile.getName());
		category.setClientVisible(vectorTile.isVisible());
		return category;

	}

	public void setCategory_type(int category_type) {
		this.category_type = category_type;
	}

	public boolean isDrawImageObjectsForCategory() {
		return drawImageObjectsForCategory;
	}

	public void setDrawImageObjectsForCategory(
			boolean drawImageObjectsForCategory) {
		this.drawImageObjectsForCategory = drawImageObjectsForCategory;
	}

	public int getMin_zoom() {
		return min_zoom;
	}

	public void setMin_zoom(int min_zoom) {
		this.min_zoom = min_zoom;
	}

	public int getLineWidth() {
		return lineWidth;
	}

	public void setLineWidth(int lineWidth) {
		this.lineWidth = lineWidth;
	}

	/**
	 * Accepts "rgb(r,g,b)" or a hex string. Any parse failure is logged, and the method then falls
	 * through to the default, which is black for point types and red for all other types.
	 */
	public int getColor() {

		if (_color != null)
			try {
				if (_color.startsWith("rgb")) {
					// Cuts off the "rgb(" prefix and the closing parenthesis. For example,
					// "rgb(10,20,30)" becomes "10,20,30", which splits into three integer parts.
					String ret = _color.substring(4, _color.length() - 1);
					String[] rgb = ret.split(",");
					return Color.rgb(Integer.valueOf(rgb[0]),
							Integer.valueOf(rgb[1]), Integer.valueOf(rgb[2]));
				} else {
					// A 9-character string such as "#11223344" is cut to "#112233" before parsing,
					// dropping its last two hex digits.
					if (_color.length() == 9)
						return Color.parseColor(_color.substring(0, 7));

					return Color.parseColor(_color);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		if (isPointType())
			return Color.BLACK;
		else
			return Color.rgb(255, 0, 0);

	}

	public void setColor(String _color) {
		this._color = _color;
	}

	public String getConfig() {
		return _config;
	}

	public void setConfig(String config) {
		this._config = config;
	}

	public String getParent_categories() {
		return parent_categories;
	}

	public void setParent_categories(String parent_categories) {
		this.parent_categories = parent_categories;
	}

	/**
	 * Calling getAttributeDescriptions here can trigger parseConfig. A config containing only
	 * hidden attributes therefore still counts as having no generic description.
	 */
	public boolean hasGenericDescription() {
		return _config != null && getAttributeDescriptions() != null
				&& getAttributeDescriptions().size() > 0;
	}

	public boolean hasMandatoryAttributes() {
		if (hasGenericDescription()) {
			for (ObjectAttributeDesc desc : getAttributeDescriptions()) {
				if (desc.isMandatory())
					return true;
			}
		}
		return false;
	}

	/**
	 * The mandatory, default-visible and import filters each return a fresh list, which is empty
	 * when there is no generic description.
	 */
	public List<ObjectAttributeDesc> getMandatoryAttributes() {
		List<ObjectAttributeDesc> mAttributes = new ArrayList<ObjectAttributeDesc>();
		if (hasGenericDescription()) {
			for (ObjectAttributeDesc desc : getAttributeDescriptions()) {
				if (desc.isMandatory())
					mAttributes.add(desc);
			}
		}
		return mAttributes;
	}

	public List<ObjectAttributeDesc> getDefaultVisibleAttributes() {
		List<ObjectAttributeDesc> visibleAttribtues = new ArrayList<ObjectAttributeDesc>();
		if (hasGenericDescription()) {
			for (ObjectAttributeDesc desc : getAttributeDescriptions()) {
				if (desc.isShowInMain())
					visibleAttribtues.add(desc);
			}
		}
		return visibleAttribtues;
	}

	public List<ObjectAttributeDesc> getImportAttributes() {
		List<ObjectAttributeDesc> importAttributes = new ArrayList<ObjectAttributeDesc>();
		if (hasGenericDescription()) {
			for (ObjectAttributeDesc desc : getAttributeDescriptions()) {
				if (desc.isImportant())
					importAttributes.add(desc);
			}
		}
		return importAttributes;
	}

	/**
	 * Rebuilds both attribute lists from scratch on each call. An XML parse error is only printed,
	 * which leaves the lists filled with whatever was added before the exception.
	 */
	private void parseConfig() {
		try {
			if (_config != null) {
				attributeDescriptions = new ArrayList<ObjectAttributeDesc>();
				hiddenAttributeDescriptions = new ArrayList<ObjectAttributeDesc>();
				ObjectAttributeDesc desc;
				kXMLElement xml = new kXMLElement();
				xml.parseString(_config);

				// Attribute
				if (xml.get_kXMLNode("taskAttributes") != null) {
					for (kXMLElement attribute : xml
							.get_kXMLNode("taskAttributes").getChildren()) {
						desc = new ObjectAttributeDesc(attribute);
						// Entries hidden from the client or marked as hidden keys go only to the
						// hidden list, so key and name lookups never find them.
						if (desc.isClientHidden() || desc.isHiddenKey()) {
							hiddenAttributeDescriptions.add(desc);
						} else {
							attributeDescriptions.add(desc);
						}
					}
				}

				if (xml.get_kXMLNode("layoutGroups") != null
						&& xml.get_kXMLNode("layoutGroups").countChildren() > 0) {
					// A layoutGroups node that is empty leaves layoutGroups null rather than
					// creating an empty list.
					layoutGroups = new ArrayList<LayoutGroup>();
					for (kXMLElement layoutGroup : xml
							.get_kXMLNode("layoutGroups").getChildren()) {
						layoutGroups.add(new LayoutGroup(layoutGroup));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Parses lazily whenever the list is empty and a config is present. A config that yields no
	 * visible attributes is therefore parsed again on every call.
	 */
	public List<ObjectAttributeDesc> getAttributeDescriptions() {
		if (attributeDescriptions == null)
			attributeDescriptions = new ArrayList<ObjectAttributeDesc>();
		if (!StringHelpers.IsNullOrEmpty(_config)
				&& attributeDescriptions.size() == 0)
			parseConfig();
		return attributeDescriptions;
	}

	/**
	 * Linear search that skips descriptions with a null UUID. Returns null when nothing matches,
	 * including when key is null.
	 */
	public ObjectAttributeDesc getAttributeDescriptionByKey(UUID key) {
		for (ObjectAttributeDesc a : getAttributeDescriptions()) {
			if (a.getUuid() != null
					&& a.getUuid().equals(key))
				return a;
		}
		return null;
	}

	/**
	 * Matches the exact, case-sensitive name among visible descriptions and returns the first
	 * match or null.
	 */
	public ObjectAttributeDesc getAttributeDescriptionByNameKey(String key) {
		for (ObjectAttributeDesc a : getAttributeDescriptions()) {
			if (a.getName().equals(key))
				return a;
		}
		return null;
	}

	public String getMarker_symbol() {
		return marker_symbol;
	}

	public void setMarker_symbol(String marker_symbol) {
		this.marker_symbol = marker_symbol;
	}

	public String getModule_name() {
		return module_name;
	}

	public void setModule_name(String module_name) {
		this.module_name = module_name;
	}

	public int getGeo_object_type() {
		return geo_object_type;
	}

	public void setGeo_object_type(int geo_object_type) {
		this.geo_object_type = geo_object_type;
	}

	/**
	 * Only geo_object_type codes 2 and 3 count as point types. This choice decides the fallback
	 * color in getColor.
	 */
	public boolean isPointType() {
		return geo_object_type == 3
				|| geo_object_type == 2;
	}

	/**
	 * The marker is built once from marker_symbol and cached. If marker_symbol is empty, this
	 * returns whatever image was set, possibly null.
	 */
	public Bitmap getImage(Context context) {
		if (image == null && !TextUtils.isEmpty(marker_symbol)) {
			loadImage(context);
			Log.d("GEOIMAGE", "IMAGE INIT FOR CATEGORY: " + _name);
		}

		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	private void loadImage(Context context) {
		// marker_symbol holds Base64-encoded image bytes. These are decoded and then scaled to a
		// square whose side is 16 converted through MapHelper.getDpiFromPixel, without filtering.
		byte[] btDataFile = Base64Coder.decode(marker_symbol);
		image = BitmapFactory.decodeByteArray(btDataFile, 0,
				btDataFile.length);
		int height = MapHelper.getDpiFromPixel(context, 16);
		image = Bitmap.createScaledBitmap(image, height, height, false);
	}

	public static final int CATEGORY_TYPE_MAPSERVICE = 10;
	public static final int CATEGORY_TYPE_VECTORTILE = 11;

	/**
	 * Type codes 0 and 1 are treated as feature class categories and 2 as a basemap. With code 1
	 * both this method and isBaseMap return true.
	 */
	public boolean isFeatureClassesCategory() {
		return (category_type == 0 || category_type == 1);
	}

	public boolean isBasemapCategory() {
		return category_type == 2;
	}

	public boolean isVectorTile() {
		return category_type == CATEGORY_TYPE_VECTORTILE;
	}

	/**
	 * Gibt zurück ob die Kategorie eine Basiskarte ist
	 * 
	 * @return true, wenn Basemap, andernfalls false
	 */
	public boolean isBaseMap() {
		// Any known type code other than 0 counts as a basemap. For example, category_type 2 or 10
		// gives true and 0 gives false, while -1 defers to the is_basemap column value.
		if (category_type != -1)
			return category_type != 0;
		else
			return isBaseMap;
	}

	public void setIsBaseMap(boolean isBaseMap) {
		this.isBaseMap = isBaseMap;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * The mode-specific comparison decides the order when it differs; otherwise the names decide.
	 * Only this instance's compareMode is read, so all elements must share one mode for a
	 * consistent sort.
	 */
	@Override
	public int compareTo(GeoObjectCategory otherCategory) {
		// Visible first
		if (compareMode == COMPAREMODE_VISIBLE) {
			// Boolean ordering puts false before true, so categories with clientVisible false
			// compare as smaller.
			int compareResult = ((Boolean) clientVisible)
					.compareTo(otherCategory.isClientVisible());
			if (compareResult != 0)
				return compareResult;
		}
		// Compare type
		else if (compareMode == COMPAREMODE_TYPE) {
			int compareResult = ((Integer) geo_object_type)
					.compareTo(otherCategory.getGeo_object_type());
			if (compareResult != 0)
				return compareResult;
		}
		// Compare object count
		else if (compareMode == COMPAREMODE_OBJECTCOUNT) {
			// The result is negated so that larger counts sort first. For example, 10 against 3
			// gives -1 here.
			int compareResult = ((Integer) objectCount).compareTo(Integer
					.valueOf(otherCategory.getObjectCount())) * -1;
			// sorted from the highest to the lowest value
			if (compareResult != 0)
				return compareResult;
		}
		// Compare module name
		else if (compareMode == COMPAREMODE_GROUPNAME) {
			int compareResult;
			// Null or empty module names sort before any non-empty name, and two empty names tie
			// so the sort falls back to name order.
			if (StringHelpers.IsNullOrEmpty(module_name)
					&& StringHelpers.IsNullOrEmpty(otherCategory
							.getModule_name()))
				compareResult = 0;
			else if (StringHelpers.IsNullOrEmpty(module_name))
				compareResult = -1;
			else if (StringHelpers.IsNullOrEmpty(otherCategory.getModule_name()))
				compareResult = 1;
			else {
				compareResult = module_name.compareTo(otherCategory
						.getModule_name());
			}
			if (compareResult != 0)
				return compareResult;

		}

		return _name.compareTo(otherCategory.getName());

	}

	public void setCompareMode(int mode) {
		compareMode = mode;
	}

	/**
	 * Reads one row by column name. category_type is read with a default of -1 so that isBaseMap
	 * can tell a missing value apart from code 0.
	 */
	public static GeoObjectCategory getObjectFromCursor(Cursor cursor) {
		GeoObjectCategory category = new GeoObjectCategory();
		category.setId(DatabaseHelper.cursorGetUUID(cursor,
				"oid"));
		category.setColor(DatabaseHelper.cursorGetString(cursor,
				"color"));
		category.setName(DatabaseHelper.cursorGetString(cursor,
				"name"));
		category.setConfig(DatabaseHelper.cursorGetString(cursor,
				"config"));
		category.setMarker_symbol(DatabaseHelper.cursorGetString(cursor,
				"marker_symbol"));
		category.setModule_name(DatabaseHelper.cursorGetString(cursor,
				"module_name"));
		category.setGeo_object_type(DatabaseHelper.cursorGetInt(cursor,
				"geo_object_type"));
		category.setPriority(DatabaseHelper.cursorGetInt(cursor,
				"priority"));
		category.setIsBaseMap(DatabaseHelper.cursorGetBoolean(cursor,
				"is_basemap"));
		category.setClientVisible(DatabaseHelper.cursorGetBoolean(cursor,
				"client_visible"));
		category.setCategory_type(DatabaseHelper.cursorGetInt(cursor,
				"category_type", -1));
		category.setMandatorId(DatabaseHelper.cursorGetUUID(cursor,
				"mandator_id"));
		category.setActive(DatabaseHelper.cursorGetBoolean(cursor,
				"active"));
		category.setParent_categories(DatabaseHelper.cursorGetString(cursor,
				"parent_categories"));
		category.setLineStyle(DatabaseHelper.cursorGetInt(cursor,
				"line_style"));
		category.setLineWidth(DatabaseHelper.cursorGetInt(cursor,
				"line_width"));
		category.setMin_zoom(DatabaseHelper.cursorGetInt(cursor,
				"min_zoom_level"));

		category.setDepth_mandatory(DatabaseHelper.cursorGetBoolean(cursor,
				"depth_mandatory"));
		return category;
	}

	/**
	 * Returns the pattern as a comma-separated list of lengths for the caller to parse. Any
	 * lineStyle outside 1 to 14, including 0, returns null.
	 */
	public String getDashPathEffectForLineStyle() {

		switch (lineStyle) {
		case LINESTYLE_DASHED:
			return "5, 10";
		case LINESTYLE_DOTTED:
			return "1, 5";
		case LINESTYLE_DASHLONG:
			return "30, 15";
		case LINESTYLE_DASHMEDIUM:
			return "15";
		case LINESTYLE_DASHLONGDOTSINGLE:
			return "30, 10, 2, 10";
		case LINESTYLE_DASHMEDIUMDOTDOUBLE:
			return "30, 10, 2, 10, 2, 10";
		case LINESTYLE_DASHLONGDOTTRIPLE:
			return "30, 10, 2, 10, 2, 10, 2, 10";
		case LINESTYLE_DASHLONGDASHSHORT:
			return "45, 10, 15, 10";
		case LINESTYLE_DASHSHORTDOTQUAD:
			return "15, 10, 2, 10, 2, 10, 2, 10, 2, 10";
		case LINESTYLE_DASHDOUBLEDOTQUAD:
			return "15, 10, 15, 10, 2, 10, 2, 10, 2, 10, 2, 10";
		case LINESTYLE_DOTDOUBLEDASHDOUBLE:
			return "15, 10, 15, 10, 2, 10, 2, 10";
		case LINESTYLE_DASHQUAD:
			return "15, 10, 15, 10, 15, 10, 15, 30";
		case LINESTYLE_DOTDOUBLEDOTMULTI:
			return "2, 7, 2, 20, 2, 7, 2, 7, 2, 7, 2, 7, 2, 7, 2, 7, 2, 7, 2, 20";
		case LINESTYLE_DASHLONGDOTDOUBLEDASH:
			return "30, 10, 2, 10, 2, 10, 15, 10, 2, 10, 2, 10";
		}

		return null;
	}

	/**
	 * Draws a filled oval in the category color. The oval's intrinsic size equals the given size,
	 * so the bitmap is size by size pixels.
	 */
	public Bitmap getBitmapForPoint(int size) {
		GradientDrawable d = new GradientDrawable();
		d.setShape(GradientDrawable.OVAL);
		d.setSize(size, size);
		d.setColor(getColor());
		Bitmap bm = Bitmap.createBitmap(d.getIntrinsicWidth(),
				d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());

		d.draw(canvas);
		return bm;
	}

	/**
	 * Renders the state-colored oval from getDrawableForPointUsingObjectState into a new ARGB_8888
	 * bitmap of the drawable's intrinsic size.
	 */
	public Bitmap getBitmapForPointUsingObjectState(String objectState,
			Context context) {
		Drawable d = getDrawableForPointUsingObjectState(objectState, context);

		Bitmap bm = Bitmap.createBitmap(d.getIntrinsicWidth(),
				d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bm);
		d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());

		d.draw(canvas);
		return bm;

	}

	private Drawable getDrawableForPointUsingObjectState(String objectState,
			Context context) {
		// The category color is the default, and a color found for the object state replaces it.
		// Color.parseColor throws if the state color string is not a valid color.
		int color = getColor();

		String colorStateObject = getColorCodeForObjectState(objectState);

		if (!TextUtils.isEmpty(colorStateObject)) {
			int colorParsed = Color.parseColor(colorStateObject);
			color = colorParsed;
		}

		GradientDrawable d = new GradientDrawable();
		d.setShape(GradientDrawable.OVAL);
		// The marker side is 6 converted through MapHelper.getDpiFromPixel, which is smaller than
		// the 16 used for marker images.
		int size = MapHelper.getDpiFromPixel(context, 6);
		d.setSize(size, size);
		d.setColor(color);

		return d;
	}

	/**
	 * Uses the visible attribute named "OBJECT_STATE" and matches the state against item keys
	 * first, then against item values. Returns null if the attribute or a matching item is
	 * missing.
	 */
	public String getColorCodeForObjectState(String objectState) {
		ObjectAttributeDesc objectAttributeObjectState = getAttributeDescriptionByNameKey("OBJECT_STATE");

		if (objectAttributeObjectState != null) {

			Item itemByKey = objectAttributeObjectState
					.getItemByKey(objectState);

			if (itemByKey != null) {
				return itemByKey.getColor();
			} else {
				Item itemByValue = objectAttributeObjectState
						.getItemByValue(objectState);

				if (itemByValue != null) {
					return itemByValue.getColor();
				}
			}

		}

		return null;

	}

	/**
	 * Draws the bitmap onto itself with SRC_IN, which replaces the color of every non-transparent
	 * pixel while keeping its alpha. The passed bitmap is changed in place and must be mutable,
	 * because Canvas rejects immutable bitmaps.
	 */
	public Bitmap changeImageColorForObjectState(Bitmap iconBitmap,
			String colorObjectState) {

		Paint paint = new Paint();

		ColorFilter filter = new PorterDuffColorFilter(
				Color.parseColor(colorObjectState), PorterDuff.Mode.SRC_IN);

		paint.setColorFilter(filter);

		Canvas canvas = new Canvas(iconBitmap);

		canvas.drawBitmap(iconBitmap, 0, 0, paint);

		return iconBitmap;
	}

	/**
	 * Unlike getDefaultValueAttributes, this does not check for a generic description first. With
	 * no config the list is empty, so both give the same answer.
	 */
	public boolean hasDefaultValueAttributes() {
		for (ObjectAttributeDesc desc : getAttributeDescriptions()) {
			if (!TextUtils.isEmpty(desc.getDefaultValue()))
				return true;
		}
		return false;
	}

	public List<ObjectAttributeDesc> getDefaultValueAttributes() {
		List<ObjectAttributeDesc> defaultValueAttributes = new ArrayList<ObjectAttributeDesc>();

		if (hasGenericDescription()) {
			for (ObjectAttributeDesc desc : getAttributeDescriptions()) {

				if (!TextUtils.isEmpty(desc.getDefaultValue())) {

					defaultValueAttributes.add(desc);
				}
			}
		}

		return defaultValueAttributes;
	}

	/**
	 * Returns null until something has triggered parseConfig, for example
	 * getAttributeDescriptions, so callers should load the attributes first.
	 */
	public List<LayoutGroup> getLayoutGroups() {
		return layoutGroups;
	}

	/**
	 * A flag that is only stored here. Callers set it through setImageLayerDrawn and read it back.
	 */
	public boolean isImageLayerDrawn() {
		return imageLayerDrawn;
	}

	public void setImageLayerDrawn(boolean imageLayerDrawn) {
		this.imageLayerDrawn = imageLayerDrawn;
	}
}
