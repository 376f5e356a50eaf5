/*
 * Checks that TextRecord, UriRecord and SmartPoster each recognise and parse their kind of NDEF
 * record and reject the other kinds. The records are a text record built by hand in the card
 * layout, one from Android's createTextRecord, a URI record, and a smart poster nesting a title
 * and that URI.
 */
package cydania.g360.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NdefRecordsTest {

	@Test
	public void readsTheRecordsThatCardsCarry() throws Exception {
		// as NFCHandler writes a card: status byte with the language length, language, UTF-8 text
		byte[] text = "<d t=\"2\"><v>abc</v></d>".getBytes(StandardCharsets.UTF_8);
		// Three header bytes come before the text: the status byte and a two-byte language code.
		byte[] payload = new byte[3 + text.length];
		// Status 2 gives the language code length, and the clear top bit marks the text as UTF-8.
		payload[0] = 2;
		payload[1] = 'd';
		payload[2] = 'e';
		System.arraycopy(text, 0, payload, 3, text.length);
		NdefRecord textRecord = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload);
		assertTrue(TextRecord.isText(textRecord));
		assertEquals("<d t=\"2\"><v>abc</v></d>", TextRecord.parse(textRecord).getText());
		// Android's own text record with a non-ASCII character must decode to the same string.
		assertEquals("äb", TextRecord.parse(NdefRecord.createTextRecord("en", "äb")).getText());

		NdefRecord uri = NdefRecord.createUri("https://collector.example/card");
		assertFalse(TextRecord.isText(uri));
		assertTrue(UriRecord.isUri(uri));
		assertFalse(SmartPoster.isPoster(uri));
		assertEquals("https://collector.example/card", UriRecord.parse(uri).getUri().toString());

		NdefRecord poster = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_SMART_POSTER, new byte[0],
				new NdefMessage(NdefRecord.createTextRecord("en", "title"), uri).toByteArray());
		// A smart poster is not a URI record itself; its URI is read from the nested message.
		assertFalse(UriRecord.isUri(poster));
		assertTrue(SmartPoster.isPoster(poster));
		assertEquals("https://collector.example/card", SmartPoster.parse(poster).getUriRecord().getUri().toString());
	}
}
