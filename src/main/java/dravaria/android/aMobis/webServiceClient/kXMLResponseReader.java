/*
 * Turns a parsed XML response tree into the fields of a ResponseData object that the caller passes
 * in and reads afterwards. parseResponse walks the root's direct children and dispatches on each
 * tag name. Nested loops build header values, release file, link and registry lists, sync bean
 * results and device commands. Date texts go through generateDate, which splits a fixed
 * "day.month.year hour:minute:second" layout by hand into a Calendar. Failures are written to the
 * log through Controller.logMessageInternal, and the response object is marked as an error.
 */
package dravaria.android.aMobis.webServiceClient;

import dravaria.android.aMobis.dualClient.ApplicationLog;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.aMobis.util.kXML.kXMLElement;
import dravaria.android.aMobis.webServiceData.DeviceCommand;
import dravaria.android.aMobis.webServiceData.MobisEnumerations;
import dravaria.android.aMobis.webServiceData.ReleaseInfo;
import dravaria.android.aMobis.webServiceData.ResponseData;
import dravaria.android.aMobis.webServiceData.sync.SyncBean;
import dravaria.android.aMobis.webServiceData.sync.SyncBeanResult;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class kXMLResponseReader {
	/**
	 * Log tag passed with every Controller.logMessageInternal call in this class.
	 */
	public static final String TAG="mobis_kXMLResponseReader";	
	/**
	 * Fills underFillOut in place from the children of the root element. Unknown tags are ignored.
	 * Any exception not handled locally ends up in the outer catch: parsing stops there and the
	 * fields set so far stay on the object. The response is then marked as an error.
	 */
	public static void parseResponse(kXMLElement actRootElement,ResponseData underFillOut){				
		try{
			// Only the root's direct children are read, in document order. A repeated simple tag
			// such as Token is set again, so the last occurrence wins.
			Enumeration<kXMLElement> enuChilds=actRootElement.enumerateChildren();
			kXMLElement actChild;
			while(enuChilds.hasMoreElements()){
				actChild=enuChilds.nextElement();
				// The header's children carry the response type, the response detail, the error
				// type and the error message.
				if(actChild.getTagName().equals("header")){
					Enumeration<kXMLElement> enuHeader=actChild.enumerateChildren();
					kXMLElement actHeaderChild;
					while(enuHeader.hasMoreElements()){
						actHeaderChild=enuHeader.nextElement();
						if(actHeaderChild.getTagName().equals("ResponseType")){
							// The contents are checked against the accepted names before valueOf,
							// so an unexpected value never reaches valueOf's
							// IllegalArgumentException. For example "Warning" gives Error,
							// InvalidResponseType and the message "Invalid Response type
							// Warning.", and the return skips every later header and root child.
							if(actHeaderChild.getContents().equals("OK")||actHeaderChild.getContents().equals("NOK")||actHeaderChild.getContents().equals("Error")||actHeaderChild.getContents().equals("Unknown")){
								underFillOut.set_responseType(MobisEnumerations.ResponseType.valueOf(actHeaderChild.getContents()));
							}else{
								underFillOut.set_responseType(MobisEnumerations.ResponseType.Error);
								underFillOut.set_errorType(MobisEnumerations.ErrorType.InvalidResponseType);
								underFillOut.set_errorMessage("Invalid Response type "+actHeaderChild.getContents()+".");
								return;
							}
						}else if(actHeaderChild.getTagName().equals("ResponseDetail")){
							// Any other value is silently ignored and leaves the detail unchanged.
							// A type check before valueOf is not needed here because only known
							// names reach it.
							if(actHeaderChild.getContents().equals("None")||actHeaderChild.getContents().equals("PasswordExpired"))
								underFillOut.set_responseDetail(MobisEnumerations.ResponseDetail.valueOf(actHeaderChild.getContents()));
						}else if(actHeaderChild.getTagName().equals("ErrorType")){														
							// Same guard as for ResponseType: an unlisted error type becomes
							// InvalidErrorType and stops parsing at once.
							if(actHeaderChild.getContents().equals("Unknown")||actHeaderChild.getContents().equals("InvalidRequestType")||actHeaderChild.getContents().equals("InvalidResponseType")||actHeaderChild.getContents().equals("InvalidErrorType")||actHeaderChild.getContents().equals("WebError")){
								underFillOut.set_errorType(MobisEnumerations.ErrorType.valueOf(actHeaderChild.getContents()));
							}else{
								underFillOut.set_responseType(MobisEnumerations.ResponseType.Error);
								underFillOut.set_errorType(MobisEnumerations.ErrorType.InvalidErrorType);
								underFillOut.set_errorMessage("Invalid Error type "+actHeaderChild.getContents()+".");
								return;
							}
						}else if(actHeaderChild.getTagName().equals("ErrorMessage")){
							// Copied verbatim, even when empty. A later ErrorMessage element
							// replaces an earlier one.
							underFillOut.set_errorMessage(actHeaderChild.getContents());
						}	
					}
				}else if(actChild.getTagName().equals("CurrentRelease")){
					// Long.parseLong throws NumberFormatException on empty or non-numeric text,
					// for example "12a". The outer catch then marks the response as Error/Unknown.
					underFillOut.set_currentRelease(Long.parseLong(actChild.getContents()));
				}else if(actChild.getTagName().equals("WantedRelease")){
					underFillOut.set_wantedRelease(Long.parseLong(actChild.getContents()));
				}else if(actChild.getTagName().equals("MobISDeviceID")){
					underFillOut.set_mobisDeviceID(Long.parseLong(actChild.getContents()));
				}else if(actChild.getTagName().equals("ResetDevice")){
					// Boolean.parseBoolean is true only for "true" in any letter case, so "1"
					// gives false here. The FileInfo flags below do accept "1".
					underFillOut.set_resetDevice(Boolean.parseBoolean(actChild.getContents()));
				}else if(actChild.getTagName().equals("UTCDateTime")){
					try{
						// Caught locally so the log message names the bad date text. The response
						// ends as Error/Unknown, the same as the outer catch, and the return skips
						// the remaining children.
						underFillOut.set_utcDateTime(generateDate(actChild.getContents()));
					}catch(Exception e){
						underFillOut.set_responseType(MobisEnumerations.ResponseType.Error);
						underFillOut.set_errorType(MobisEnumerations.ErrorType.Unknown);
						Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, "RESPONSEREADER: Not able to parse Date format "+actChild.getContents()+": "+e.toString() , StringHelpers.StacktraceToString(e));
						return;
					}
				}else if(actChild.getTagName().equals("LocalDateTime")){
					try{
						underFillOut.set_localDateTime(generateDate(actChild.getContents()));
					}catch(Exception e){
						underFillOut.set_responseType(MobisEnumerations.ResponseType.Error);
						underFillOut.set_errorType(MobisEnumerations.ErrorType.Unknown);
						Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, "RESPONSEREADER: Not able to parse Local Date format "+actChild.getContents()+": "+e.toString() , StringHelpers.StacktraceToString(e));
						return;
					}
				}else if(actChild.getTagName().equals("CurrentReleaseInfo")||actChild.getTagName().equals("WantedReleaseInfo")){
					// Both tags are parsed by the same code. This flag only decides, at the end,
					// which setter receives the result.
					boolean current=actChild.getTagName().equals("CurrentReleaseInfo");
					ReleaseInfo newInfo=new ReleaseInfo();
					// Only the first child element is read, and its children hold the fields. If
					// the element has no children, Vector.firstElement throws
					// NoSuchElementException, which ends the parse in the outer catch.
					Enumeration<kXMLElement> enu=actChild.getChildren().firstElement().enumerateChildren();
					while(enu.hasMoreElements()){
						kXMLElement actSubChild=enu.nextElement();
						if(actSubChild.getTagName().equals("ApplicationID")){
							newInfo.set_applicationId(Long.parseLong(actSubChild.getContents()));
						}else if(actSubChild.getTagName().equals("ReleaseID")){
							newInfo.set_releaseId(Long.parseLong(actSubChild.getContents()));
						}else if(actSubChild.getTagName().equals("FileInfos")){
							Enumeration<kXMLElement> enuFileInfos=actSubChild.enumerateChildren();
							while(enuFileInfos.hasMoreElements()){
								// Each child of FileInfos becomes one FileInfo. It is added even
								// if none of its fields match, and any missing field keeps its
								// default value.
								ReleaseInfo.FileInfo actFileInfo=new ReleaseInfo.FileInfo();
								Enumeration<kXMLElement> enuFileInfo=enuFileInfos.nextElement().enumerateChildren();
								while(enuFileInfo.hasMoreElements()){
									kXMLElement actField=enuFileInfo.nextElement();
									if(actField.getTagName().equals("Id")){
										actFileInfo.Id=Long.parseLong(actField.getContents());
									}else if(actField.getTagName().equals("ReleaseId")){
										actFileInfo.ReleaseId=Long.parseLong(actField.getContents());
									}else if(actField.getTagName().equals("FilePath")){
										actFileInfo.FilePath=actField.getContents();
									}else if(actField.getTagName().equals("ModificationDate")){
										// Unlike UTCDateTime, a bad date here is not caught
										// locally. It aborts the whole parse through the outer
										// catch, which marks the response as an error.
										actFileInfo.ModificationDate=generateDate(actField.getContents());										
									}else if(actField.getTagName().equals("CreationDate")){																				
										// Same path as ModificationDate: a malformed date aborts
										// the whole parse.
										actFileInfo.CreationDate=generateDate(actField.getContents());
									}else if(actField.getTagName().equals("ExecuteFlag")){
										// Only the exact texts "True", "true" and "1" give true.
										// "TRUE", "yes" or an empty element give false. The same
										// rule applies to the four flags that follow.
										if(actField.getContents().equals("True")||actField.getContents().equals("true")||actField.getContents().equals("1")){
											actFileInfo.ExecuteFlag=true;
										}else{
											actFileInfo.ExecuteFlag=false;
										}
									}else if(actField.getTagName().equals("NoOverwrite")){
										if(actField.getContents().equals("True")||actField.getContents().equals("true")||actField.getContents().equals("1")){
											actFileInfo.NoOverwrite=true;
										}else{
											actFileInfo.NoOverwrite=false;
										}
									}else if(actField.getTagName().equals("PartOfUpdater")){
										if(actField.getContents().equals("True")||actField.getContents().equals("true")||actField.getContents().equals("1")){
											actFileInfo.PartOfUpdater=true;
										}else{
											actFileInfo.PartOfUpdater=false;
										}
									}else if(actField.getTagName().equals("MainExecutable")){
										if(actField.getContents().equals("True")||actField.getContents().equals("true")||actField.getContents().equals("1")){
											actFileInfo.MainExecutable=true;
										}else{
											actFileInfo.MainExecutable=false;
										}
									}else if(actField.getTagName().equals("DeleteIfExists")){
										if(actField.getContents().equals("True")||actField.getContents().equals("true")||actField.getContents().equals("1")){
											actFileInfo.DeleteIfExists=true;
										}else{
											actFileInfo.DeleteIfExists=false;
										}
								}else if(actField.getTagName().equals("SizeByte")){
										// Must fit an int. A size above 2147483647 throws
										// NumberFormatException and ends the parse.
										actFileInfo.SizeByte=Integer.parseInt(actField.getContents());
									}else if(actField.getTagName().equals("Md5Hash")){
										actFileInfo.Md5Hash=actField.getContents();
									}else if(actField.getTagName().equals("Comment")){
										actFileInfo.Comment=actField.getContents();
									}else if(actField.getTagName().equals("PackageName")){
										actFileInfo.PackageName=actField.getContents();
									}else if(actField.getTagName().equals("Version")){
										// Integer.parseInt, so a dotted version text such as "1.2"
										// ends the parse in the outer catch.
										actFileInfo.Version=Integer.parseInt(actField.getContents());
									}
								}
								newInfo.AddFileInfo(actFileInfo);
							}
						}else if(actSubChild.getTagName().equals("LinkInfos")){
							Enumeration<kXMLElement> enuLinkInfos=actSubChild.enumerateChildren();
							while(enuLinkInfos.hasMoreElements()){
								// Built like FileInfo: one LinkInfo per child, with missing fields
								// left at their defaults.
								ReleaseInfo.LinkInfo actLinkInfo=new ReleaseInfo.LinkInfo();
								Enumeration<kXMLElement> enuLinkInfo=enuLinkInfos.nextElement().enumerateChildren();
								while(enuLinkInfo.hasMoreElements()){
									kXMLElement actField=enuLinkInfo.nextElement();
									if(actField.getTagName().equals("Id")){
										actLinkInfo.Id=Long.parseLong(actField.getContents());
									}else if(actField.getTagName().equals("ReleaseId")){
										actLinkInfo.ReleaseId=Long.parseLong(actField.getContents());
									}else if(actField.getTagName().equals("LinkPath")){
										actLinkInfo.LinkPath=actField.getContents();
									}else if(actField.getTagName().equals("LinkTarget")){
										actLinkInfo.LinkTarget=actField.getContents();
									}
								}
								newInfo.AddLinkInfo(actLinkInfo);
							
							}
						}else if(actSubChild.getTagName().equals("RegistryInfos")){
							Enumeration<kXMLElement> enuRegistryInfos=actSubChild.enumerateChildren();
							while(enuRegistryInfos.hasMoreElements()){
								ReleaseInfo.RegistryInfo actRegistryInfo=new ReleaseInfo.RegistryInfo();
								Enumeration<kXMLElement> enuRegistryInfo=enuRegistryInfos.nextElement().enumerateChildren();
								while(enuRegistryInfo.hasMoreElements()){
									kXMLElement actField=enuRegistryInfo.nextElement();
									if(actField.getTagName().equals("Id")){
										actRegistryInfo.Id=Long.parseLong(actField.getContents());
									}else if(actField.getTagName().equals("ReleaseId")){
										actRegistryInfo.ReleaseId=Long.parseLong(actField.getContents());
									}else if(actField.getTagName().equals("Key")){
										actRegistryInfo.Key=actField.getContents();
									}else if(actField.getTagName().equals("Name")){
										actRegistryInfo.Name=actField.getContents();
									}else if(actField.getTagName().equals("Value")){
										actRegistryInfo.Value=actField.getContents();
									}else if(actField.getTagName().equals("Type")){
										// Byte.parseByte accepts only -128 to 127. A value such as
										// "200" throws and ends the parse.
										actRegistryInfo.Type=Byte.parseByte(actField.getContents());
									}
								}
								newInfo.AddRegistryInfo(actRegistryInfo);
							}
						}
					}
					// The finished ReleaseInfo is stored only after all its lists are read. A
					// failure inside them leaves the previous release info on the response.
					if(current){
						underFillOut.set_currentReleaseInfo(newInfo);
					}else{
						underFillOut.set_wantedReleaseInfo(newInfo);
					}
				}else if(actChild.getTagName().equals("ApplicationData")){
					// A new vector is set on every ApplicationData element. An empty element
					// therefore yields an empty list, and a second ApplicationData replaces the
					// first.
					underFillOut.set_syncBeans(new Vector<SyncBeanResult>());
					Enumeration<kXMLElement> enuSyncBeanResults=actChild.enumerateChildren();
					while(enuSyncBeanResults.hasMoreElements()){						
						SyncBeanResult newResult=new SyncBeanResult();
						// Each child is one SyncBeanResult, read from its Result and SyncBeans
						// subelements.
						Enumeration<kXMLElement> enuSyncBeanResult=enuSyncBeanResults.nextElement().enumerateChildren();
						while(enuSyncBeanResult.hasMoreElements()){
							kXMLElement actField=enuSyncBeanResult.nextElement();
							if(actField.getTagName().equals("Result")){
								Enumeration<kXMLElement> enuResult=actField.enumerateChildren();
								while(enuResult.hasMoreElements()){
									kXMLElement actBeanField=enuResult.nextElement();
									if(actBeanField.getTagName().equals("Namespace")){
										newResult.set_namespace(actBeanField.getContents());
									}else if(actBeanField.getTagName().equals("Id")){
										newResult.set_id(actBeanField.getContents());
									}else if(actBeanField.getTagName().equals("BeanResult")){
										// valueOf is called here without a prior name check. An
										// unknown name throws IllegalArgumentException, which the
										// outer catch turns into Error/Unknown.
										newResult.set_result(MobisEnumerations.ResponseType.valueOf(actBeanField.getContents()));
									}
								}
							}else if(actField.getTagName().equals("SyncBeans")){
								Enumeration<kXMLElement> enuSyncBeans=actField.enumerateChildren();
								while(enuSyncBeans.hasMoreElements()){
									// Each SyncBeans entry is a wrapper element. Only its first
									// child element is handed to set_bean, and a wrapper without
									// children throws NoSuchElementException.
									SyncBean newSyncBean=new SyncBean(null);
									kXMLElement actBean=enuSyncBeans.nextElement();
									newSyncBean.set_bean(actBean.getChildren().firstElement());
									newResult.get_syncBeans().addElement(newSyncBean);
								}
							}
						}
						// A result is appended only after all its fields are read. Results
						// appended earlier stay in the list even if a later one fails.
						underFillOut.get_syncBeans().addElement(newResult);
					}
				}else if(actChild.getTagName().equals("data")){
					// The data element is stored as a node, not converted. Reading it is left to
					// the caller.
					underFillOut.set_data(actChild);
				}else if(actChild.getTagName().equals("DeviceCommands")){
					Vector<DeviceCommand> newCommands=new Vector<DeviceCommand>();
					// The vector is attached before it is filled, so if parsing fails partway, the
					// commands added so far stay visible on the response.
					underFillOut.set_deviceCommands(newCommands);
					Enumeration<kXMLElement> enuCommands=actChild.enumerateChildren();
					while(enuCommands.hasMoreElements()){
						DeviceCommand newCommand=new DeviceCommand();
						Enumeration<kXMLElement> enuCommandFields=enuCommands.nextElement().enumerateChildren();
						while(enuCommandFields.hasMoreElements()){
							kXMLElement actField=enuCommandFields.nextElement();
							if(actField.getTagName().equals("Id")){
								newCommand.setId(Long.parseLong(actField.getContents()));
							}else if(actField.getTagName().equals("Type")){
								newCommand.setCmdType(actField.getContents());
							}else if(actField.getTagName().equals("Params")){
								Vector<String> params=new Vector<String>();
								Enumeration<kXMLElement> enuParams=actField.enumerateChildren();
								while(enuParams.hasMoreElements()){
									// Only each parameter's text is kept, in document order. The
									// parameter tag names are ignored.
									params.add(enuParams.nextElement().getContents());
								}
								newCommand.setParams(params);
							}
						}
						newCommands.add(newCommand);
					}
				}else if(actChild.getTagName().equals("Token")){
					underFillOut.set_token(actChild.getContents());
				}else if(actChild.getTagName().equals("RefreshToken")){
					underFillOut.set_refreshToken(actChild.getContents());
				}else if(actChild.getTagName().equals("TokenExpiresInSeconds")){
					// Integer.parseInt, so a non-numeric value ends the parse in the outer catch.
					underFillOut.set_tokenExpiresInSeconds(Integer.parseInt(actChild.getContents()));
				}else if(actChild.getTagName().equals("FriendlyDeviceName")){
					underFillOut.set_friendlyDeviceName(actChild.getContents());
				}else if(actChild.getTagName().equals("ForceUpdate")){
					// Same parseBoolean rule as ResetDevice: only "true" in any letter case
					// counts.
					underFillOut.set_forceUpdate(Boolean.parseBoolean(actChild.getContents()));
				}

			}
		}catch(Exception e){
			// No error message is set here. The message keeps whatever the header supplied, or its
			// earlier value.
			underFillOut.set_responseType(MobisEnumerations.ResponseType.Error);
			underFillOut.set_errorType(MobisEnumerations.ErrorType.Unknown);
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, e.toString() , StringHelpers.StacktraceToString(e));
		}
	}
	
	// Parses a date in the form "dd.MM.yyyy HH:mm:ss"
	public static Date generateDate(String dateString){
		// Starts from the current time in the default time zone. Milliseconds are reset to zero.
		// The Calendar is lenient by default, so
		// out-of-range values roll over instead of failing; day 32 becomes the next month.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.MILLISECOND, 0);
		// A missing separator makes indexOf return -1, and substring(0, -1) then throws
		// StringIndexOutOfBoundsException. A null argument throws NullPointerException. Both reach
		// the caller.
		int tmp=dateString.indexOf('.');
		calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateString.substring(0, tmp)));
		dateString=dateString.substring(tmp+1);
		tmp=dateString.indexOf('.');
		// Calendar months are zero-based, so the text month is reduced by one. For example "12" is
		// stored as 11, Calendar.DECEMBER.
		calendar.set(Calendar.MONTH, Integer.parseInt(dateString.substring(0, tmp))-1);
		dateString=dateString.substring(tmp+1);
		tmp=dateString.indexOf(' ');
		// The year ends at the first space. With two spaces, the hour text becomes empty and
		// Integer.parseInt throws NumberFormatException.
		calendar.set(Calendar.YEAR, Integer.parseInt(dateString.substring(0, tmp)));
		dateString=dateString.substring(tmp+1);
		tmp=dateString.indexOf(':');
		calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dateString.substring(0, tmp)));
		dateString=dateString.substring(tmp+1);
		tmp=dateString.indexOf(':');
		calendar.set(Calendar.MINUTE, Integer.parseInt(dateString.substring(0, tmp)));
		dateString=dateString.substring(tmp+1);
		// Everything after the second colon must be a whole number. Fractional seconds such as
		// "09.5" or trailing spaces throw NumberFormatException.
		calendar.set(Calendar.SECOND, Integer.parseInt(dateString));				
		// The fields are read as local time in the device's default zone. The same text therefore
		// gives different instants on devices set to different zones, and this also applies to the
		// UTCDateTime value.
		return calendar.getTime();
	}
}
