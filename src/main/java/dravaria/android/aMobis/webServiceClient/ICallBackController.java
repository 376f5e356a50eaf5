/*
 * Collects the completion hooks for device, user, release, log, GPS, status, file and command
 * requests in one interface, so a single implementation receives every outcome. Every hook takes
 * an Exception error argument beside its result.
 */
package dravaria.android.aMobis.webServiceClient;

import dravaria.android.aMobis.util.kXML.kXMLElement;
import dravaria.android.aMobis.webServiceData.DeviceCommand;
import dravaria.android.aMobis.webServiceData.ReleaseInfo;

import java.util.Date;
import java.util.Vector;

/**
 * Callbacks of the aMobisService requests; each *WithCallback method calls one of them once, on the
 * thread that ran the request.
 */
public interface ICallBackController {
	public void PingCallBack(aMobisService.TimeResult result, Exception error);
	/**
	 * DeviceLogonCallBack has no boolean success flag, so the error argument is its only explicit
	 * failure signal.
	 */
	public void DeviceLogonCallBack(long deviceId, boolean resetDevice, String friendlyDeviceName, boolean forceUpdate, Exception error);
	public void PersonalUpdateCallBack(boolean result, Exception error, long currentRelease, long wantedRelease, ReleaseInfo currentReleaseInfo, ReleaseInfo wantedReleaseInfo, kXMLElement data);
	public void ConfirmInstallationCallBack(boolean result, Exception error);
	public void LoginCallBack(boolean result, Exception error, kXMLElement userData, aMobisService.UserLoginMobileResult loginResult);
	public void UserRefreshTokenCallBack(aMobisService.UserRefreshTokenResult result, Exception error);
	public void UserChangePasswordCallBack(boolean result, Exception error);
	public void UserLogoffMobileCallBack(boolean result, Exception error);
	public void DeviceSubmitApplicationLogCallBack(boolean result, Exception error);
	public void SendGpsDataCallback(boolean result, Exception error);
	/**
	 * The error argument comes last here and in GetDeviceCommandsCallBack but second in
	 * PersonalUpdateCallBack and LoginCallBack, so check the argument order for each hook.
	 */
	public void StatusInformationCallBack(boolean result, Date dateTimeUtc, Exception error);
	public void FileStatsCallBack(boolean result, Exception error);
	public void GetDeviceCommandsCallBack(boolean result, Vector<DeviceCommand> commands, Exception error);
	public void DeviceCommandsConfirmationCallBack(boolean result, Exception error);
	public void GetReleaseFileCallBack(boolean result, Exception error);
}
