/*
 * Token reply that Gson fills from the token endpoint's JSON; Success is set afterwards by
 * doTokenRequest.
 */
package dravaria.android.aMobis.oAuth;

import com.google.gson.annotations.SerializedName;

public class OAuthInfo {
	@SerializedName("access_token")
    public String AccessToken;
	@SerializedName("expires_in")
    public int ExpiresIn;
	@SerializedName("token_type")
    public String TokenType;
	@SerializedName("refresh_token")
    public String RefreshToken;
	
	public boolean Success;
}
