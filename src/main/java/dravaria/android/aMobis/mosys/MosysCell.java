package dravaria.android.aMobis.mosys;

public class MosysCell {
	String content;
	/**
	 * Nullness is a separate flag and is not derived from content.
	 */
	boolean isNull;

	public MosysCell(String content, boolean isNull) {
		this.content = content;
		this.isNull = isNull;
	}

	/**
	 * @return True if the cell contains null, false otherwise
	 */
	public boolean isNull() {
		return isNull;
	}

	/**	
	 * @return Returns the content of this table cell
	 */
	public String getContent() {
		return content;
	}
}
