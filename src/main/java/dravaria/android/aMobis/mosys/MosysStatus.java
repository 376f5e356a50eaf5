package dravaria.android.aMobis.mosys;

/**
 * Values read by ReadSyncStatus. Elements missing from the status keep the defaults below.
 */
public class MosysStatus {
	String stat_status = ""; // map status string to mosys status object
	String stat_errorMsg = ""; // map errormessage to mosys status object
	/**
	 * Stays -1 only when <uid> is absent; an empty element throws while reading.
	 */
	long stat_uid = -1; // map uid to mosys status object
	String stat_publicationName = ""; // map publicationname to mosys status object
	String stat_startdatetime = ""; // map startdatetime to mosys status object
	String stat_localstartdatetime = ""; // map startdatetime (local) attribute to mosys status object
	String stat_friendlyName = "";  // map friendlyname to mosys status object
	String stat_culture = ""; // map culture to mosys status object
	long stat_hid = -1; // map hid parameter to mosys status object
	/**
	 * These three stay 0 when their element is absent or empty.
	 */
	int maxWaitTime;
	int minWaitTime;
	int maxRetries;
	/**
	 * Stays 1 when the status carries no protocol element.
	 */
	int protocol = 1;
	
	public String getStat_status() {
		return stat_status;
	}
	public void setStat_status(String stat_status) {
		this.stat_status = stat_status;
	}
	public String getStat_errorMsg() {
		return stat_errorMsg;
	}
	public void setStat_errorMsg(String stat_errorMsg) {
		this.stat_errorMsg = stat_errorMsg;
	}
	public long getStat_uid() {
		return stat_uid;
	}
	public void setStat_uid(long stat_uid) {
		this.stat_uid = stat_uid;
	}
	public String getStat_publicationName() {
		return stat_publicationName;
	}
	public void setStat_publicationName(String stat_publicationName) {
		this.stat_publicationName = stat_publicationName;
	}
	public String getStat_startdatetime() {
		return stat_startdatetime;
	}
	public void setStat_startdatetime(String stat_startdatetime) {
		this.stat_startdatetime = stat_startdatetime;
	}
	public String getStat_localstartdatetime() {
		return stat_localstartdatetime;
	}
	public void setStat_localstartdatetime(String stat_localstartdatetime) {
		this.stat_localstartdatetime = stat_localstartdatetime;
	}
	public String getStat_friendlyName() {
		return stat_friendlyName;
	}
	public void setStat_friendlyName(String stat_friendlyName) {
		this.stat_friendlyName = stat_friendlyName;
	}
	public String getStat_culture() {
		return stat_culture;
	}
	public void setStat_culture(String stat_culture) {
		this.stat_culture = stat_culture;
	}
	public int getMaxWaitTime() {
		return maxWaitTime;
	}
	public void setMaxWaitTime(int maxWaitTime) {
		this.maxWaitTime = maxWaitTime;
	}
	public int getMinWaitTime() {
		return minWaitTime;
	}
	public void setMinWaitTime(int minWaitTime) {
		this.minWaitTime = minWaitTime;
	}
	public int getMaxRetries() {
		return maxRetries;
	}
	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}
	public long getStat_hid() {
		return stat_hid;
	}
	public void setStat_hid(long stat_hid) {
		this.stat_hid = stat_hid;
	}
	public int getProtocol() {
		return protocol;
	}
	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}
}
