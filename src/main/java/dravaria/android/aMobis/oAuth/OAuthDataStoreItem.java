/*
 * One key/value entry of the server's datastore, mapped by Gson to the JSON names AppId, Key and
 * Value.
 */
package dravaria.android.aMobis.oAuth;

import com.google.gson.annotations.SerializedName;

public class OAuthDataStoreItem {
	@SerializedName("AppId")
	public long ApplicationId;
	@SerializedName("Key")
	public String Key;
	@SerializedName("Value")
	public String Value;
}
