/*
 * Builds and edits a chain-and-offset survey construction: a base line runs from a start point to
 * an end point, and the points of other geo objects are measured along it (chain) and across it
 * (offset). The constructor links construction points to vertices of other objects.
 * drawConstruction projects each vertex into the current project's coordinate system and draws
 * helper lines, arrows, circles and labels from the resulting chain and offset. checkHitObject
 * selects the objects under a touch; the get/update/move chain and offset methods then read or
 * rewrite that position and record each moved object for saveChanges. copyConstruction and
 * importSynfraConstructionsFromTmpJson write and read a construction's object IDs as a JSON array
 * in a temp file.
 */
package cydania.g360.cydania.construction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.widget.Toast;

import com.google.common.collect.HashMultimap;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.geoobjects.GeoObject;
import cydania.g360.data.geoobjects.GeoObjectCategory;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.cydania.helper.MapHelper;
import cydania.g360.cydania.helper.Projection;
import cydania.g360.cydania.leafletbridge.features.Style;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.cydania.logic.MapEngineHandler;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.FileHelper;
import cydania.g360.util.UnitHelper;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.proj4.PJException;

public class SynfraConstruction {

	/**
	 * Base line origin: its projected centre point is chain 0, offset 0 in every calculation.
	 */
	private GeoObjectView startPoint;
	/**
	 * Base line direction point; chain is measured from the start point towards this point's
	 * projected centre.
	 */
	private GeoObjectView endPoint;
	/**
	 * Every object in the construction, including the start and end points; drawConstruction skips
	 * those two by object ID.
	 */
	private List<GeoObjectView> constructedObjects;
	/**
	 * Objects matched by the last checkHitObject call, each held once; null until a hit. Chain and
	 * offset are read from index 0 only, while updates move every entry to the same new point.
	 */
	private List<GeoObjectView> hitPoints;
	/**
	 * IDs of objects moved by an update. drawConstruction uses them to choose circle colours and
	 * saveChanges uses them to choose what to save; null until the first edit.
	 */
	private List<UUID> editObjects;
	/**
	 * For editable non-point objects, the vertex indices that were moved, keyed by object ID, so
	 * that only those vertices are drawn as edited.
	 */
	private HashMultimap<UUID, Integer> editLinePoints;
	/**
	 * Step size used by moveChainAndOffsetValue, in projected units; starts at 1.
	 */
	private double distance;
	public static final int MAP_CIRCLE_RADIUS_PX = 4;
	private List<GeoObjectView> textObjects;

	public SynfraConstruction(GeoObjectView startPoint, GeoObjectView endPoint,
			List<GeoObjectView> constructedObjects) {
		this.startPoint = startPoint;
		this.endPoint = endPoint;
		this.constructedObjects = constructedObjects;
		this.distance = 1;
		// check if a construction point is referenced to points of other objects and set the ref object id
		checkConstructionPointRefs();

	}

	/**
	 * For each editable point, finds the first non-point object with a vertex equal to the point's
	 * centre (compareTo returns 0) and stores that vertex index and object ID on the point. The
	 * inner break stops at the first matching vertex and the outer break at the first matching
	 * object, so a point shared by several objects links only to the earliest one in list order. A
	 * null or empty list does nothing.
	 */
	private void checkConstructionPointRefs() {
		if (!EntityHelper.listIsNullOrEmpty(this.constructedObjects)) {
			for (GeoObjectView object : constructedObjects) {
				if (object.isEditablePoint()) {
					for (GeoObjectView otherObject : constructedObjects) {
						boolean isRefObject = false;
						if (!otherObject.isEditablePoint()) {
							for(int i = 0; i < otherObject.getPoints().size(); i++){
								if(otherObject.getPoints().get(i).compareTo(object.getCenterPoint())==0){
									isRefObject = true;
									object.setConstructionPointRef(i);
									object.setConstructionRefObject(otherObject.getObjectId());
									break;
								}
							}
						}
						if (isRefObject) {
							break;
						}
					}
				}

			}
		}
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	/**
	 * Clears both layers and redraws the whole construction. Any exception is printed and ends
	 * drawing at that step, so what was added before it stays on the map.
	 */
	public void drawConstruction(MapEngineHandler activeMap, final Context mContext) {
		activeMap.clearLayer("tmpLayer");
		activeMap.clearLayer("editLayer");
		try {
			List<GeoObjectView> textObjects = new ArrayList<>();

			// Projection.Transformation takes Y before X. p1 and p2 are the base line in projected
			// coordinates and feed all chain and offset math, while the drawing calls use the
			// unprojected centre points.
			Coordinate p1 = Projection.Transformation(GeoDataHandler
					.getInstance().getCurrentProjectView()
					.getEpsg_CodeString(), startPoint.getCenterPoint().Y,
					startPoint.getCenterPoint().X, startPoint.getCenterPoint().Z);
			Coordinate p2 = Projection.Transformation(GeoDataHandler
					.getInstance().getCurrentProjectView()
					.getEpsg_CodeString(), endPoint.getCenterPoint().Y,
					endPoint.getCenterPoint().X, endPoint.getCenterPoint().Z);

			// draw base line
			activeMap.drawLine(startPoint.getCenterPoint(), endPoint.getCenterPoint(), Color.MAGENTA, 2, false);

			// Category built only in memory; it styles every label passed to drawTextOverlays
			// after the loop.
			GeoObjectCategory noGeomCategory = new GeoObjectCategory();
			noGeomCategory.setGeo_object_type(7);
			noGeomCategory.setColor("#f12a2a");
			noGeomCategory.setName("TEXT");

			// End labels of the base line: "Nul" at the start point and "RP" at the end point.
			GeoObject nulText = GeoObjectView.createGeoObjectFromCategory(noGeomCategory);
			nulText.setName("Nul");
			nulText.setRadius(MapHelper
					.getDpiFromPixel(mContext, MAP_CIRCLE_RADIUS_PX));
			GeoObjectView ngv = new GeoObjectView(nulText);
			ngv.addPointToObject(startPoint.getCenterPoint());


			textObjects.add(ngv);

			GeoObject rpText = GeoObjectView.createGeoObjectFromCategory(noGeomCategory);
			rpText.setName("RP");
			rpText.setRadius(MapHelper
					.getDpiFromPixel(mContext, MAP_CIRCLE_RADIUS_PX));
			ngv = new GeoObjectView(rpText);
			ngv.addPointToObject(endPoint.getCenterPoint());

			textObjects.add(ngv);


			GeoObjectCategory directionArrowCat = new GeoObjectCategory();
			directionArrowCat.setGeo_object_type(3);
			directionArrowCat.setName("DIRECTION");
			Style style = new Style();
			style.addProperty(Style.Property.Weight, MapHelper.getDpiFromPixel(mContext, 2));
			style.addProperty(Style.Property.Color,mContext.getResources().getColor(R.color.Black));


			// The arrow icon is rotated 90 degrees once and scaled to 16 px via getDpiFromPixel;
			// for each vertex it is then rotated again to lie along a helper line.
			Bitmap arrow = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.ic_dir_icon_black);
			Bitmap rotatedAr = MapHelper.rotateBitmap(arrow, 90);
			int width = MapHelper.getDpiFromPixel(mContext, 16);
			int height = MapHelper.getDpiFromPixel(mContext, 16);
			Bitmap arrowScaled = Bitmap.createScaledBitmap(rotatedAr, width,
					height,false);

			// go through all objects and project the first and last get the
			// Azimuth and the distance in x/y Coordinate system
			for (GeoObjectView view : constructedObjects) {
				// The start and end objects are not measured against the base line they define.
				if (!view.getObjectId().equals(startPoint.getObjectId())&& !view.getObjectId().equals(endPoint.getObjectId())) {
					for (int i = 0; i < view.getPoints().size(); i++) {
						Coordinate p3 = view.getPoints().get(i);
						Coordinate p3Proj = Projection.Transformation(GeoDataHandler
										.getInstance().getCurrentProjectView()
										.getEpsg_CodeString(), p3.Y,
								p3.X, p3.Z);

						// twoVals[0] is the chain along the base line and twoVals[1] the unsigned
						// offset across it. getDistanceSign gives the side, and the offset is
						// passed as twoVals[1] * sign * -1, the same convention getOffsetValue
						// returns.
						double[] twoVals = Calculations
								.getDistancesinRotSystem(p1, p2, p3Proj);
						double sign = Calculations.getDistanceSign(p1, p2, p3Proj);


						Log.d("CONSTR", "POINT " + view.getName(GeoDataHandler.getInstance().getGeoObjectCategoryById(view.getGeoObject().getCategory_id())) + "  CHAIN: " + twoVals[0] + " OFFSET: " + twoVals[1] + " SIGN: " + sign);

						// Point at chain 0 with the vertex's signed offset. The two grey lines
						// therefore run from the start point out to that offset, and from there to
						// the vertex.
						Coordinate calculatedPoint = Calculations
								.ChainAndOffset(p1, p2,
										0,
										twoVals[1] * sign * -1, 0);
						calculatedPoint = Projection.latLongFromProj(GeoDataHandler
								.getInstance().getCurrentProjectView()
								.getEpsg_CodeString(), calculatedPoint);

						// draw line from base line ( the offset "straight line")
						activeMap.drawLine(startPoint.getCenterPoint(), calculatedPoint,
								Color.GRAY,1, true);
						// draw line from point to offset
						activeMap.drawLine(calculatedPoint, p3, Color.GRAY, 1, true);



						// point is on one of the edited objects
						if (editObjects != null
								&& editObjects.contains(view.getObjectId())) {
							//edit lines can be snapped to wich point
							if (view.isEditablePoint() || editLinePoints.get(view.getObjectId()).contains(i)) {
								// point on updated edit line
								activeMap.drawCircle(p3,
										mContext.getResources().getColor(R.color.Green),
										mContext.getResources().getColor(R.color.GreenTrans),
										1);
							} else {
								//well... we have an edit line but not this point
								activeMap.drawCircle(p3,
										mContext.getResources().getColor(R.color.Steelblue),
										mContext.getResources().getColor(R.color.SteelblueTrans),
										1);
							}
						} else {
							// point in construction range
							activeMap.drawCircle(p3,
									mContext.getResources().getColor(R.color.DarkerRed),
									mContext.getResources().getColor(R.color.RedTrans),
									1);
						}

						// draw distance value
						GeoObject distanceText = GeoObjectView.createGeoObjectFromCategory(noGeomCategory);
						// Locale.US keeps a dot as the decimal separator. The label shows the
						// absolute offset with two decimals, for example -2 becomes "2.00" and
						// 3.456 becomes "3.46".
						DecimalFormat df = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));
						distanceText.setName(df.format(Math
								.abs(twoVals[1])));
						distanceText.setRadius(MapHelper
								.getDpiFromPixel(mContext, MAP_CIRCLE_RADIUS_PX));
						distanceText.setRotation_degree(90);

						GeoObjectView ngvx = new GeoObjectView(distanceText);
						ngvx.addPointToObject(calculatedPoint);
						textObjects.add(ngvx);

						// draw chain value
						Coordinate calculatedPoint1 = Calculations
								.ChainAndOffset(
										p1,
										p2,
										twoVals[0]
												* 7 / 8.0,
										twoVals[1] * sign * -1, 0);
						calculatedPoint1 = Projection.latLongFromProj(GeoDataHandler
								.getInstance().getCurrentProjectView()
								.getEpsg_CodeString(), calculatedPoint1);

						GeoObject distanceText1 = GeoObjectView.createGeoObjectFromCategory(noGeomCategory);
						distanceText1.setName(df.format(Math.abs(twoVals[0])));
						distanceText1.setRotation_degree(90);
						GeoObjectView ngvx1 = new GeoObjectView(distanceText1);
						ngvx1.addPointToObject(calculatedPoint1);
						textObjects.add(ngvx1);

						// draw arrows in source point
						GeoObject arrowGeoObject = GeoObjectView.createGeoObjectFromCategory(directionArrowCat);
						GeoObjectView arrowObject = new GeoObjectView(arrowGeoObject);
						arrowObject.addPointToObject(p3);
						String arrowGeo = MapHelper.toGeoJson(arrowObject);
						// The first arrow sits on the vertex, turned by 360 minus the angle from
						// the offset point to the vertex. The second sits on the offset point,
						// turned by the angle from the start point. Both go to tmpLayer, so the
						// next drawConstruction clears them.
						Bitmap arrow1 = MapHelper.rotateBitmap(arrowScaled, 360f - Calculations
								.getAngle(calculatedPoint, p3));
						activeMap.getMap().addImageFeature(
								"tmpLayer", "Rot1", arrowGeo,
								arrow1, arrow1.getWidth());

						// draw arrow from cutline
						Bitmap arrow2 = MapHelper.rotateBitmap(arrowScaled, 360f - Calculations
										.getAngle(startPoint.getCenterPoint(), calculatedPoint));
						arrowObject = new GeoObjectView(GeoObjectView.createGeoObjectFromCategory(directionArrowCat));
						arrowObject.addPointToObject(calculatedPoint);
						String arrowGeo2 = MapHelper.toGeoJson(arrowObject);
						activeMap.getMap().addImageFeature(
								"tmpLayer", "Rot2", arrowGeo2,
								arrow2, arrow2.getWidth());
					}

				}
			}

			// All labels, including the two end labels, are drawn in one call after every vertex
			// has been processed.
			activeMap.drawTextOverlays(noGeomCategory, textObjects);

			// The first hit point gets an orange marker. Once edits exist and that object's type
			// is 4, orange lines join its current vertex to its neighbours: index 0 to vertex 1, a
			// middle index to both neighbours (the second line named TMPLINE2), and the last index
			// to the previous vertex.
			if (hasHitPoint()) {
				activeMap.drawTmpMarker(hitPoints.get(0).getCurrentGeoPoint(), mContext.getResources().getColor(R.color.Orange));
				// have tmp line
				if (hasEdits()) {

					// TODO: this can be more than one
					if (hitPoints.get(0).getGeoObject().getType() == 4) {
						//draw line to first point after hit point
						if (hitPoints.get(0).getCurrentPointIndex() == 0) {
							activeMap.drawLine(hitPoints.get(0).getCurrentGeoPoint(), hitPoints.get(0).getPoints().get(1), mContext.getResources().getColor(R.color.Orange), 2, true);
						}
						//hit point in the middle: draw lines to next and previous point
						else if (hitPoints.get(0).getCurrentPointIndex() < (hitPoints.get(0).getPoints().size() - 1)) {
							// draw the line to next point
							activeMap.drawLine(hitPoints.get(0).getCurrentGeoPoint(), hitPoints.get(0).getPoints().get(hitPoints.get(0).getCurrentPointIndex() + 1), mContext.getResources().getColor(R.color.Orange), 2, true);
							// draw lien to prev point
							activeMap.drawLine(hitPoints.get(0).getCurrentGeoPoint(), hitPoints.get(0).getPoints().get(hitPoints.get(0).getCurrentPointIndex() - 1), mContext.getResources().getColor(R.color.Orange), 2, true, "TMPLINE2");
						} else {
							activeMap.drawLine(hitPoints.get(0).getCurrentGeoPoint(), hitPoints.get(0).getPoints().get(hitPoints.get(0).getCurrentPointIndex() - 1), mContext.getResources().getColor(R.color.Orange), 2, true);
						}
					}

				}
			}

		} catch (PJException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops the previous hits and resets every constructed object's current point index to 0. Each
	 * constructed object whose ID appears in drawnObjects then gets
	 * getClosestPointFromObject(hitPoint), which sets the current point later read through
	 * getCurrentGeoPoint and getCurrentPointIndex, and is added to hitPoints. A null or empty
	 * drawnObjects leaves hitPoints null and returns false.
	 */
	public boolean checkHitObject(List<GeoObjectView> drawnObjects,
			Coordinate hitPoint) {
		hitPoints = null;
		boolean hit = false;
		if (!EntityHelper.listIsNullOrEmpty(drawnObjects)) {

			for (GeoObjectView view : constructedObjects) {
				view.setCurrentPointIndex(0);
				for (GeoObjectView point : drawnObjects) {
					if (view.getObjectId().equals(point.getObjectId())) {
						// set the current coordinate
						view.getClosestPointFromObject(hitPoint);
						addtoHitObjets(view);
						hit = true;
					}
				}
			}


		}
		return hit;
	}

	/**
	 * The contains check keeps each object once even when it matches several drawn objects.
	 */
	private void addtoHitObjets(GeoObjectView hit) {
		if (hitPoints == null) {
			hitPoints = new ArrayList<GeoObjectView>();
		}
		if (!hitPoints.contains(hit)) {
			hitPoints.add(hit);
		}
	}

	/**
	 * Direction codes: 2 adds distance to the chain, 4 subtracts it, 3 adds it to the offset, and
	 * any other value subtracts it from the offset. For example, chain 10.00 with distance 0.5 and
	 * direction 2 calls updateChainValue(10.5), and the offset is re-read so it stays as it is.
	 */
	public void moveChainAndOffsetValue(int direction) {
		try {

			if (direction == 2) {
				updateChainValue(getChainValue() + distance);
			} else if (direction == 4) {
				updateChainValue(getChainValue() - distance);
			} else if (direction == 3) {
				updateOffsetValue(getOffsetValue() + distance);
			} else {
				updateOffsetValue(getOffsetValue() - distance);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Projects the base line and the first hit's current point and returns its chain rounded to
	 * two decimals: 12.3456 becomes round(1234.56) = 1235, then 12.35. Without a hit, or if
	 * projection fails, it returns 0, the same as a real chain of 0.
	 */
	public double getChainValue() {
		try {
			Coordinate p1 = Projection
					.Transformation(GeoDataHandler.getInstance()
							.getCurrentProjectView().getEpsg_CodeString(),
							startPoint.getCenterPoint().Y, startPoint.getCenterPoint().X, startPoint.getCenterPoint().Z);
			Coordinate p2 = Projection
					.Transformation(GeoDataHandler.getInstance()
							.getCurrentProjectView().getEpsg_CodeString(),
							endPoint.getCenterPoint().Y, endPoint.getCenterPoint().X, endPoint.getCenterPoint().Z);

			if (hasHitPoint()) {
				Coordinate refPoint = Projection.Transformation(GeoDataHandler
						.getInstance().getCurrentProjectView()
						.getEpsg_CodeString(), hitPoints.get(0)
						.getCurrentGeoPoint().Y, hitPoints.get(0).getCurrentGeoPoint().X, hitPoints
						.get(0).getCurrentGeoPoint().Z);

				double x = Calculations.getDistancesinRotSystem(p1, p2,
						refPoint)[0];
				x = ((double) Math.round(x * 100)) / 100;
				return x;
			}
		}

		catch (Exception e) {
			e.printStackTrace();
		}
		return 0;

	}

	/**
	 * Rounds the offset to two decimals the same way, then applies sign * -1. This matches the
	 * offset passed to ChainAndOffset in drawConstruction, so the result can be fed straight back
	 * into updateOffsetValue.
	 */
	public double getOffsetValue() {
		try {
			if (hasHitPoint()) {

				Coordinate p1 = Projection
						.Transformation(GeoDataHandler.getInstance()
								.getCurrentProjectView().getEpsg_CodeString(),
								startPoint.getCenterPoint().Y, startPoint.getCenterPoint().X, startPoint.getCenterPoint().Z);
				Coordinate p2 = Projection
						.Transformation(GeoDataHandler.getInstance()
								.getCurrentProjectView().getEpsg_CodeString(),
								endPoint.getCenterPoint().Y, endPoint.getCenterPoint().X, endPoint.getCenterPoint().Z);
				Coordinate refPoint = Projection.Transformation(GeoDataHandler
						.getInstance().getCurrentProjectView()
						.getEpsg_CodeString(), hitPoints.get(0)
						.getCurrentGeoPoint().Y, hitPoints.get(0).getCurrentGeoPoint().X, hitPoints
						.get(0).getCurrentGeoPoint().Z);


				double y = Calculations.getDistancesinRotSystem(p1, p2,
						refPoint)[1];
				double sign = Calculations.getDistanceSign(p1, p2, refPoint);
				y = ((double) Math.round(y * 100)) / 100;
				return y * sign * -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		return 0;
	}

	/**
	 * Builds a two-line label such as "X: 12.35 [m]\nY: -3.00 [m]"; for Imperial both values go
	 * through meterToFoot first and are tagged [ft].
	 */
	public String getChainAndOffsetText(UnitHelper.Unit unit) {
		DecimalFormat df = new DecimalFormat("#0.00", new DecimalFormatSymbols(
				Locale.US));
		double x = getChainValue();
		double y = getOffsetValue();
		if (unit == UnitHelper.Unit.Imperial) {
			x = UnitHelper.meterToFoot(x);
			y = UnitHelper.meterToFoot(y);
			return "X: " + df.format(x) + " [ft]\nY: " + df.format(y) + " [ft]";
		}
		return "X: " + df.format(x) + " [m]\nY: " + df.format(y) + " [m]";
	}

	/**
	 * Rebuilds the point from the new chain and the current rounded offset, converts it back with
	 * latLongFromProj, moves every hit object's current point there and records each as edited.
	 * Because getOffsetValue is rounded to 0.01, the offset can shift by up to 0.005 projected
	 * units.
	 */
	public void updateChainValue(double newChainValue) {
		try {

			Coordinate p1 = Projection
					.Transformation(GeoDataHandler.getInstance()
							.getCurrentProjectView().getEpsg_CodeString(),
							startPoint.getCenterPoint().Y,startPoint.getCenterPoint().X,startPoint.getCenterPoint().Z);
			Coordinate p2 = Projection
					.Transformation(GeoDataHandler.getInstance()
							.getCurrentProjectView().getEpsg_CodeString(),
							endPoint.getCenterPoint().Y,endPoint.getCenterPoint().X,endPoint.getCenterPoint().Z);
			Coordinate newPoint = Calculations.ChainAndOffset(p1, p2,
					newChainValue, getOffsetValue(), 0);
			newPoint = Projection.latLongFromProj(GeoDataHandler
					.getInstance().getCurrentProjectView()
					.getEpsg_CodeString(), newPoint);
			for (GeoObjectView point : hitPoints) {

				point.updateCurrentPoint(newPoint);
				addToEditObjects(point);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counterpart of updateChainValue: the new offset is combined with the current rounded chain.
	 */
	public void updateOffsetValue(double newOffsetValue) {
		try {

			Coordinate p1 = Projection
					.Transformation(GeoDataHandler.getInstance()
							.getCurrentProjectView().getEpsg_CodeString(),
							startPoint.getCenterPoint().Y,startPoint.getCenterPoint().X,startPoint.getCenterPoint().Z);
			Coordinate p2 = Projection
					.Transformation(GeoDataHandler.getInstance()
							.getCurrentProjectView().getEpsg_CodeString(),
							endPoint.getCenterPoint().Y,endPoint.getCenterPoint().X,endPoint.getCenterPoint().Z);
			Coordinate newPoint = Calculations.ChainAndOffset(p1, p2,
					getChainValue(), newOffsetValue, 0);
			newPoint = Projection
					.latLongFromProj(GeoDataHandler
							.getInstance().getCurrentProjectView()
							.getEpsg_CodeString(), newPoint);
			for (GeoObjectView point : hitPoints) {

				point.updateCurrentPoint(newPoint);
				addToEditObjects(point);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Records the object ID once. For editable non-point objects it also records the current
	 * vertex index; the multimap ignores a repeated ID/index pair.
	 */
	public void addToEditObjects(GeoObjectView view) {
		if (editObjects == null) {
			editObjects = new ArrayList<UUID>();
		}
		if (!editObjects.contains(view.getObjectId())) {
			editObjects.add(view.getObjectId());
		}
		if(view.isEditableNonPoint()){
			if (editLinePoints == null) {
				editLinePoints = HashMultimap.create();
			}
			editLinePoints.put(view.getObjectId(), view.getCurrentPointIndex());
		}

	}

	public boolean hasConstructionChanges() {
		return !EntityHelper.listIsNullOrEmpty(editObjects);
	}

	/**
	 * Saves the geo object of each constructed object whose ID was edited. Each ID appears once in
	 * editObjects, so each object is saved once. Expects at least one edit, since editObjects
	 * stays null until addToEditObjects runs.
	 */
	public void saveChanges() {
		for (UUID obId : editObjects) {
			for (GeoObjectView view : constructedObjects) {
				if (view.getObjectId().equals(obId)) {
					DaoFactory.getInstance()
							.createGeoObjectDao()
							.save(view.getGeoObject());
				}
			}
		}
	}

	/**
	 * Linear search of constructedObjects by object ID.
	 */
	public boolean containsObject(UUID uuid) {
		for (GeoObjectView view : constructedObjects) {
			if (view.getObjectId().equals(uuid)) {
				return true;
			}
		}
		return false;
	}

	public boolean hasEdits() {
		return !EntityHelper.listIsNullOrEmpty(editObjects);
	}

	/**
	 * Angle of the base line between the unprojected centre points; 0 if the calculation throws.
	 */
	public float getConstructionLineAngel() {
		try {
			return Calculations.getAngle(startPoint.getCenterPoint(),
					endPoint.getCenterPoint());
		} catch (PJException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public boolean hasHitPoint() {
		return !EntityHelper.listIsNullOrEmpty(hitPoints);
	}

	public int getObejctCountOnHitPoint() {
		if (hasHitPoint()) {
			return hitPoints.size();
		}
		return 0;
	}

	public double getDistance() {
		return this.distance;
	}

	/**
	 * Reads <external files>/tmpfiles/<current project id>.txt, a JSON array laid out as
	 * copyConstruction writes it: index 1 the start ID, 2 the end ID, and an optional index 3
	 * array of objects. The geometry of each stored object is copied into the project's start/end
	 * point, or into a new object from the "Nul"/"RP" category when none exists, and saved.
	 */
	public static boolean importSynfraConstructionsFromTmpJson(Context ctx)
			throws JSONException {
		String rootPath = FileHelper.getExternalFilesDir(ctx) + "/tmpfiles/";
		String filepath = rootPath
				+ GeoDataHandler.getInstance().getCurrentProjectId().toString()
				+ ".txt";
		String json = FileHelper.readFileAsString(new File(filepath));
		JSONArray ar = new JSONArray(json);

		// THE START POINT ID
		GeoObjectView startPoint = GeoDataHandler.getInstance()
				.getSynfraStartPoint();
		if (startPoint == null) {
			GeoObject geoObj = GeoObjectView
					.createGeoObjectFromCategory(GeoDataHandler.getInstance()
							.getGeoObjectCategoryByName("Nul"));
			startPoint = new GeoObjectView(geoObj);
		}
		// Any ID that does not load shows the paste-failed toast, deletes the file and returns
		// false; objects saved before that point stay saved.
		JSONObject startO = ar.getJSONObject(1);
		GeoObject otemp = DaoFactory.getInstance().createGeoObjectDao()
				.getById(UUID.fromString(startO.getString("ID")));
		if (otemp != null) {
			startPoint.getGeoObject().copyGeometrie(otemp);
			DaoFactory.getInstance().createGeoObjectDao()
					.save(startPoint.getGeoObject());
		} else {
			Toast.makeText(
					ctx,
					ActMoment.getCustomString(ctx,
							R.string.CONSTRUCTION_PASTE_FAILED),
					Toast.LENGTH_SHORT).show();
			FileHelper.deleteFile(filepath);
			return false;
		}

		// THE END POINT ID
		GeoObjectView endPoint = GeoDataHandler.getInstance()
				.getSynfraEndPoint();
		if (endPoint == null) {
			GeoObject geoObj = GeoObjectView
					.createGeoObjectFromCategory(GeoDataHandler.getInstance()
							.getGeoObjectCategoryByName("RP"));
			endPoint = new GeoObjectView(geoObj);
		}
		JSONObject endO = ar.getJSONObject(2);
		otemp = DaoFactory.getInstance().createGeoObjectDao()
				.getById(UUID.fromString(endO.getString("ID")));
		if (otemp != null) {
			endPoint.getGeoObject().copyGeometrie(otemp);
			DaoFactory.getInstance().createGeoObjectDao()
					.save(endPoint.getGeoObject());
		} else {
			Toast.makeText(
					ctx,
					ActMoment.getCustomString(ctx,
							R.string.CONSTRUCTION_PASTE_FAILED),
					Toast.LENGTH_SHORT).show();
			FileHelper.deleteFile(filepath);
			return false;
		}

		// CONSTRUCTION OBEJCT IDs, SO THAT THE WHOLE THING CAN BE IMPORTED
		JSONArray constObjs = ar.length() > 3 ? ar.getJSONArray(3) : new JSONArray();
		List<GeoObjectCategory> cats = GeoDataHandler.getInstance()
				.getEditableGeoObjectCategoriesByType(4, ctx);
		// Returns false without deleting the file, after the start and end points have already
		// been saved.
		if (EntityHelper.listIsNullOrEmpty(cats)) {
			return false;
		}

		for (int i = 0; i < constObjs.length(); i++) {
			JSONObject object = constObjs.getJSONObject(i);
			otemp = DaoFactory.getInstance().createGeoObjectDao()
					.getById(UUID.fromString(object.getString("ID")));
			if (otemp != null) {
				// Each listed object becomes a new object of the first editable type-4 category,
				// so it gets its own ID while keeping the stored geometry.
				GeoObject geoObj = GeoObjectView
						.createGeoObjectFromCategory(cats.get(0));
				// fresh view
				new GeoObjectView(geoObj);

				// copying from the stored object to create a fresh one with
				// another object ID but the same geom
				geoObj.copyGeometrie(otemp);
				DaoFactory.getInstance().createGeoObjectDao().save(geoObj);
			} else {
				Toast.makeText(
						ctx,
						ActMoment.getCustomString(ctx,
								R.string.CONSTRUCTION_PASTE_FAILED),
						Toast.LENGTH_SHORT).show();
				FileHelper.deleteFile(filepath);
				return false;
			}

		}

		// The file is removed only when every listed object has been recreated.
		FileHelper.deleteFile(filepath);
		return true;

	}

	/**
	 * Writes [name, {NAME: nulpoint, ID: start}, {NAME: dirpoint, ID: end}, objects] to the temp
	 * file name + ".txt". Only editable non-point objects are listed, and the array is appended
	 * only when it holds at least one, which is why the import treats index 3 as optional.
	 */
	public void copyConstruction(Context ctx, String name) throws JSONException {
		JSONArray constArray = new JSONArray();
		constArray.put(name);
		JSONObject npoint = new JSONObject();
		npoint.put("NAME", "nulpoint");
		npoint.put("ID", startPoint.getObjectId().toString());
		constArray.put(npoint);
		JSONObject dpoint = new JSONObject();
		dpoint.put("NAME", "dirpoint");
		dpoint.put("ID", endPoint.getObjectId().toString());
		constArray.put(dpoint);

		JSONArray objects = new JSONArray();
		for (GeoObjectView view : constructedObjects) {
			if (view.isEditableNonPoint()) {
				JSONObject c = new JSONObject();
				c.put("NAME", view.getGeoObject().getName());
				c.put("ID", view.getObjectId().toString());
				objects.put(c);
			}
		}
		if (objects.length() > 0) {
			constArray.put(objects);
		}
		FileHelper.saveTempFile(ctx, constArray.toString().getBytes(),
				name + ".txt");
	}
}
