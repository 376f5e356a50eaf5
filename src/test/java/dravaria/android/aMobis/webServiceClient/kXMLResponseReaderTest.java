package dravaria.android.aMobis.webServiceClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import dravaria.android.aMobis.util.kXML.kXMLElement;
import dravaria.android.aMobis.util.kXML.kXMLParseException;
import dravaria.android.aMobis.webServiceData.DeviceCommand;
import dravaria.android.aMobis.webServiceData.MobisEnumerations;
import dravaria.android.aMobis.webServiceData.ResponseData;

import java.util.Calendar;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class kXMLResponseReaderTest {

	private static ResponseData read(String reply) {
		kXMLElement root = new kXMLElement();
		root.parseString(reply);
		ResponseData response = new ResponseData();
		kXMLResponseReader.parseResponse(root, response);
		return response;
	}

	@Test
	public void readsALoginReplyAndTheUserDataTreeInIt() {
		ResponseData response = read("<?xml version=\"1.0\" encoding=\"utf-16\"?><Response>"
				+ "<header><ResponseType>OK</ResponseType><ResponseDetail>PasswordExpired</ResponseDetail>"
				+ "<ErrorMessage>a &lt;b&gt; &amp; c</ErrorMessage></header>"
				+ "<MobISDeviceID>42</MobISDeviceID><UTCDateTime>24.12.2026 13:14:15</UTCDateTime>"
				+ "<DeviceCommands><Command><Id>7</Id><Type>DELETE_FILE</Type><Params><p>a.txt</p><p>b.txt</p></Params></Command></DeviceCommands>"
				+ "<data><User kind=\"mobile &amp; &quot;x&quot;\" level=\"3\"><UserId>5</UserId><Login>anna</Login><PropertyGroups>"
				+ "<PropertyGroup><Properties>"
				+ "<Property key=\"k1\"><Name>p1</Name><Value>v1</Value></Property><Property key=\"k2\"><Name>p2</Name><Value>v2</Value></Property>"
				+ "</Properties><Name>G1</Name><System>True</System></PropertyGroup></PropertyGroups></User></data><Token>tok</Token></Response>");

		assertEquals(MobisEnumerations.ResponseType.OK, response.get_responseType());
		assertEquals(MobisEnumerations.ResponseDetail.PasswordExpired, response.get_responseDetail());
		assertEquals("a <b> & c", response.get_errorMessage());
		assertEquals(42L, response.get_mobisDeviceID());
		Calendar utc = Calendar.getInstance();
		utc.setTime(response.get_utcDateTime());
		assertEquals(24, utc.get(Calendar.DAY_OF_MONTH));
		assertEquals(Calendar.DECEMBER, utc.get(Calendar.MONTH));
		assertEquals(13, utc.get(Calendar.HOUR_OF_DAY));
		DeviceCommand command = response.get_deviceCommands().firstElement();
		assertEquals(7L, command.getId());
		assertEquals("[a.txt, b.txt]", command.getParams().toString());
		assertEquals("tok", response.get_token());

		// The user data as UserData reads it: attributes, values below the element, a group's own
		// Name before the deeper Names of its properties.
		kXMLElement user = (kXMLElement) response.get_data().getChildren().firstElement();
		assertEquals("mobile & \"x\"", user.getProperty("kind"));
		assertEquals(3, user.getProperty("level", 0));
		assertEquals(-1, user.getProperty("missing", -1));
		assertEquals("anna", user.get_kXMLNodeValue(user, "Login"));
		assertNull(user.get_kXMLNodeValue(user, "CardId"));
		kXMLElement group = user.get_kXMLNode(user, "PropertyGroups").get_AllkXMLNodes("PropertyGroup").firstElement();
		assertEquals("G1", user.get_kXMLNodeValue(group, "Name"));
		Vector<kXMLElement> properties = group.get_AllkXMLNodes("Property");
		assertEquals(2, properties.size());
		assertEquals("v2", properties.get(1).get_childContent("Value"));
		assertEquals("v2", user.get_kXMLNodeByProperty("key", "k2").get_childContent("Value"));

		// UserData stores the tree as text and reads it back.
		kXMLElement copy = new kXMLElement();
		copy.parseString(response.get_data().toString());
		assertEquals(response.get_data().toString(), copy.toString());
		assertEquals("mobile & \"x\"", copy.get_kXMLNode("User").getProperty("kind"));
		assertEquals("v2", copy.get_AllkXMLNodes("Property").get(1).get_childContent("Value"));
	}

	@Test
	public void anUnknownResponseTypeStopsTheReplyAndBrokenXmlIsRefused() {
		ResponseData response = read("<Response><header><ResponseType>Maybe</ResponseType></header><Token>tok</Token></Response>");
		assertEquals(MobisEnumerations.ResponseType.Error, response.get_responseType());
		assertEquals(MobisEnumerations.ErrorType.InvalidResponseType, response.get_errorType());
		assertNull(response.get_token());

		try {
			new kXMLElement().parseString("<Response><header></Response>");
			fail();
		} catch (kXMLParseException expected) {
		}
	}
}
