/*
 * Serialises RequestData objects with RequestWriter.WriteRequest, parses the output with the JDK
 * DOM parser and compares element text with what was set. One test sets every field, including GPS
 * coordinates, file statistics and a command result, and checks each tag. The other sets only the
 * type, culture and application id. It expects the numeric defaults to be written and unset text,
 * VersionCode and lists to be left out.
 */
package dravaria.android.aMobis.webServiceClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import dravaria.android.aMobis.webServiceData.DeviceCommandResult;
import dravaria.android.aMobis.webServiceData.MobisEnumerations.RequestType;
import dravaria.android.aMobis.webServiceData.RequestData;
import dravaria.android.aMobis.webServiceData.RequestFileInfo;
import dravaria.android.aMobis.webServiceData.RequestFileStats;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RequestWriterTest {

	/**
	 * Writes the request into memory, parses the bytes and fails unless the root element is named
	 * request.
	 */
	private static Element write(RequestData data) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		RequestWriter.WriteRequest(out, data);
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(out.toByteArray())).getDocumentElement();
		assertEquals("request", root.getTagName());
		return root;
	}

	/**
	 * Returns the text of the first element with that tag anywhere below parent, not only among
	 * direct children, or null when there is none.
	 */
	private static String value(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	@Test
	public void writesEveryFieldOfARequest() throws Exception {
		RequestData data = new RequestData();
		data.set_requestType(RequestType.StatusInformation);
		data.set_culture("de-DE");
		data.set_deviceID("dev-1");
		data.set_appID(12);
		data.set_userId(34);
		data.set_releaseID(56);
		data.set_fileID(78);
		data.set_currentRelease(3);
		data.set_wantedRelease(4);
		data.set_login("anna");
		// Markup characters in the password check escaping: unescaped they would break the parse
		// or change the text read back.
		data.set_password("p<&>w");
		data.set_cardId("CARD");
		data.set_newPassword("new");
		data.setRefreshToken("refresh");
		data.set_phoneIMEI("imei");
		data.set_macAddress("mac");
		data.set_simCardIMSI("imsi");
		data.set_simCardNumber("simnr");
		data.set_oemInfo("DE");
		data.set_phoneNumber("+49");
		data.set_versionCode(21);
		data.set_packageName("pkg");
		data.set_confirmInstallation(true);
		data.set_timeStamp("12/01/2026 10:00:00");
		// Log data that looks like an element must come back as plain text, so the writer has to
		// escape it rather than embed it.
		data.set_logData("<log/>");
		data.set_additionalDeviceInfo("info");
		data.set_batteryLifePct(80);
		data.set_memoryLoad(55);
		data.set_cellTowerId(1001);
		data.set_cellLAC(22);
		data.set_cellMCC(262);
		data.set_cellMNC(2);
		Vector<String> gps = new Vector<String>();
		gps.add("a;1;2");
		gps.add("b;3;4");
		data.set_gpsCoordinates(gps);
		RequestFileStats stats = new RequestFileStats();
		// 16,000,000,000 is beyond the int range, so the expected "16000000000" proves the value
		// is written as a long.
		stats.setInternalStorageTotalBytes(16000000000L);
		stats.setInternalStorageFreeBytes(1);
		stats.setExternalStorageTotalBytes(2);
		stats.setExternalStorageFreeBytes(3);
		stats.setInternalPath("/int");
		RequestFileInfo file = new RequestFileInfo();
		file.setPath("/int/a.txt");
		file.setSizeBytes(5);
		Calendar modified = Calendar.getInstance();
		// Calendar.set leaves the milliseconds from getInstance in place, so the test later
		// compares only year, month and second.
		modified.set(2026, Calendar.JULY, 3, 14, 5, 6);
		file.setLastModified(modified.getTime());
		ArrayList<RequestFileInfo> files = new ArrayList<RequestFileInfo>();
		files.add(file);
		stats.setFiles(files);
		data.setFileStats(stats);
		DeviceCommandResult result = new DeviceCommandResult(9);
		result.setSuccess(true);
		result.setMessage("done");
		Vector<DeviceCommandResult> results = new Vector<DeviceCommandResult>();
		results.add(result);
		data.setDeviceCommandResults(results);

		Element root = write(data);
		Element header = (Element) root.getElementsByTagName("header").item(0);
		assertEquals("StatusInformation", value(header, "RequestType"));
		assertEquals("de-DE", value(header, "Culture"));
		// ClientType is never set by the test, so "AD" is a value the writer supplies itself.
		assertEquals("AD", value(header, "ClientType"));
		// Pairs of tag name and expected text. The tag is passed as the assertion message so a
		// failure names the field.
		String[][] expected = {
				{"DeviceID", "dev-1"}, {"ApplicationID", "12"}, {"UserID", "34"}, {"ReleaseID", "56"},
				{"FileID", "78"}, {"CurrentRelease", "3"}, {"WantedRelease", "4"}, {"Login", "anna"},
				{"Password", "p<&>w"}, {"CardId", "CARD"}, {"NewPassword", "new"}, {"RefreshToken", "refresh"},
				{"PhoneIMEI", "imei"}, {"MacAddress", "mac"}, {"SimCardIMSI", "imsi"}, {"SimCardNumber", "simnr"},
				{"OemInfo", "DE"}, {"PhoneNumber", "+49"}, {"VersionCode", "21"}, {"PackageName", "pkg"},
				{"ConfirmInstallation", "true"}, {"TimeStamp", "12/01/2026 10:00:00"}, {"LogData", "<log/>"},
				{"AdditionalDeviceInfo", "info"}, {"BatteryLifePct", "80"}, {"MemoryLoad", "55"},
				{"CellTowerId", "1001"}, {"CellLAC", "22"}, {"CellMCC", "262"}, {"CellMNC", "2"}};
		for (String[] field : expected)
			assertEquals(field[0], field[1], value(root, field[0]));

		// Both coordinates must appear, in the order they were added, under GpsCoordinates.
		NodeList coordinates = ((Element) root.getElementsByTagName("GpsCoordinates").item(0)).getElementsByTagName("Coordinate");
		assertEquals(2, coordinates.getLength());
		assertEquals("b;3;4", coordinates.item(1).getTextContent());

		Element fileStats = (Element) root.getElementsByTagName("FileStats").item(0);
		assertEquals("16000000000", value(fileStats, "InternalStorageTotalBytes"));
		assertEquals("3", value(fileStats, "ExternalStorageFreeBytes"));
		assertEquals("/int", value(fileStats, "InternalPath"));
		// ExternalPath was never set, so the writer is expected to omit that element entirely.
		assertEquals(null, value(fileStats, "ExternalPath"));
		Element fileElement = (Element) fileStats.getElementsByTagName("File").item(0);
		assertEquals("/int/a.txt", value(fileElement, "Path"));
		assertEquals("5", value(fileElement, "SizeBytes"));
		Calendar read = Calendar.getInstance();
		// The written LastModified is read back with the response reader's date parser, so the
		// writer's date format must be one that parser accepts.
		read.setTime(kXMLResponseReader.generateDate(value(fileElement, "LastModified")));
		assertEquals(2026, read.get(Calendar.YEAR));
		assertEquals(Calendar.JULY, read.get(Calendar.MONTH));
		assertEquals(6, read.get(Calendar.SECOND));

		Element command = (Element) root.getElementsByTagName("CommandResults").item(0);
		assertEquals("9", value(command, "Id"));
		assertEquals("true", value(command, "Success"));
		assertEquals("done", value(command, "Message"));
	}

	@Test
	public void leavesOutUnsetTextAndListsButWritesTheNumbers() throws Exception {
		RequestData data = new RequestData();
		data.set_requestType(RequestType.GetUtcTime);
		data.set_culture("de-DE");
		data.set_appID(5);

		Element root = write(data);
		assertEquals("GetUtcTime", value(root, "RequestType"));
		assertEquals("5", value(root, "ApplicationID"));
		assertEquals("-1", value(root, "ReleaseID"));
		assertEquals("0", value(root, "UserID"));
		assertEquals("false", value(root, "ConfirmInstallation"));
		// VersionCode is a number yet is expected to be absent when unset, unlike the other
		// numeric fields.
		for (String absent : new String[] {"DeviceID", "Login", "Password", "VersionCode", "GpsCoordinates", "ApplicationData", "FileStats", "CommandResults"})
			assertFalse(absent, root.getElementsByTagName(absent).getLength() > 0);
	}
}
