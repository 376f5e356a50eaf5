// Stand-in for the PROJ.4 Java binding (org.proj4, a JNI library no registry serves): a
// projection from a proj4 definition string, handing the work on to
// org.locationtech.proj4j:proj4j. Geographic coordinates are in decimal degrees.
package org.proj4;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.Proj4jException;
import org.locationtech.proj4j.ProjCoordinate;
import org.locationtech.proj4j.parser.Proj4Keyword;

public class PJ {

    private final CoordinateReferenceSystem crs;

    public PJ(String definition) {
        // PROJ.4 skips parameters it does not know (such as +geoidgrids); proj4j refuses them,
        // so they are left out here.
        StringBuilder supported = new StringBuilder();
        for (String parameter : definition.trim().split("\\s+")) {
            String key = parameter.replaceFirst("^\\+", "").split("=", 2)[0];
            if (Proj4Keyword.isSupported(key)) {
                supported.append(parameter).append(' ');
            }
        }
        crs = new CRSFactory().createFromParameters(null, supported.toString().trim());
    }

    /**
     * Transforms in place numPts points of the given dimension (2 or 3) stored from offset on.
     */
    public void transform(PJ target, int dimension, double[] coordinates, int offset, int numPts) throws PJException {
        CoordinateTransform transform = new CoordinateTransformFactory().createTransform(crs, target.crs);
        ProjCoordinate result = new ProjCoordinate();
        for (int i = 0; i < numPts; i++) {
            int index = offset + i * dimension;
            ProjCoordinate point = dimension > 2
                    ? new ProjCoordinate(coordinates[index], coordinates[index + 1], coordinates[index + 2])
                    : new ProjCoordinate(coordinates[index], coordinates[index + 1]);
            try {
                transform.transform(point, result);
            } catch (Proj4jException e) {
                throw new PJException(e.getMessage());
            }
            coordinates[index] = result.x;
            coordinates[index + 1] = result.y;
            if (dimension > 2 && !Double.isNaN(result.z)) {
                coordinates[index + 2] = result.z;
            }
        }
    }
}
