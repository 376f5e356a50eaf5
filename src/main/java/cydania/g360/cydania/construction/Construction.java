/*
 * Drives a chain-and-offset construction against a reference line. The current segment of a
 * reference object, or a pair of reference points, defines a baseline, and a construction point is
 * placed by distances along and across it. initConstruction picks the first segment and clears the
 * lists of constructed objects and undo history, and moveConstructionLine steps through later
 * segments. Each change to chain or offset projects both segment ends into the project's EPSG
 * system, applies the distances there and converts the result back to latitude and longitude. A
 * background task can search the reference for the point nearest a second reference point.
 */
package cydania.g360.cydania.construction;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cydania.g360.data.geoobjects.GeoObject;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.cydania.helper.Projection;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.util.Logger;
import cydania.g360.util.UnitHelper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.proj4.PJException;

public class Construction {

    private GeoObjectView constructionObject;
    private GeoObjectView referenceObject;
    private GeoObjectView referenceObject2;

    private Coordinate constructionPoint;
    private Coordinate startPoint;
    private Coordinate endPoint;
    private Coordinate referencePoint;

    private Coordinate firstReferencePoint;

    /**
     * Index of the current segment's end point in the reference object's point list; the segment
     * runs from index currentRefIndex - 1 to currentRefIndex.
     */
    private int currentRefIndex;

    /**
     * Chain is the distance along the baseline from startPoint and offset the distance across it,
     * both in metres; fixConstructionLine sets both to zero.
     */
    private double currentOffset;
    private double currentChain;
    /**
     * Step size in metres used by moveConstructionPoint; it defaults to 1, and
     * getClosestPointFromRefObject overwrites it with its sampling step.
     */
    private double distance;

    private boolean GPSMode;
    private boolean addLinePointMode;
    private boolean moveLinePointMode;

    /**
     * constructedObjects holds the objects built in this session, while history records one object
     * id per added point, in order, so removeLastConstructionPoint can undo the latest one.
     */
    private List<GeoObjectView> constructedObjects;
    private List<UUID> history;

    public static final int MESSAGE_CONNECT_MOVE = 101;
    public static final int MESSAGE_CONNECT_POINT_FOUNT = 102;
    public static final int MESSAGE_CONNECT_ERROR = 103;

    public Construction() {
        distance = 1;
    }

    public Construction(GeoObjectView referenceObject, Coordinate referencePoint, GeoObjectView constructionObject) {
        this.referenceObject = referenceObject;
        this.referencePoint = referencePoint;
        this.constructionObject = constructionObject;
        this.distance = 1;
    }

    public Construction(GeoObjectView referenceObject, GeoObjectView constructionObject) {
        this.referenceObject = referenceObject;
        this.constructionObject = constructionObject;
        this.distance = 1;
    }

    public Construction(GeoObjectView referenceObject) {
        this.referenceObject = referenceObject;
        this.constructionObject = referenceObject;
        this.distance = 1;
    }

    public void setConstructionObject(GeoObjectView constructionObject) {
        this.constructionObject = constructionObject;
    }

    public boolean initConstruction() {


        // Proceeds only with two explicit reference points, a point-type reference plus a second
        // reference point, or a reference with at least two points; otherwise it returns false and
        // leaves the baseline and lists untouched.
        if (!(firstReferencePoint != null && referencePoint != null
                || referenceObject.getGeoObject().isPointType() && referencePoint != null
                || referenceObject.getGeoObject().getPoint_count() > 1)) {
            return false;
        }
        // Starts on segment 0 to 1, so the first moveConstructionLine call advances to segment 1
        // to 2.
        currentRefIndex = 1;


        // Points are parsed from JSON lazily, and getPoints() is read only after this step.
        if (referenceObject != null && referenceObject.getGeoObject().getPoint_count() > 0 && !referenceObject.isInit())
            referenceObject.initPointsFromJson();

        // Explicit reference points take priority over the object's vertices; start falls back to
        // the first point and end to the point at index 1.
        Coordinate start = firstReferencePoint == null ? referenceObject.getFirstPoint() : firstReferencePoint;

        Coordinate end = referencePoint == null ? referenceObject.getPoints().get(1) : referencePoint;
        setPoints(start, end);

        // Every successful initialisation discards earlier constructed objects and history,
        // including the ones triggered by the reference setters below.
        constructedObjects = new ArrayList<>();
        history = new ArrayList<>();

        return true;

    }

    public boolean isAddLinePointMode() {
        return addLinePointMode;
    }

    public void setAddLinePointMode(boolean addLinePointMode) {
        this.addLinePointMode = addLinePointMode;
        // Switching add-point mode also resets the step to 1 m.
        distance = 1;
    }

    public boolean isMoveLinePointMode() {
        return moveLinePointMode;
    }

    public void setMoveLinePointMode(boolean moveLinePointMode) {
        this.moveLinePointMode = moveLinePointMode;
    }

    public void resetConstructionObject() {
        // Builds a new empty object of the same category; the previous instance stays in
        // constructedObjects, so later points go into a separate object.
        GeoObject tmp = GeoObjectView.createGeoObjectFromCategory(GeoDataHandler.getInstance().getGeoObjectCategoryById(constructionObject.getGeoObject().getCategory_id()));
        constructionObject = new GeoObjectView(tmp);

    }

    private void setPoints(Coordinate startPoint, Coordinate endPoint) {
        this.startPoint = startPoint;
        this.endPoint = endPoint;

    }

    public Coordinate getStartPoint() {
        return startPoint;
    }

    public Coordinate getEndPoint() {
        return endPoint;
    }

    public GeoObjectView getReferenceObject() {
        return referenceObject;
    }

    public void setReferenceObject(GeoObjectView referenceObject) {
        this.referenceObject = referenceObject;
        // The new object's first point replaces any earlier first reference point before the
        // baseline is rebuilt, and the rebuild clears the constructions.
        firstReferencePoint = referenceObject.getFirstPoint();
        initConstruction();
    }

    public Coordinate getConstructionPoint() {
        return constructionPoint;
    }

    public void setConstructionPoint(Coordinate constructionPoint) {
        this.constructionPoint = constructionPoint;
    }

    public GeoObjectView getConstructionObject() {
        return constructionObject;
    }

    public void moveConstructionLine(boolean reinit) {

        // Type 5 references never advance; the baseline and index stay unchanged.
        if (referenceObject != null && referenceObject.getGeoObject().getType() == 5) {
            return;
        }

        currentRefIndex++;

        int size = referenceObject.getPoints().size();

        // Example with four points: after init the index is 1 (segment 0→1), and later calls give
        // 1→2 and 2→3. At index 4, equal to the size, a type 1 object closes with 3→0, while other
        // types restart through initConstruction when reinit is true.
        if (currentRefIndex < size) {
            setPoints(referenceObject.getPoints().get(currentRefIndex - 1), referenceObject.getPoints().get(currentRefIndex));
        } else if (currentRefIndex == size && referenceObject.getGeoObject().getType() == 1) {
            setPoints(referenceObject.getPoints().get(currentRefIndex - 1), referenceObject.getPoints().get(0));
        } else if (reinit) {
            initConstruction();
        }
    }

    public void fixConstructionLine() {
        // Anchors the construction point at the segment start with zero chain and offset, which
        // makes hasBaseLine true; the field shares the startPoint object until the next
        // calculation assigns another.
        constructionPoint = startPoint;
        currentChain = 0.0;
        currentOffset = 0.0;
    }

    public boolean hasBaseLine() {
        return constructionPoint != null;
    }

    public void moveConstructionPoint(int direction) {

        try {
            // 2 / 4 move along the line, 3 and anything else move across it
            if (direction == 2) {
                currentChain += distance;
            } else if (direction == 4) {
                currentChain -= distance;
            } else if (direction == 3) {
                currentOffset += distance;
            } else {
                currentOffset -= distance;
            }

            // The point is computed from the whole chain and offset, not from the previous point;
            // if projection throws, the counter has already changed but constructionPoint keeps
            // its old value.
            calculateConstructionPoint();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void calculateConstructionPoint() throws PJException {
        // Segment ends are passed with Y (latitude) before X (longitude) and projected into the
        // project's coordinate system, so chain and offset apply in planar units.
        String epsgCode = GeoDataHandler.getInstance().getCurrentProjectView().getEpsg_CodeString();
        Coordinate tmp1 = Projection.Transformation(epsgCode, startPoint.Y, startPoint.X, startPoint.Z);
        Coordinate tmp2 = Projection.Transformation(epsgCode, endPoint.Y, endPoint.X, endPoint.Z);
        Coordinate constructionPointOffSet;
        double chain = currentChain;
        double offset = currentOffset;
        // Chain and offset are held in metres, and a projection in us-ft units needs them scaled
        // by 3.28084; for example, 10 m of chain becomes 32.8084 units.
        if (epsgCode.contains("units=us-ft")) {
            chain = currentChain * 3.28084;
            offset = currentOffset * 3.28084;
        }
        constructionPointOffSet = Calculations.ChainAndOffset(tmp1, tmp2, chain, offset, 0);
        // The offset point is converted back so constructionPoint is in latitude/longitude like
        // the reference points.
        constructionPoint = Projection.latLongFromProj(epsgCode, constructionPointOffSet);
    }

    public double getDistance(Context context) {

        // Imperial output converts the step in hundredths so the result keeps two decimals; if
        // meterToFoot(100) gives 328.084, rounding yields 328 and the result is 3.28.
        if (UnitHelper.getCurrentSetUnit(context) == UnitHelper.Unit.Imperial) {
            double feet = UnitHelper.meterToFoot(distance * 100);
            feet = Math.round(feet);
            return feet / 100;
        }

        return distance;


    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getChainAndOffsetText(UnitHelper.Unit unit) {
        // The US-locale format prints a dot separator and two decimals whatever the device locale;
        // for example, chain 12.3 and offset -4 give "X: 12.30 [m]" and "Y: -4.00 [m]" on two
        // lines.
        DecimalFormat numberFormat = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));
        double chain = currentChain;
        double offset = currentOffset;
        if (unit == UnitHelper.Unit.Imperial) {
            double x = UnitHelper.meterToFoot(chain);
            double y = UnitHelper.meterToFoot(offset);
            return "X: " + numberFormat.format(x) + " [ft]" + "\nY: " + numberFormat.format(y) + " [ft]";
        } else {
            return "X: " + numberFormat.format(chain) + " [m]" + "\nY: " + numberFormat.format(offset) + " [m]";
        }
    }

    public List<GeoObjectView> getConstructedObjects() {
        return constructedObjects;
    }

    public boolean hasConstructions() {
        return constructedObjects != null && constructedObjects.size() > 0;
    }

    public void handleNewConstructionPoint() {
        // The first object and every point-type object are added to the list. An object that is
        // not a point and is already listed only gets another history entry per point, so each
        // undo removes one vertex from it.
        if (constructedObjects.size() == 0 || constructionObject.getGeoObject().isPointType()) {
            constructedObjects.add(constructionObject);
            history.add(constructionObject.getObjectId());
            if (constructionObject.getGeoObject().isPointType()) {
                // A fresh object of the same category replaces the stored point object, so the
                // next point becomes a separate object.
                resetConstructionObject();
            }
        } else {
            history.add(constructionObject.getObjectId());
        }
    }

    public void addPointObjectToConstruction(GeoObjectView object) {
        constructedObjects.add((object));
        history.add(object.getObjectId());
    }

    public void removeLastConstructionPoint() {

        // Undo takes the newest history id, drops the last point of the matching object and
        // removes the object once it has no points. The history entry is popped even when no
        // object matches.
        if (hasConstructions() && history.size() > 0) {
            GeoObjectView tmp = getConstructionObjectById(history.get(history.size() - 1));
            if (tmp != null) {
                tmp.removeLastPoint();
                if (tmp.getGeoObject().getPoint_count() == 0) {
                    constructedObjects.remove(tmp);
                }
            }
            history.remove(history.size() - 1);
        }
    }

    /**
     * Linear search returning the first object with an equal id, or null when none matches.
     */
    private GeoObjectView getConstructionObjectById(UUID objectId) {

        for (GeoObjectView obj : constructedObjects) {
            if (obj.getObjectId().equals(objectId)) {
                return obj;
            }
        }
        return null;
    }

    public void moveFirstReferencePoint() {
        if (referenceObject != null) {
            // Steps to the reference object's next point and rebuilds the baseline, which also
            // clears constructions when initialisation succeeds.
            firstReferencePoint = referenceObject.getNextPoint();
            initConstruction();
        }
    }

    public void moveReferencePoint() {
        if (referenceObject2 != null) {
            referencePoint = referenceObject2.getNextPoint();
            initConstruction();
        }
    }

    public boolean hasReferenceObject2() {
        return referenceObject2 != null;
    }

    public GeoObjectView getReferenceObject2() {
        return referenceObject2;
    }

    public void setReferenceObject2(GeoObjectView referenceObject2) {
        this.referenceObject2 = referenceObject2;
        // The second reference object supplies the baseline end point, starting from its first
        // point; moveReferencePoint then steps through it.
        referencePoint = referenceObject2.getFirstPoint();
        initConstruction();
    }

    public boolean hasFirstRefPoint() {
        return firstReferencePoint != null;
    }

    public void setFirstReferencePoint(Coordinate point) {
        firstReferencePoint = point;
        // Rebuilds only when a reference object exists, since initConstruction reads it.
        if (referenceObject != null)
            initConstruction();
    }

    public void setSecondReferencePoint(Coordinate point) {
        referencePoint = point;
        if (referenceObject != null)
            initConstruction();
    }

    public Coordinate getSecondReferencePoint() {
        return referencePoint;
    }

    public Coordinate getFirstReferencePoint() {
        return firstReferencePoint;
    }

    public double getCurrentOffset() {
        return currentOffset;
    }

    public void setCurrentOffset(double currentOffset) {
        // Setting offset or chain recomputes the construction point at once; a projection
        // exception is only printed and leaves the previous point.
        this.currentOffset = currentOffset;
        try {
            calculateConstructionPoint();
        } catch (PJException e) {
            e.printStackTrace();
        }
    }

    public double getCurrentChain() {
        return currentChain;
    }

    public void setCurrentChain(double currentChain) {
        this.currentChain = currentChain;
        try {
            calculateConstructionPoint();
        } catch (PJException e) {
            e.printStackTrace();
        }
    }

    public int getReferenceIndex() {
        return currentRefIndex;
    }

    public boolean hasSecondRefPoint() {
        return referencePoint != null;
    }

    public boolean isGPSMode() {
        return GPSMode;
    }

    public void setGPSMode(boolean GPSMode) {
        this.GPSMode = GPSMode;
        // Leaving GPS mode re-anchors the construction point at the baseline start and zeroes
        // chain and offset.
        if (!GPSMode) {
            fixConstructionLine();
        }
    }

    public float getConstructionLineAngel() {
        float angle = 0;
        try {
            // Falls back to 0 when the angle cannot be computed.
            angle = Calculations.getAngle(startPoint, endPoint);
        } catch (PJException e) {
            e.printStackTrace();
        }
        return angle;
    }


    public void initConnectHandler(Handler handler) {
        // Runs the nearest-point search on the shared thread pool, and results arrive on the
        // handler as messages.
        new ConnectHandler(handler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Samples each segment of the reference object and returns the sample nearest to
     * referencePoint, or the center point for type 3 references. It reuses startPoint, endPoint,
     * currentRefIndex, distance, chain, offset and constructionPoint, so the baseline is left on
     * the last segment searched.
     */
    public Coordinate getClosestPointFromRefObject(Handler handler) {

        long time = System.currentTimeMillis();
        if (referenceObject != null && referenceObject.getGeoObject().getPoint_count() > 0 && !referenceObject.isInit())
            referenceObject.initPointsFromJson();

        //FOR POINTS
        if (referenceObject.getGeoObject().getType() == 3)
            return referenceObject.getCenterPoint();


        setPoints(referenceObject.getPoints().get(0),referenceObject.getPoints().get(1));
        // Index 0 with points 0→1 lets the first moveConstructionLine call land on index 1, so
        // segment 0→1 is searched too.
        currentRefIndex = 0;
        Coordinate minPoint = new Coordinate(startPoint);
        double minDistance = 0;
        int count = 0;
        //iterate over whole object
        try {

            // The loop stops once the index reaches point_count - 1, so it never reaches the
            // wrap-around case of moveConstructionLine.
            while (currentRefIndex < referenceObject.getGeoObject().getPoint_count() - 1) {
                moveConstructionLine(false);
                constructionPoint = new Coordinate(startPoint);

                double distBetweenPoints = startPoint.getDistanceBetween(endPoint);
                // The step is one hundredth of the segment length and at least 0.1 m. A 50 m
                // segment is sampled every 0.5 m at 101 positions from 0 to 50, and a 5 m segment
                // every 0.1 m at about 51 positions.
                distance = distBetweenPoints / 100;
                Log.i("CONSTRUCT", "DISTANCE FOR LINE: " + distBetweenPoints + " DISTANCE FOR SEGMENT:" + distance);
                if(distance < 0.1){
                    distance = 0.1;
                }
                int segmentCount = 0;
                //iterate over current construction line
                while (distance * segmentCount <= distBetweenPoints) {
                    count++;
                    Log.i("CONSTRUCT", "MOVE POINT: " + segmentCount + " DISTANCE FROM START:  " + distance * segmentCount);
                    // This local shadows the field and holds the distance to referencePoint, while
                    // moveConstructionPoint below still steps by the field's value.
                    double distance = constructionPoint.getDistanceBetween(referencePoint);
                    // The first sample (count 1) is always taken.
                    if (count == 1 || distance < minDistance) {
                        minPoint = new Coordinate(constructionPoint);
                        minDistance = distance;
                        Log.i("CONSTRUCT", "MIN FOUND: " + distance);
                    }else{
                        Log.i("CONSTRUCT", "DIST " + distance);
                    }

                    // Advances one step along the segment and reprojects both ends and the result
                    // for every sample.
                    moveConstructionPoint(2);

                    segmentCount++;
                }
                // Zeroed before the next segment so sampling restarts at that segment's start
                // point.
                currentChain = 0;
                currentOffset = 0;
                Log.i("CONSTRUCT", "MOVE CONSTRUCT LINE");

            }

        } catch (Exception e) {
            // Any exception ends the search early, and the best sample found so far is returned.
            e.printStackTrace();
        }

        Log.i("CONSTRUCT", "CLOSEST POINT FOUND - DISTANCE: " + minDistance + " NUM STEPS: " + count + " DURATION: " + (System.currentTimeMillis() - time) + " MS");
        return minPoint;
    }

    public void setRefPoint(Coordinate point) {
        // Until the first point is fixed, each call replaces the first reference point; once it is
        // fixed, calls set the second one.
        if (firstReferencePoint == null) {
            firstReferencePoint = point;
        } else if (firstReferencePoint != null && !firstPointFixed) {
            firstReferencePoint = point;
        } else {
            referencePoint = point;
        }
    }

    public boolean isValidConstructions(){
        // Valid only when at least one construction exists and each one passes isValidSize; an
        // empty or uninitialised list gives false.
        if(hasConstructions()){
            for(GeoObjectView obj : constructedObjects){
                if(!obj.isValidSize()){
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public void switchConstructionLinePoints() {
        // Copies only X, Y and Z, so the new end point drops type and accuracy; after the swap,
        // chain runs from the old end point and the baseline is not rebuilt.
        Coordinate tmp = new Coordinate(startPoint.X, startPoint.Y, startPoint.Z);
        startPoint = endPoint;
        endPoint = tmp;

    }

    /**
     * When true, setRefPoint writes the second reference point instead of the first.
     */
    private boolean firstPointFixed;

    public boolean isFirstPointFixed() {
        return firstPointFixed;
    }

    public void setFirstPointFixed(boolean firstPointFixed) {
        this.firstPointFixed = firstPointFixed;
    }

    /**
     * Background task wrapping the nearest-point search; as an inner class it reads and changes
     * this Construction's fields from a worker thread.
     */
    public class ConnectHandler extends AsyncTask {

        private Handler handler;

        public ConnectHandler(Handler handler) {
            this.handler = handler;

        }

        @Override
        protected Object doInBackground(Object[] params) {

            try {
                Coordinate minPoint = getClosestPointFromRefObject(handler);
                Message msg = new Message();
                // The result goes out as MESSAGE_CONNECT_POINT_FOUNT with the Parcelable
                // coordinate under the "POINT" key; any exception escaping the search sends
                // MESSAGE_CONNECT_ERROR instead.
                msg.what = MESSAGE_CONNECT_POINT_FOUNT;
                Bundle b = new Bundle();
                b.putParcelable("POINT", minPoint);
                msg.setData(b);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("FEATURE CONNECT", e);
                handler.sendEmptyMessage(MESSAGE_CONNECT_ERROR);
            }


            return null;

        }




    }

}
