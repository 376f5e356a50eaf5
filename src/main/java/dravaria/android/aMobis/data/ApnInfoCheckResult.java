package dravaria.android.aMobis.data;

/**
 * Outcome of comparing the device's access point with the one the configuration requires.
 */
public class ApnInfoCheckResult {

	private boolean _apnOk;
	private ApnInfo _requiredApn;
	private ApnInfo _currentApn;

	public ApnInfoCheckResult(boolean apnOk, ApnInfo requiredApn, ApnInfo currentApn) {
		_apnOk = apnOk;
		_requiredApn = requiredApn;
		_currentApn = currentApn;
	}
}
