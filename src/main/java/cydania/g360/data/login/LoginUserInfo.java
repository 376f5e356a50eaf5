/*
 * Carries a user's reference UUID, display name and login, and converts them to and from a
 * versioned JSON object keyed by LoginConstants. The login also serves as the IHasName
 * description.
 */
package cydania.g360.data.login;

import cydania.g360.data.AbstractMomentEntity;
import cydania.g360.interfaces.IHasName;
import cydania.g360.util.Logger;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUserInfo extends AbstractMomentEntity<UUID> implements
	IHasName {
    private UUID r_oid;
    private String name;
    private String login;

    private boolean chat_center;
    private boolean pwd_change_flag;

    /**
     * Gives every non-JSON instance a fresh random id; both public field constructors chain here.
     */
    private LoginUserInfo() {
	super(UUID.class);
	setId(UUID.randomUUID());
    }

    public LoginUserInfo(UUID uid) {
	this();
	this.r_oid = uid;
    }

    public LoginUserInfo(UUID uid, String name, String login) {
	this();
	this.r_oid = uid;
	this.name = name;
	this.login = login;
    }

    /**
     * 
     * Build a LoginUserInfos from a given JSON object
     * 
     * @param json
     * @throws JSONException
     */
    public LoginUserInfo(JSONObject json) throws JSONException {
	// Calls super directly rather than this(), so an instance built from JSON gets no random id.
	super(UUID.class);
	int version = json.getInt(LoginConstants.JSON_VERSION);
	// Only version 1 is accepted, so a version of 2 throws before any field is read. A missing key
	// makes getInt or getString throw as well.
	if (version != LoginConstants.JSON_VERSION_INT) {
	    throw new JSONException("Version not supported: " + version);
	}
	r_oid = UUIDHelper.StringToUUID(json
		.getString(LoginConstants.JSON_LOGIN_R_OID));
	name = json.getString(LoginConstants.JSON_LOGIN_NAME);
	login = json.getString(LoginConstants.JSON_LOGIN);

    }

    public UUID getR_oid() {
	return r_oid;
    }

    public void setR_oid(UUID r_oid) {
	this.r_oid = r_oid;
    }

    @Override
    public String getName() {
	return name;
    }

    public void setName(String name) {
	this.name = name;
    }

    @Override
    public String getDescription() {
	return login;
    }

    public String getLogin() {
	return login;
    }

    public void setLogin(String login) {
	this.login = login;
    }

    public JSONObject toJSON() {
	JSONObject result = new JSONObject();
	try {

	    result.put(LoginConstants.JSON_VERSION,
		    LoginConstants.JSON_VERSION_INT);
	    // Keys match the ones the JSON constructor reads, so toJSON output can be parsed back.
	    // chat_center and pwd_change_flag are not included.
	    result.put(LoginConstants.JSON_LOGIN_R_OID, r_oid);
	    result.put(LoginConstants.JSON_LOGIN_NAME, name);
	    result.put(LoginConstants.JSON_LOGIN, login);

	} catch (JSONException e) {
	    // A failure is only logged, and the object filled so far is still returned.
	    Logger.error("COULD NOT CREATE JSON", e);
	}
	return result;

    }

    public boolean isChat_center() {
	return chat_center;
    }

    public void setChat_center(boolean chat_center) {
	this.chat_center = chat_center;
    }

    public boolean isPwd_change_flag() {
	return pwd_change_flag;
    }

}
