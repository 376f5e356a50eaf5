/*
 * Turns a parsed XML web-service response into a filled ResponseData, checking the header first
 * and the body fields after it. The header's ResponseType must name a ResponseType constant, and
 * any ErrorType present must name an ErrorType constant. If either does not, the response is
 * rewritten as an Error with a matching error type and message, and reading stops. Otherwise the
 * top-level fields are copied one by one, with each release-info element handed to
 * ParseReleaseInfo. Date strings in the form "dd.MM.yyyy HH:mm:ss" go through generateDate. Only a
 * failed UTCDateTime parse is caught; number-format errors in other fields reach the caller with
 * the response partly filled.
 */
package dravaria.android.aMobis.webServiceClient;

import dravaria.android.aMobis.dualClient.ApplicationLog.LogLevelInternal;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.aMobis.util.XmlHelper;
import dravaria.android.aMobis.webServiceData.MobisEnumerations.ErrorType;
import dravaria.android.aMobis.webServiceData.MobisEnumerations.ResponseType;
import dravaria.android.aMobis.webServiceData.ReleaseInfo;
import dravaria.android.aMobis.webServiceData.ResponseData;

import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This Class reads in the received XML-Data and stores it in a ResponseData-Object<br>
 * If an error occurs this is also stored in the ResponseData-Object
 */
public class ResponseReader {
	
	/**
	 * Tag of the class
	 */
	public static final String TAG = "mobis_ResponseReader";
	
	
	/**
	 * Parse XML-Representation of the response in an Instance of ResponseData<br>
	 * Errors found while reading are stored in the response.
	 * @param xmlResponseDoc received XML as parsed document
	 * @param response instance of response where the read data will be stored
	 */
	public static void parseResponse(Document xmlResponseDoc, ResponseData response){
		
		// Both the header and every body field are looked up from this root element, so the body
		// values are read from the root and not from a separate container.
		Element xmlRootElement = xmlResponseDoc.getDocumentElement();		
	
		//get header-Element, search for error-Type and copy it
		Element xmlHeaderElement = XmlHelper.GetNode(xmlRootElement, "header");
		String responseTypeString = XmlHelper.GetValue(xmlHeaderElement,"ResponseType");
		ResponseType responseType = null;
		// Enum.valueOf throws IllegalArgumentException for an unknown name and
		// NullPointerException for a null one; catching RuntimeException sends both a wrong and a
		// missing ResponseType to the error branch below.
		try {
			responseType = ResponseType.valueOf(responseTypeString);
		} catch (RuntimeException e) {
			responseType = null;
		}
		if(responseType != null){
			//responseType is set successfully...next try to set remaining data
			response.set_responseType(responseType);
			String errorTypeString = XmlHelper.GetValue(xmlHeaderElement,"ErrorType");
			if(errorTypeString != null){
				//try to get valid ErrorType from XML-String
				ErrorType errorType = null;
				// Only IllegalArgumentException is caught here, because the null check above
				// already keeps a null name away from valueOf.
				try {
					errorType = ErrorType.valueOf(errorTypeString);
				} catch (IllegalArgumentException e) {
					errorType = null;
				}
				// The response type set just above is overwritten with Error, and the early return
				// means no release, device or date fields are read for this response.
				if(errorType == null){
					response.set_responseType(ResponseType.Error);
					response.set_errorType(ErrorType.InvalidErrorType);
					response.set_errorMessage("Invalid Error type "+errorTypeString+".");
					return;
				}
				else{
					//errorType successfully set...write it into response
					response.set_errorType(errorType);
				}
			}
			// The message is copied whether or not an ErrorType was present, so a response can
			// carry a message while keeping its default error type.
			String errorMessage = XmlHelper.GetValue(xmlHeaderElement,"ErrorMessage");
			if(errorMessage != null){
				response.set_errorMessage(errorMessage);
			}
		
			//fill data of the object
			String currentReleaseId = XmlHelper.GetValue(xmlRootElement,"CurrentRelease");
			// Long.parseLong throws NumberFormatException on non-numeric text, which is not caught
			// here, so a bad release id aborts the parse after the header values are already
			// stored.
			if(currentReleaseId!=null)
				response.set_currentRelease(Long.parseLong(currentReleaseId));
			String wantedReleaseId = XmlHelper.GetValue(xmlRootElement,"WantedRelease");
			if(wantedReleaseId!=null)
				response.set_wantedRelease(Long.parseLong(wantedReleaseId));
			
			// Each release-info element is optional, and an absent one leaves the matching field
			// of the response untouched.
			Element currentReleaseInfoNode = XmlHelper.GetNode(xmlRootElement, "CurrentReleaseInfo");
			if(currentReleaseInfoNode!=null){
				response.set_currentReleaseInfo(ParseReleaseInfo(currentReleaseInfoNode));
			}
			
			Element wantedReleaseInfoNode = XmlHelper.GetNode(xmlRootElement, "WantedReleaseInfo");
			if(wantedReleaseInfoNode!=null){
				response.set_wantedReleaseInfo(ParseReleaseInfo(wantedReleaseInfoNode));
			}
			
			XmlHelper.GetNode(xmlRootElement, "data");
			
			String MobISDeviceID = XmlHelper.GetValue(xmlRootElement, "MobISDeviceID");
			if(MobISDeviceID!=null)
				response.set_mobisDeviceID(Long.parseLong(MobISDeviceID));
			
			// Boolean.parseBoolean gives true only for "true" in any letter case and false for any
			// other text, so this field never throws.
			String resetDevice = XmlHelper.GetValue(xmlRootElement, "ResetDevice");
			if(resetDevice!=null)
				response.set_resetDevice(Boolean.parseBoolean(resetDevice));
			

			String utcDateTimeString = XmlHelper.GetValue(xmlRootElement, "UTCDateTime");
			if(utcDateTimeString!=null){				
				// Any exception from generateDate, such as a missing separator or a non-numeric
				// part, is caught. It is logged with its stack trace and turns the response into
				// an Error of type Unknown. The error message keeps whatever the header supplied.
				try {
					response.set_utcDateTime(generateDate(utcDateTimeString));
				} catch (Exception e) {
					response.set_responseType(ResponseType.Error);
					response.set_errorType(ErrorType.Unknown);
					Controller.logMessageInternal(LogLevelInternal.Error, TAG, "RESPONSEREADER: Not able to parse Date format "+utcDateTimeString+": "+e.toString(), StringHelpers.StacktraceToString(e));
					return;
				}
			}
			
			XmlHelper.GetValue(xmlRootElement, "ApplicationData");	
		}
		else{
			// Reached when ResponseType was missing or unrecognised; no other header or body field
			// is read in this case.
			response.set_responseType(ResponseType.Error);
			response.set_errorType(ErrorType.InvalidResponseType);
			response.set_errorMessage("Invalid Response type "+responseTypeString+".");
		}
	}

	
	/**
	 * Builds a ReleaseInfo from one release-info element, copying ApplicationID and ReleaseID and
	 * then every FileInfo, LinkInfo and RegistryInfo entry under their container elements. Each
	 * field is set only when its value is present, so absent fields keep whatever ReleaseInfo and
	 * its nested types start with. Unlike the UTCDateTime case in parseResponse, number and date
	 * parse errors here are not caught and propagate through parseResponse to its caller.
	 */
	public static ReleaseInfo ParseReleaseInfo(Element releaseInfoNode){
		ReleaseInfo releaseInfo = new ReleaseInfo();
		
		//set basic data
		String applicationID = XmlHelper.GetValue(releaseInfoNode, "ApplicationID");
		if(applicationID!=null)
			releaseInfo.set_applicationId(Long.parseLong(applicationID));
		String releaseID = XmlHelper.GetValue(releaseInfoNode, "ReleaseID");
		if(releaseID!=null)
			releaseInfo.set_releaseId(Long.parseLong(releaseID));
		
		// All three containers are optional; a missing one simply contributes no entries.
		Element fileInfosNode = XmlHelper.GetNode(releaseInfoNode, "FileInfos");
		Element linkInfosNode = XmlHelper.GetNode(releaseInfoNode, "LinkInfos");
		Element registryInfosNode = XmlHelper.GetNode(releaseInfoNode, "RegistryInfos");
		
		
		//read the FileInfo-nodes
		if(fileInfosNode!=null){
			// getElementsByTagName matches every descendant with this name in document order, not
			// only direct children, so FileInfo elements nested deeper are collected as well.
			NodeList fileInfoNodes = fileInfosNode.getElementsByTagName("FileInfo");
			if(fileInfoNodes!=null && fileInfoNodes.getLength() > 0){
				// The cast in the loop holds because getElementsByTagName returns only Element
				// nodes.
				for (int i = 0; i < fileInfoNodes.getLength(); i++) {
					//every node is a FileInfo
					Element fileInfoNode = (Element) fileInfoNodes.item(i);
					ReleaseInfo.FileInfo fileInfo = new ReleaseInfo.FileInfo();
					
					//set data of FileInfo
					String fileInfoId = XmlHelper.GetValue(fileInfoNode, "Id");
					if(fileInfoId!=null)
						fileInfo.Id = Long.parseLong(fileInfoId);
					
					String fileInfoReleaseId = XmlHelper.GetValue(fileInfoNode, "ReleaseId");
					if(fileInfoReleaseId!=null)
						fileInfo.ReleaseId = Long.parseLong(fileInfoReleaseId);
					
					String filePath = XmlHelper.GetValue(fileInfoNode, "FilePath");
					if(filePath!=null)
						fileInfo.FilePath = filePath;

					String modificationDateString = XmlHelper.GetValue(fileInfoNode, "ModificationDate");	
					if(modificationDateString!=null){
						// A malformed date here throws out of ParseReleaseInfo, so no part of this
						// release info reaches the response.
						fileInfo.ModificationDate = generateDate(modificationDateString);
					}
					
					String creationDateString = XmlHelper.GetValue(fileInfoNode, "CreationDate");	
					if(creationDateString!=null){
						fileInfo.CreationDate = generateDate(creationDateString);
					}
					
					String executeFlagString = XmlHelper.GetValue(fileInfoNode, "ExecuteFlag");	
					if(executeFlagString!=null){
						fileInfo.ExecuteFlag = Boolean.parseBoolean(executeFlagString);
					}
					
					String noOverwriteFlagString = XmlHelper.GetValue(fileInfoNode, "NoOverwrite");	
					if(noOverwriteFlagString!=null){
						fileInfo.NoOverwrite = Boolean.parseBoolean(noOverwriteFlagString);
					}
					
					String partOfUpdaterFlagString = XmlHelper.GetValue(fileInfoNode, "PartOfUpdater");	
					if(partOfUpdaterFlagString!=null){
						fileInfo.PartOfUpdater = Boolean.parseBoolean(partOfUpdaterFlagString);
					}
					
					String mainExecutableFlagString = XmlHelper.GetValue(fileInfoNode, "MainExecutable");	
					if(mainExecutableFlagString!=null){
						fileInfo.MainExecutable = Boolean.parseBoolean(mainExecutableFlagString);
					}
					
					String deleteIfExistsFlagString = XmlHelper.GetValue(fileInfoNode, "DeleteIfExists");	
					if(deleteIfExistsFlagString!=null){
						fileInfo.DeleteIfExists = Boolean.parseBoolean(deleteIfExistsFlagString);
					}
					
					String sizeByteString = XmlHelper.GetValue(fileInfoNode, "SizeByte");	
					if(sizeByteString!=null){
						// Integer.parseInt limits SizeByte to the int range; a size above
						// 2147483647 bytes throws NumberFormatException.
						fileInfo.SizeByte = Integer.parseInt(sizeByteString);
					}
					
					String md5HashString = XmlHelper.GetValue(fileInfoNode, "Md5Hash");	
					if(md5HashString!=null){
						fileInfo.Md5Hash = md5HashString;
					}
					
					String commentString = XmlHelper.GetValue(fileInfoNode, "Comment");	
					if(commentString!=null){
						fileInfo.Comment = commentString;
					}
					
					String packageNameString = XmlHelper.GetValue(fileInfoNode, "PackageName");	
					if(packageNameString!=null){
						fileInfo.PackageName = packageNameString;
					}
					
					String versionString = XmlHelper.GetValue(fileInfoNode, "Version");	
					if(versionString!=null){
						// Version is parsed as an int in the same way, so non-numeric text such as
						// a dotted version string throws.
						fileInfo.Version = Integer.parseInt(versionString);
					}
					
					//add completed fileInfo to ReleaseInfo
					releaseInfo.AddFileInfo(fileInfo);;
				}
			}
		}
		
		//read the LinkInfo-nodes
		if(linkInfosNode!=null){
			NodeList linkInfoNodes = linkInfosNode.getElementsByTagName("LinkInfo");
			if(linkInfoNodes!=null && linkInfoNodes.getLength() > 0){
				for (int i = 0; i < linkInfoNodes.getLength(); i++) {
					//every node is a LinkInfo
					Element linkInfoNode = (Element) linkInfoNodes.item(i);
					ReleaseInfo.LinkInfo linkInfo = new ReleaseInfo.LinkInfo();
					
					//set data of LinkInfo
					String linkInfoId = XmlHelper.GetValue(linkInfoNode, "Id");
					if(linkInfoId!=null)
						linkInfo.Id = Long.parseLong(linkInfoId);
					
					String linkInfoReleaseId = XmlHelper.GetValue(linkInfoNode, "ReleaseId");
					if(linkInfoReleaseId!=null)
						linkInfo.ReleaseId = Long.parseLong(linkInfoReleaseId);
					
					String linkPath = XmlHelper.GetValue(linkInfoNode, "LinkPath");
					if(linkPath!=null)
						linkInfo.LinkPath = linkPath;
					
					String linkTarget = XmlHelper.GetValue(linkInfoNode, "LinkTarget");
					if(linkTarget!=null)
						linkInfo.LinkTarget = linkTarget;
					
					releaseInfo.AddLinkInfo(linkInfo);;
				}
			}
		}
		
		//read the RegistryInfo-nodes
		if(registryInfosNode!=null){
			NodeList registryInfoNodes = registryInfosNode.getElementsByTagName("RegistryInfo");
			if(registryInfoNodes!=null && registryInfoNodes.getLength() > 0){
				for (int i = 0; i < registryInfoNodes.getLength(); i++) {
					//every node is a RegistryInfo
					Element registryInfoNode = (Element) registryInfoNodes.item(i);
					ReleaseInfo.RegistryInfo registryInfo = new ReleaseInfo.RegistryInfo();
					
					//set data of RegistryInfo
					String registryInfoId = XmlHelper.GetValue(registryInfoNode, "Id");
					if(registryInfoId!=null)
						registryInfo.Id = Long.parseLong(registryInfoId);
					
					String registryInfoReleaseId = XmlHelper.GetValue(registryInfoNode, "ReleaseId");
					if(registryInfoReleaseId!=null)
						registryInfo.ReleaseId = Long.parseLong(registryInfoReleaseId);
					
					String key = XmlHelper.GetValue(registryInfoNode, "Key");
					if(key!=null)
						registryInfo.Key = key;
					
					String name = XmlHelper.GetValue(registryInfoNode, "Name");
					if(name!=null)
						registryInfo.Name = name;
					
					String value = XmlHelper.GetValue(registryInfoNode, "Value");
					if(value!=null)
						registryInfo.Value = value;
					
					String typeString = XmlHelper.GetValue(registryInfoNode, "Type");
					// Byte.parseByte accepts only -128 to 127; for example "200" throws
					// NumberFormatException.
					if(typeString!=null)
						registryInfo.Type = Byte.parseByte(typeString);
					
					releaseInfo.AddRegistryInfo(registryInfo);;
				}
			}
		}

		// Lists that had no entries or no container are left as ReleaseInfo built them.
		return releaseInfo;
	}
	
	/**
	 * Generates JAVA-Date from string of format "dd.MM.yyyy HH:mm:ss"
	 * @param dateTime
	 * @return
	 */
	public static Date generateDate(String dateTime)
	{
		// The calendar starts at the current time in the default time zone. Every field from day
		// down to millisecond is overwritten below, so only the zone and calendar system carry
		// over. Calendar is lenient by default, so an out-of-range value such as day 31 in a
		// 30-day month rolls into the next month instead of failing.
		Calendar cal = Calendar.getInstance();
		// indexOf returns -1 when the separator is missing, and substring(0,-1) then throws
		// StringIndexOutOfBoundsException, so every separator in the format is required.
		int separatorIndex = dateTime.indexOf('.');
		cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateTime.substring(0,separatorIndex)));
		// Cutting off the consumed part lets the next indexOf find the following separator from
		// the start of the remainder.
		dateTime = dateTime.substring(separatorIndex+1);
		separatorIndex = dateTime.indexOf('.');
		// Calendar months are zero-based, so the text "03" becomes 2 and "12" becomes 11.
		cal.set(Calendar.MONTH, Integer.parseInt(dateTime.substring(0,separatorIndex))-1);
		dateTime = dateTime.substring(separatorIndex+1);
		separatorIndex = dateTime.indexOf(' ');
		// The year ends at the single space that separates the date from the time.
		cal.set(Calendar.YEAR, Integer.parseInt(dateTime.substring(0,separatorIndex)));
		dateTime = dateTime.substring(separatorIndex+1);
		separatorIndex = dateTime.indexOf(':');
		cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dateTime.substring(0,separatorIndex)));
		dateTime = dateTime.substring(separatorIndex+1);
		separatorIndex = dateTime.indexOf(':');
		cal.set(Calendar.MINUTE, Integer.parseInt(dateTime.substring(0,separatorIndex)));
		// The seconds are everything after the second colon, so trailing text such as a fraction
		// or zone suffix makes parseInt throw.
		cal.set(Calendar.SECOND, Integer.parseInt(dateTime.substring(separatorIndex+1)));
		// Zeroing milliseconds keeps the result from inheriting the current time's milliseconds,
		// so parsing the same string twice yields equal Dates.
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
}
