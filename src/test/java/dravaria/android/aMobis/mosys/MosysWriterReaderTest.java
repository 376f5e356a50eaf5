package dravaria.android.aMobis.mosys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.util.Xml;

import dravaria.android.aMobis.util.kXML.parser.KXmlParser;
import dravaria.android.aMobis.util.kXML.parser.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlSerializer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MosysWriterReaderTest {

	@Test
	public void aWrittenSyncStatusIsReadBackFieldByField() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XmlSerializer serializer = Xml.newSerializer();
		serializer.setOutput(out, "utf-8");
		MosysWriter.WriteStart(serializer);
		MosysWriter.WriteSyncStatus(serializer, MosysController.SYNCSTATUS_OK, "", "", "pub", 17L, "12/24/2026 10:00:00", "anna");
		Hashtable<String, String> parkeys = new Hashtable<String, String>();
		parkeys.put("parkey", "{12-34}");
		MosysWriter.WritePartitionVars(serializer, parkeys);
		MosysWriter.WriteEnd(serializer);
		serializer.flush();

		KXmlParser parser = new KXmlParser();
		parser.setInput(new ByteArrayInputStream(out.toByteArray()), null);
		assertEquals(KXmlParser.START_TAG, parser.toNextTag());
		assertEquals("mobis-sync", parser.getName());
		parser.toNextTag();
		MosysReader reader = new MosysReader("pub", null, true);
		MosysStatus status = reader.ReadSyncStatus(parser);
		assertEquals(MosysController.SYNCSTATUS_OK, status.getStat_status());
		assertEquals("", status.getStat_errorMsg());
		assertEquals(17L, status.getStat_uid());
		assertEquals("pub", status.getStat_publicationName());
		assertEquals("12/24/2026 10:00:00", status.getStat_startdatetime());
		assertEquals("anna", status.getStat_friendlyName());
		assertEquals("en-US", status.getStat_culture());
		assertEquals(7, status.getProtocol());

		// The reader leaves the parser on </sync-status>; the next tag is the partition vars.
		assertEquals(KXmlParser.END_TAG, parser.getEventType());
		assertEquals("sync-status", parser.getName());
		parser.toNextTag();
		assertEquals("partitionvars", parser.getName());
		parser.toNextTag();
		assertEquals("{12-34}", parser.getAttributeValue(null, "value"));

		// The server-version reader refuses any other element.
		try {
			reader.ReadServerVersion(parser);
			fail();
		} catch (XmlPullParserException expected) {
		}
	}
}
