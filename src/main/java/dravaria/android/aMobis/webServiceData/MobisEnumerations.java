/*
 * Groups fixed value sets: the kind of request, the response outcome and its detail, how beans
 * sync and their sync status, and error kinds.
 */
package dravaria.android.aMobis.webServiceData;

public class MobisEnumerations {
	/**
	 * Enums nested in a class are implicitly static, so this one behaves like the others marked
	 * static; name() and valueOf() use these exact spellings.
	 */
	public enum RequestType {
		ConfirmInstallation,
		DeviceLogon,
		GetPersonalUpdateInfo,
		GetReleaseFile,                                    
		GetUpdateInfo,
		GetUtcTime,
		GetPasswordPolicy,
		UserChangePassword,
		UserLoginMobile,
		UserLogoffMobile,
		ApplicationRequest,
		GpsData,
		StatusInformation,
		DeviceSubmitApplicationLogXML,
		GetLocalTime,
		UserLoginCard,
		FileStats,
		GetDeviceCommands,
		DeviceCommandsConfirmation,
		RefreshToken
	}
		
	public static enum ResponseType{
		OK,
		NOK,
		Error,
		Unknown
	}
	
	public static enum ResponseDetail{
		None,
		PasswordExpired
	}
	
	public static enum BeanSyncMode{
		NoSync,
		Normal,
		DeleteAfterSuccess
	}
	
	public static enum BeanStatus{
		OK,
		SyncInProgress,
		LastSyncNotSuccessful
	}
	
	public static enum ErrorType{
		Unknown,
		InvalidRequestType,
		InvalidResponseType,
		InvalidErrorType,
		WebError		
	}
	
}
