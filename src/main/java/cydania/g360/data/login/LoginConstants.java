/*
 * Keys and the single supported version number for the JSON form that LoginUserInfo writes and
 * parses.
 */
package cydania.g360.data.login;

public class LoginConstants {

	public static final int JSON_VERSION_INT = 1;

	public static final String JSON_VERSION = "version";

	// login
	public static final String JSON_LOGIN = "login";
	public static final String JSON_LOGIN_R_OID = "r_Oid";
	public static final String JSON_LOGIN_NAME = "name";

}
