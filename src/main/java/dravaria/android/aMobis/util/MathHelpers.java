/*
 * Computes the great-circle distance in metres between two longitude/latitude points given in
 * degrees, using the spherical law of cosines. Its arccosine is built here rather than taken from
 * Math: acos calls asin, asin calls atan, and atan reduces its argument and evaluates a rational
 * polynomial. A separate helper derives a radius of curvature from the two globe radii.
 */
package dravaria.android.aMobis.util;

public class MathHelpers {
	protected static final double M_PI = 3.1415927410125732;
	protected static final double GLOBE_RADIUS_EQUATOR = 6378000.0;
	protected static final double GLOBE_RADIUS_POLES = 6357000.0;
	
	/**
	 * Arguments come longitude first; the cosine term is clamped to [-1, 1] because rounding can
	 * push it slightly past 1 for nearly identical points, where acos would return NaN.
	 */
	public static double Distance(double Longitude1,double Latitude1,double Longitude2,double Latitude2)
	{
		/*
		 * Degrees 2 Radians
		 */
		Latitude1  = Latitude1 /180.0D* M_PI;
		Latitude2  = Latitude2 /180.0D* M_PI;
		Longitude1 = Longitude1/180.0D* M_PI;
		Longitude2 = Longitude2/180.0D* M_PI;
		
		/*
		 * Earth radius in km
		 */
		final double Radius = 6378.137D;
		
		/*
		 * central angle times radius, converted to metres
		 */		
		return MathHelpers.acos
					(
						Math.min(1.0D, Math.max(-1.0D,
						Math.sin(Latitude2)*Math.sin(Latitude1)+
						Math.cos(Latitude2)*Math.cos(Latitude1)*
						Math.cos(Longitude2-Longitude1)))
					) * Radius * 1000.0D;		
	}
	

	
	/**
	 * 0.0/0.0 is NaN; asin and acos return it for arguments outside [-1, 1].
	 */
	static final double                                                                        NAN = 0.0 / 0.0;
	/* COEFFICIENTS FOR METHOD mxatan() */
	static final double  numeratorCoeff4 =  16.15364129822302; static final double numeratorCoeff3 =  268.42548195503974; static final double numeratorCoeff2 =  1153.029351540485; static final double numeratorCoeff1 =  1780.406316433197; static final double numeratorCoeff0 =  896.7859740366387;
	static final double denominatorCoeff4 =  58.95697050844462; static final double denominatorCoeff3 =  536.2653740312153; static final double denominatorCoeff2 =  1666.7838148816338; static final double denominatorCoeff1 =  2079.33497444541; static final double denominatorCoeff0 =  896.7859740366387;
	static final double /*PI/2*/ HALF_PI                                                         =  1.5707963267948966;
	static final double /*tan(PI/8)*/ tanPiOver8                                                 =  0.41421356237309503;
	static final double /*tan(3*PI/8)*/ tan3PiOver8                                              =  2.414213562373095;
	/*
						* static double msatan(d)
						* arctangent of a non-negative d, reduced to the range of mxatan()
						*/
						static private double msatan(double d) {
							// Folds any non-negative d into mxatan's small range: below tan(pi/8)
							// it is used directly, above tan(3pi/8) via pi/2 - atan(1/d),
							// otherwise via pi/4 + atan((d-1)/(d+1)); for d = 1 that last form
							// gives mxatan(0) + pi/4 = pi/4.
							if (d < tanPiOver8)
								return mxatan(d);
							else if (d > tan3PiOver8)
								return HALF_PI - mxatan(1.0 / d);
							else
								return mxatan((d - 1.0) / (d + 1.0)) + HALF_PI
								/ 2.0;
						}
						
						/**
						 * rational approximation of the arctangent for small arguments
						 * @param arg value to calculate arctangent of
						 * @return value of arctangent of arg
						 */
						private static double mxatan(double arg) {
							double argsq;
							double value;
							
							argsq = arg * arg;
							// Numerator and denominator are polynomials in arg squared, evaluated
							// by Horner's rule; both constant terms are equal, so for tiny arg the
							// result is close to arg itself.
							value =  ((((numeratorCoeff4 * argsq + numeratorCoeff3) * argsq + numeratorCoeff2) * argsq + numeratorCoeff1)
									* argsq + numeratorCoeff0);
							value = value / (((((argsq + denominatorCoeff4) * argsq + denominatorCoeff3) * argsq + denominatorCoeff2) * argsq
									+ denominatorCoeff1)
									* argsq + denominatorCoeff0);
							value = value * arg;
							return (value);
						}
	/**
	 * arctangent of a
	 */
    public static double atan(double a)
    {    
      if (a > 0.0) return (msatan(a));
      else return -(msatan(-a));
    }
                        
	/**
	 * arcsine of a, NaN outside [-1, 1]
	 */
    public static double asin(double a)
    {          
      boolean negate_result;
      double temp;
      
      if (a < 0.0) {
          a = -a;
          negate_result = true;
      } else
          negate_result = false;
      
      if (a > 1.0) {
          return (NAN);
      }
      
      // Uses asin(a) = atan(a / sqrt(1 - a*a)); above 0.7 the complementary form keeps the atan
      // argument small and avoids dividing by zero, so a = 1 gives HALF_PI - atan(0) = HALF_PI.
      temp = Math.sqrt(1.0 - (a * a));
      if (a > 0.7)
          temp = HALF_PI - atan(temp / a);
      else
          temp = atan(a / temp);
      
      if (negate_result == true)
          temp = -temp;
      
  	  return (temp);        
    } 

    /**
 	 * arccosine of a, NaN outside [-1, 1]
 	 */    
    public static double acos(final double a)
    {
      if((a > 1.0)||(a < -1.0))
      {
        return NAN;  
      }
      else
        return HALF_PI - asin(a);      
    }  
                                 
	/**
     * square of a
     */
    public static double square(double a)
    {
       return a*a;
    }

    /**
     * Globe radius of curvature at the given latitude
     */
    public static final double globeRadiusOfCurvature (double latitude)  {
        /* find eccentricity of globe */
        double eccenGlobe = Math.sqrt (1.0 - square (GLOBE_RADIUS_POLES/GLOBE_RADIUS_EQUATOR));
        // Latitude is in radians; the expression reduces to GLOBE_RADIUS_POLES / (1 -
        // e*e*sin^2(latitude)), giving 6357000 m at latitude 0 and about 6399069 m at pi/2.
        return Math.sqrt(1.0 - square(eccenGlobe)) * GLOBE_RADIUS_EQUATOR / (1.0 - square(eccenGlobe * Math.sin(latitude)));
    }     
}
