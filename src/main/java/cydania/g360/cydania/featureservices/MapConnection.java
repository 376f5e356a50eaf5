package cydania.g360.cydania.featureservices;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import cydania.g360.cydania.logic.WebServiceMapConnections;
import cydania.g360.data.AbstractMomentEntity;

/**
 * Connection of a map service read from the local database: the service URL, its type
 * (MapService.MAPSERVICE_TYPE_*) and the credentials, either user and password (basic auth) or
 * an OAuth client (client credentials grant).
 */
public class MapConnection extends AbstractMomentEntity {

	private int connectionType;
	private String url;
	private String username;
	private String password;
	private String oauthUrl;
	private String clientId;
	private String clientSecret;

	public int getConnectionType() {
		return connectionType;
	}

	public String getUrl() {
		return url;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public boolean hasOAuth() {
		return !TextUtils.isEmpty(oauthUrl);
	}

	/**
	 * The token request: the OAuth URL with the client credentials grant appended.
	 */
	public String getOauthTotalUrl() {
		return oauthUrl + (oauthUrl.contains("?") ? "&" : "?") + "grant_type=client_credentials"
				+ "&client_id=" + Uri.encode(clientId) + "&client_secret=" + Uri.encode(clientSecret);
	}

	/**
	 * The Authorization header value for user and password, or null when no user is set.
	 */
	public String getBaseAuth() {
		if (TextUtils.isEmpty(username))
			return null;
		return WebServiceMapConnections.getB64Auth(username, password);
	}

	/**
	 * Reads the cursor's current row by column name and does not move the cursor.
	 */
	public static MapConnection getObjectFromCursor(Cursor cur) {
		MapConnection entity = new MapConnection();

		entity.connectionType = cur.getInt(cur.getColumnIndex("connection_type"));
		entity.url = cur.getString(cur.getColumnIndex("url"));
		entity.username = cur.getString(cur.getColumnIndex("username"));
		entity.password = cur.getString(cur.getColumnIndex("password"));
		entity.oauthUrl = cur.getString(cur.getColumnIndex("oauth_url"));
		entity.clientId = cur.getString(cur.getColumnIndex("client_id"));
		entity.clientSecret = cur.getString(cur.getColumnIndex("client_secret"));

		return entity;
	}
}
