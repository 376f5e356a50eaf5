package dravaria.android.aMobis.webServiceClient;

import android.util.Xml;

import dravaria.android.aMobis.util.DateHelpers;
import dravaria.android.aMobis.util.XmlHelper;
import dravaria.android.aMobis.webServiceData.DeviceCommandResult;
import dravaria.android.aMobis.webServiceData.RequestData;
import dravaria.android.aMobis.webServiceData.RequestFileInfo;
import dravaria.android.aMobis.webServiceData.RequestFileStats;
import dravaria.android.aMobis.webServiceData.sync.SyncBean;

import java.io.IOException;
import java.io.OutputStream;

import org.xmlpull.v1.XmlSerializer;

/**
 * Writes the body of an aMobis request. aMobisService.DoRequest gzips it and posts it as
 * application/mobis-gzip; the reply is read by kXMLResponseReader.
 * <p>
 * Format: UTF-8 XML, root "request"; its first child "header" carries RequestType (the
 * RequestType enum name), Culture and ClientType, like the "header" of a reply. Then one element per
 * RequestData field, in this order, with text contents:
 * DeviceID, ApplicationID, UserID, ReleaseID, FileID, CurrentRelease, WantedRelease, Login, Password,
 * CardId, NewPassword, RefreshToken, PhoneIMEI, MacAddress, SimCardIMSI, SimCardNumber, OemInfo,
 * PhoneNumber, VersionCode, PackageName, ConfirmInstallation ("true"/"false"), TimeStamp, LogData,
 * AdditionalDeviceInfo, BatteryLifePct, MemoryLoad, CellTowerId, CellLAC, CellMCC, CellMNC.
 * The numbers are always written (an unset id reads 0, an unset ReleaseID -1); a text field that
 * is null is left out. Lists follow when set:
 * GpsCoordinates{Coordinate*}; ApplicationData{SyncBean*} (each bean's document as it is);
 * FileStats{InternalStorageTotalBytes, InternalStorageFreeBytes, ExternalStorageTotalBytes,
 * ExternalStorageFreeBytes, InternalPath?, ExternalPath?, Files{File{Path, SizeBytes, LastModified?}*}};
 * CommandResults{CommandResult{Id, Result{Success, Message}}*}.
 * Dates are written "dd.MM.yyyy HH:mm:ss", the form the replies use.
 */
public class RequestWriter {

	public static void WriteRequest(OutputStream out, RequestData data) throws IOException {
		XmlSerializer ser = Xml.newSerializer();
		ser.setOutput(out, "utf-8");
		ser.startDocument("utf-8", true);
		ser.startTag("", "request");

		ser.startTag("", "header");
		WriteValue(ser, "RequestType", data.get_requestType() == null ? null : data.get_requestType().name());
		WriteValue(ser, "Culture", data.get_culture());
		WriteValue(ser, "ClientType", data.get_clientType());
		ser.endTag("", "header");

		WriteValue(ser, "DeviceID", data.get_deviceID());
		WriteValue(ser, "ApplicationID", String.valueOf(data.get_appID()));
		WriteValue(ser, "UserID", String.valueOf(data.get_userId()));
		WriteValue(ser, "ReleaseID", String.valueOf(data.get_releaseID()));
		WriteValue(ser, "FileID", String.valueOf(data.get_fileID()));
		WriteValue(ser, "CurrentRelease", String.valueOf(data.get_currentRelease()));
		WriteValue(ser, "WantedRelease", String.valueOf(data.get_wantedRelease()));
		WriteValue(ser, "Login", data.get_login());
		WriteValue(ser, "Password", data.get_password());
		WriteValue(ser, "CardId", data.get_cardId());
		WriteValue(ser, "NewPassword", data.get_newPassword());
		WriteValue(ser, "RefreshToken", data.getRefreshToken());
		WriteValue(ser, "PhoneIMEI", data.get_phoneIMEI());
		WriteValue(ser, "MacAddress", data.get_macAddress());
		WriteValue(ser, "SimCardIMSI", data.get_simCardIMSI());
		WriteValue(ser, "SimCardNumber", data.get_simCardNumber());
		WriteValue(ser, "OemInfo", data.get_oemInfo());
		WriteValue(ser, "PhoneNumber", data.get_phoneNumber());
		WriteValue(ser, "VersionCode", data.get_versionCode() == null ? null : data.get_versionCode().toString());
		WriteValue(ser, "PackageName", data.get_packageName());
		WriteValue(ser, "ConfirmInstallation", String.valueOf(data.get_confirmInstallation()));
		WriteValue(ser, "TimeStamp", data.get_timeStamp());
		WriteValue(ser, "LogData", data.get_logData());
		WriteValue(ser, "AdditionalDeviceInfo", data.get_additionalDeviceInfo());
		WriteValue(ser, "BatteryLifePct", String.valueOf(data.get_batteryLifePct()));
		WriteValue(ser, "MemoryLoad", String.valueOf(data.get_memoryLoad()));
		WriteValue(ser, "CellTowerId", String.valueOf(data.get_cellTowerId()));
		WriteValue(ser, "CellLAC", String.valueOf(data.get_cellLAC()));
		WriteValue(ser, "CellMCC", String.valueOf(data.get_cellMCC()));
		WriteValue(ser, "CellMNC", String.valueOf(data.get_cellMNC()));

		if (data.get_gpsCoordinates() != null) {
			ser.startTag("", "GpsCoordinates");
			for (String coordinate : data.get_gpsCoordinates())
				WriteValue(ser, "Coordinate", coordinate);
			ser.endTag("", "GpsCoordinates");
		}

		if (data.get_syncBeans() != null) {
			ser.startTag("", "ApplicationData");
			for (SyncBean bean : data.get_syncBeans())
				XmlHelper.SerializeKXml(ser, bean.get_bean());
			ser.endTag("", "ApplicationData");
		}

		RequestFileStats stats = data.getFileStats();
		if (stats != null) {
			ser.startTag("", "FileStats");
			WriteValue(ser, "InternalStorageTotalBytes", String.valueOf(stats.getInternalStorageTotalBytes()));
			WriteValue(ser, "InternalStorageFreeBytes", String.valueOf(stats.getInternalStorageFreeBytes()));
			WriteValue(ser, "ExternalStorageTotalBytes", String.valueOf(stats.getExternalStorageTotalBytes()));
			WriteValue(ser, "ExternalStorageFreeBytes", String.valueOf(stats.getExternalStorageFreeBytes()));
			WriteValue(ser, "InternalPath", stats.getInternalPath());
			WriteValue(ser, "ExternalPath", stats.getExternalPath());
			if (stats.getFiles() != null) {
				ser.startTag("", "Files");
				for (RequestFileInfo file : stats.getFiles()) {
					ser.startTag("", "File");
					WriteValue(ser, "Path", file.getPath());
					WriteValue(ser, "SizeBytes", String.valueOf(file.getSizeBytes()));
					WriteValue(ser, "LastModified", file.getLastModified() == null ? null : DateHelpers.generate_StringfromDate(file.getLastModified(), DateHelpers.CULTURE_DE_DE));
					ser.endTag("", "File");
				}
				ser.endTag("", "Files");
			}
			ser.endTag("", "FileStats");
		}

		if (data.getDeviceCommandResults() != null) {
			ser.startTag("", "CommandResults");
			for (DeviceCommandResult result : data.getDeviceCommandResults())
				result.writeResult(ser);
			ser.endTag("", "CommandResults");
		}

		ser.endTag("", "request");
		ser.endDocument();
		ser.flush();
	}

	// A null value writes no element.
	private static void WriteValue(XmlSerializer ser, String tag, String value) throws IOException {
		if (value == null)
			return;
		ser.startTag("", tag);
		ser.text(value);
		ser.endTag("", tag);
	}
}
