package cydania.g360.cydania.helper;

import static org.junit.Assert.assertEquals;

import cydania.g360.cydania.construction.Coordinate;

import org.junit.Test;

public class ProjectionTest {

	@Test
	public void wgs84ToBelgianLambertAndBack() throws Exception {
		// Brussels, 100 m above the ellipsoid: Belgian Lambert 72 puts it near x 148 km, y 170 km.
		Coordinate projected = Projection.Transformation(Projection.EPGS_BELGIEN, 50.85, 4.35, 100);
		assertEquals(148600, projected.X, 1500);
		assertEquals(170700, projected.Y, 1500);

		Coordinate back = Projection.latLongFromProj(Projection.EPGS_BELGIEN, projected);
		assertEquals(4.35, back.X, 1e-7);
		assertEquals(50.85, back.Y, 1e-7);
		assertEquals(100, back.Z, 0.01);
	}
}
