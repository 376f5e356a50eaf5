/*
 * Holds a URL, two file names and two long sizes, all set by the single constructor and kept in
 * public, mutable fields.
 */
package cydania.g360.cydania.helper;

public class GridFileParams {
	public String filenameGeoid;
	public String filenameNad;
	public String url;
	public long localsizeGeoid;
	public long localsizeNad;

	public GridFileParams(String url, String filenameGeoid, String filenameNad, long localsizeGeoid, long localsizeNad) {
		this.filenameGeoid=filenameGeoid;
		this.filenameNad=filenameNad;
		this.url = url;
		this.localsizeGeoid=localsizeGeoid;
		this.localsizeNad=localsizeNad;
	}
}
