/*
 * Declares NFC results keyed by a tag string: a TextRecord that was read, and success flags for
 * clearing and for writing.
 */
package cydania.g360.interfaces;

import cydania.g360.nfc.TextRecord;

public interface INFCActions {

	public void handleNFCData(String tag, TextRecord record);

	public void handleNFCClear(String tag, boolean successful);

	public void handleNFCWrite(String tag, boolean successful);

}
