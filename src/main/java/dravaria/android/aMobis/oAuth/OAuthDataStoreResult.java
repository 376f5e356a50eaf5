/*
 * Gson target for the datastore GET reply: application and user ids plus the list of stored
 * entries.
 */
package dravaria.android.aMobis.oAuth;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OAuthDataStoreResult {
	@SerializedName("application_id")
	public long ApplicationId;
	@SerializedName("user_id")
	public long UserId;
	
	@SerializedName("datastore")
	public List<OAuthDataStoreItem> Datastore;
};
