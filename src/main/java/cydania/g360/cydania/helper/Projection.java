package cydania.g360.cydania.helper;

import android.content.Context;

import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.util.FileHelper;

import java.util.ArrayList;
import java.util.List;

import org.proj4.PJ;
import org.proj4.PJException;

/**
 * proj4 wrappers between WGS84 longitude/latitude and project projections. Grid references are
 * resolved against gridFilePath.
 */
public class Projection {

	private static final String TAG = "PROJECTION";
	public static final String WGS_84 = "+proj=merc +a=6378137 +b=6378137 +lat_ts=0.0 +lon_0=0.0 +x_0=0.0 +y_0=0 +units=m +k=1.0 +nadgrids=@null +no_defs";// unkorrigierte Globale
																																						// Mercator Projektion; Zieldatum
																																						// WGS84
	public static final String EPGS_BELGIEN = "+proj=lcc +lat_1=51.16666723333333 +lat_2=49.8333339 +lat_0=90 +lon_0=4.367486666666666 +x_0=150000.013 +y_0=5400088.438 +ellps=intl +towgs84=-106.869,52.2978,-103.724,0.3366,-0.457,1.8422,-1.2747 +units=m +no_defs";

	/**
	 * Set by initGridFile. If it is still null when a grid is referenced, the literal text "null/"
	 * is inserted into the path.
	 */
	public static String gridFilePath;

	private static double originogsb_x = 507531.805;
	private static double originogsb_y = 175762.412;
	private static double origint5_x = 7334.81;
	private static double origint5_y = 5637.423;
	private static double scale = 1.0002596170240052;
	private static double roatation_rad = 0.026361909;

	public static void initGridFile(Context context) {
		gridFilePath = FileHelper.getGridFilesPath(context);
	}

	/**
	 * The parameters arrive as Y, X, Z but are stored as X, Y, Z. The input is WGS84 lon/lat and
	 * the output is in the target projection. On failure the error is printed and thrown as a
	 * PJException.
	 */
	public static Coordinate Transformation(String srcProjString, double Y, double X, double Z) throws PJException {
		String projString = srcProjString;
		double[] toConvert = { X, Y, Z };
		try {

			// The directory is inserted after the "@" marker, so the grid stays optional in proj4
			// while pointing at the local files.
			if (srcProjString != null && srcProjString.toLowerCase().contains("+geoidgrids")) {
				projString = srcProjString.replace("+geoidgrids=@", "+geoidgrids=@" + gridFilePath + "/");
			}

			if (projString != null && projString.toLowerCase().contains("+nadgrids")) {
				projString = projString.replace("+nadgrids=@", "+nadgrids=@" + gridFilePath + "/");
			}

			// The fallback is applied after the grid rewrites, so WGS_84's "+nadgrids=@null" keeps
			// its special null-grid meaning.
			if (projString == null) {
				projString = WGS_84;
			}

			// Zielprojektion
			PJ dstProj = new PJ(projString);

			// Quellprojektion
			PJ srcProj = new PJ("+proj=longlat +ellps=WGS84 +datum=WGS84 +no_defs ");

			// Transforms one point with 3 values per point, in place.
			srcProj.transform(dstProj, 3, toConvert, 0, 1);

			// prüfen ob OGSB + T5
			if (projString != null && projString.endsWith("+T5")) {
				double[] result = OGSB2T5(toConvert);
				toConvert[0] = result[0];
				toConvert[1] = result[1];
			}

			// wir brauch koordinaten in metern bei amerikanischen höhe
			if (projString.contains("units=us-ft")) {
				// Converts feet to metres, e.g. 32.8084 ft becomes 10 m.
				toConvert[2] /= 3.28084;
			}

			// Height is rounded to millimetres.
			toConvert[2] = round(toConvert[2], 3);

		} catch (Exception e) {
			e.printStackTrace();
			throw new PJException(String.valueOf(e.getMessage()));
		}

		return new Coordinate(toConvert[0], toConvert[1], toConvert[2]);
	}

	/**
	 * For example, round(1.23456, 3) gives 1.235.
	 */
	public static double round(double value, int places) {
		double d = (int) Math.pow(10, places);
		double tmp = value * d;
		tmp = Math.round(tmp);
		double roundedValue = tmp / d;

		return roundedValue;
	}

	/**
	 * The inverse of Transformation's projection step, from the project projection to WGS84
	 * lon/lat. Failures print the error and throw it as a PJException.
	 */
	public static Coordinate latLongFromProj(String srcProjString, Coordinate projCoords) throws PJException {
		String projString = srcProjString;
		// X = longitude; Y = Latitude; Z = müNN
		double[] toConvert = { projCoords.X, projCoords.Y, projCoords.Z };
		try {
			// falls vorhanden wird der / e mit angefügt 
			if (srcProjString != null && srcProjString.toLowerCase().contains("+geoidgrids")) {
				projString = srcProjString.replace("+geoidgrids=@", "+geoidgrids=@" + gridFilePath + "/");
			}
			// falls vorhanden wird der / e mit angefügt 
			if (projString != null && projString.toLowerCase().contains("+nadgrids")) {
				projString = projString.replace("+nadgrids=@", "+nadgrids=@" + gridFilePath + "/");
			}

			// Fallback WGS1984
			if (projString == null) {
				projString = WGS_84;
			}

			// Quellprojektion
			PJ srcProj = new PJ(projString);

			// Zielprojektion
			PJ dstProj = new PJ("+proj=longlat +ellps=WGS84 +datum=WGS84 +no_defs ");

			srcProj.transform(dstProj, 3, toConvert, 0, 1);

		} catch (Exception e) {
			e.printStackTrace();
			throw new PJException(String.valueOf(e.getMessage()));
		}

		return new Coordinate(toConvert[0], toConvert[1], toConvert[2]);
	}

	/**
	 * Gets Coordinates for Import and transforms them into WGS84
	 *
	 * @param coordinates
	 *            List of Old Projection Coordinates
	 * @param closeLinearRing
	 *            if the linear ring should be closed
	 * @return Array of WGS84 Coordinates
	 */
	public static com.vividsolutions.jts.geom.Coordinate[] getWGSCoordinates(List<Coordinate> coordinates, boolean closeLinearRing) {
		// Each point goes through Transformation, i.e. from WGS84 lon/lat into the current
		// project's projection.
		List<com.vividsolutions.jts.geom.Coordinate> result = new ArrayList<com.vividsolutions.jts.geom.Coordinate>();
		try {
			for (Coordinate coor : coordinates) {
				Coordinate localResult = Transformation(GeoDataHandler.getInstance().getCurrentProjectView().getEpsg_CodeString(), coor.Y, coor.X, coor.Z);
				result.add(new com.vividsolutions.jts.geom.Coordinate(localResult.X, localResult.Y, localResult.Z));
			}
		} catch (PJException e) {
			e.printStackTrace();
		}

		// add first Coordinate at end when not already
		if (closeLinearRing) {
			// The ring is closed by exact x/y equality, and the same first instance is appended.
			if (!result.isEmpty() && ((result.get(0).x != result.get(result.size() - 1).x) || (result.get(0).y != result.get(result.size() - 1).y))) {
				result.add(result.get(0));
			}
		}

		return result.toArray(new com.vividsolutions.jts.geom.Coordinate[0]);
	}

	/**
	 * A 2D similarity transform: subtract the OGSB origin, rotate and scale, then add the T5
	 * origin. Only x and y are returned.
	 */
	public static double[] OGSB2T5(double[] toConvert) {
		double[] result = new double[2];

		double x = origint5_x + ((toConvert[0] - originogsb_x) * scale * Math.cos(roatation_rad) + (toConvert[1] - originogsb_y) * scale * Math.sin(roatation_rad));
		double y = origint5_y + ((toConvert[1] - originogsb_y) * scale * Math.cos(roatation_rad) - (toConvert[0] - originogsb_x) * scale * Math.sin(roatation_rad));
		result[0] = x;
		result[1] = y;
		return result;
	}

	/**
	 * The forward step to destProjString is 3D. The inverse step from sourceProjString is 2D, so Z
	 * keeps the destination height. Grid references are used as given. On failure the result is
	 * (0,0).
	 */
	public static Coordinate doSpotPrimeCalculation(Coordinate input_geographiclongitude, String sourceProjString, String destProjString) {
		// X = longitude; Y = Latitude; Z = müNN
		double[] toConvert = { input_geographiclongitude.X, input_geographiclongitude.Y, input_geographiclongitude.Z };

		try {
			// Fallback WGS1984
			if (destProjString == null) {
				destProjString = WGS_84;
			}

			// Quellprojektion
			PJ srcProj = new PJ("+proj=longlat +ellps=WGS84 +datum=WGS84 +no_defs ");

			// Zielprojektion
			PJ dstProj = new PJ(destProjString);
			srcProj.transform(dstProj, 3, toConvert, 0, 1);

			// Quellprojektion
			PJ srcProj2 = new PJ(sourceProjString != null ? sourceProjString : WGS_84);

			// Zielprojektion
			PJ dstProj2 = new PJ("+proj=longlat +ellps=WGS84 +datum=WGS84 +no_defs ");
			srcProj2.transform(dstProj2, 2, toConvert, 0, 1);

			return new Coordinate(toConvert[0], toConvert[1], toConvert[2]);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return new Coordinate(0d, 0d);
	}
}
