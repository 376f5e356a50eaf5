/*
 * Names the two receiver variants by a text value; ppm10xxData picks one from the PPMS4 version
 * character.
 */
package cydania.g360.cydania.gnss;

public enum Ppm10xxType
{
    PPM10XX( "ppm10xx" ),
    PPM10XX_ZERO( "ppm10xx zero" )
    ;

    private final String value;

    Ppm10xxType(String value) {
        this.value = value;
    }

    /**
     * Matches case-insensitively, so "PPM10XX ZERO" gives PPM10XX_ZERO; an unknown or null text
     * returns null.
     */
    public static Ppm10xxType fromString(String text) {
        for (Ppm10xxType b : Ppm10xxType.values()) {
            if (b.value.equalsIgnoreCase(text)) {
                return b;
            }
        }
        return null;
    }

    public String getValue() {
        return this.value;
    }

    public String getFormattedValue() { return this.value.replace('_',' '); }
}
