/*
 * Checks that MosysReader.ReadServerVersion throws XmlPullParserException when the parser stands
 * on a sync-status element instead of the element that reader expects.
 */
package dravaria.android.aMobis.mosys;

import static org.junit.Assert.fail;

import dravaria.android.aMobis.util.kXML.parser.KXmlParser;
import dravaria.android.aMobis.util.kXML.parser.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MosysReaderTest {

	@Test
	public void theServerVersionReaderRefusesAnyOtherElement() throws Exception {
		KXmlParser parser = new KXmlParser();
		parser.setInput(new ByteArrayInputStream("<mobis-sync><sync-status/></mobis-sync>".getBytes(StandardCharsets.UTF_8)), null);
		// Two toNextTag calls step the parser into the document towards the inner sync-status
		// element before the reader sees it.
		parser.toNextTag();
		parser.toNextTag();
		try {
			new MosysReader("pub", null, true).ReadServerVersion(parser);
			// This line is only reached if ReadServerVersion returns without throwing, which fails
			// the test.
			fail();
		} catch (XmlPullParserException expected) {
		}
	}
}
