/*
 * Talks to an OAuth server over HTTP with OkHttp and Gson. Token requests go through
 * doTokenRequest, which posts a form and reports the outcome through OAuthInfo.Success instead of
 * throwing. The datastore, validate and logout calls go through doRequest, which sends a bearer
 * token and throws on any non-2xx reply. Every endpoint URL is built by appending a path to the
 * configured base through getOauthUrl, which throws when no base URL was given.
 */
package dravaria.android.aMobis.oAuth;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dravaria.android.aMobis.dualClient.ApplicationLog;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.StringHelpers;

import java.util.List;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.HttpException;

public class OAuthController {
	@SuppressWarnings("unused")
	private final static String TAG = "mobis_" + OAuthController.class.getSimpleName();
	public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	private String _oauthUrl;
	private String _oauthClientId;
	
	public OAuthController(String oauthUrl, String clientId) {
		_oauthUrl = oauthUrl;
		_oauthClientId = clientId;
	}
	
    public OAuthInfo oAuthLogin(String username, String password) {
        return doTokenRequest(username, password, null);
    }

    public OAuthInfo refreshToken(String rt) {
        return doTokenRequest(null, null, rt);
    }
    
    /**
     * Only one grant is sent: a non-null username selects the password grant, otherwise a non-null
     * rt selects the refresh grant, and with both null the form is posted empty. The two
     * configuration checks throw before the try block and so reach the caller, while HTTP and
     * parsing failures are logged and leave Success false.
     */
    protected OAuthInfo doTokenRequest(String username, String password, String rt) {
    	OAuthInfo result = new OAuthInfo();
    	result.Success = false;
    	
    	String serviceURL = getOauthUrl() + "token";
        String client_id = _oauthClientId;

        if (client_id == null)
        {
            throw new RuntimeException("Property OAuthClientId not set.");
        }

    	OkHttpClient client = Controller.get().CreateOkHttpClient(30, 30, 30);

        FormBody.Builder requestbodybuilder = new FormBody.Builder();
           	
        if (username != null) {
        	requestbodybuilder = requestbodybuilder
            		.add("grant_type", "password")
            		.add("client_id", client_id)
                    .add("username", username)
                    .add("password", password);
        } else if (rt != null) {
        	requestbodybuilder = requestbodybuilder
            		.add("grant_type", "refresh_token")
            		.add("client_id", client_id)
                    .add("refresh_token", rt);
        }
        
        RequestBody formBody = requestbodybuilder.build();	  
        String s = formBody.toString();
        Log.w(TAG, s);
	
        Request withparam = new Request.Builder()
        		.url(serviceURL)
        		.header("Connection", "Close")
        		.post(formBody)
        		.build();
        
        try {
        	Response response = client.newCall(withparam).execute();	
			if (response.isSuccessful()) {
				// string() reads and closes the body, so only the failure branch needs the
				// explicit close below.
				String strResponse = response.body().string();
				
		        GsonBuilder gsonb = new GsonBuilder();
		        Gson i = gsonb.create();
		        
		        // Gson replaces the placeholder result with the parsed reply; an empty body makes
		        // fromJson return null, the next line then throws into the catch, and the method
		        // returns null.
		        result = i.fromJson(strResponse, OAuthInfo.class);
		        result.Success = true;
		        
			}
			else {	
				int code = response.code();
				response.close();
   			    Controller.get().appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Info, TAG,
        		   String.format("OAuth: Server returned [%d].", code), "OAuthLogin");
			}
		} catch (Exception e) {
            Controller.get().appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG,
                    e.toString(), StringHelpers.StacktraceToString(e));
		}
        
        return result;
    }
    
    
    /**
     * Parses the GET reply into OAuthDataStoreResult; a non-2xx reply or a network failure is
     * thrown to the caller.
     */
    public OAuthDataStoreResult getDataStore(String accessToken) throws Exception {
    	String serviceURL = getOauthUrl() + "datastore";
    	return doRequest (OAuthDataStoreResult.class, "GET", serviceURL, accessToken, null);
    }
    
    public void setDataStore(String accessToken, List<OAuthDataStoreItem> items) throws Exception {
    	String serviceURL = getOauthUrl() + "datastore";
    	
        GsonBuilder gsonb = new GsonBuilder();
        Gson jsonSerializer = gsonb.create();
        // items is written as a JSON array of objects with the names AppId, Key and Value, and the
        // reply text is discarded.
        String jsonObject = jsonSerializer.toJson(items);
    	
    	doRequest (String.class, "POST", serviceURL, accessToken, jsonObject);
    }
    
    /**
     * Returns true only on a 2xx answer; every failure, including a missing base URL, becomes
     * false.
     */
    public boolean validate(String accessToken) {
    	try {
        	String serviceURL = getOauthUrl() + "validate";
        	doRequest (String.class, "GET", serviceURL, accessToken, null);	
    	} catch (Exception e) {
    		return false;
    	}
    	return true;
    }
    
    public void logout(String accessToken) throws Exception {
    	String serviceURL = getOauthUrl() + "logout";
    	doRequest (String.class, "DELETE", serviceURL, accessToken, null);
    }
    
    /**
     * Adds the trailing slash only when it is absent, so a base ending in "/oauth" and one ending
     * in "/oauth/" both give "/oauth/token".
     */
    private String getOauthUrl() {
    	String result = _oauthUrl;
    	if (result == null) {
    		throw new RuntimeException("Property OAuthUrl not set.");
    	}
    	if (!result.endsWith("/")) {
    		result += "/";
    	}
    	return result;
    }
    
    @SuppressWarnings("unchecked")
	private <T> T doRequest(Class<T> returntype, String verb, String serviceURL, String accessToken, String json) throws Exception {
        	OkHttpClient client = Controller.get().CreateOkHttpClient(30, 30, 30);
                        
        	RequestBody body = null;
        	
        	// Only POST and PUT carry the JSON body; other verbs, and a null json, are sent with
        	// no body.
        	if ((json != null) &&
        			((verb.equals("POST") || verb.equals("PUT")))) {        		
        	    RequestBody bodyrequest =  RequestBody.create(JSON, json);
        	    body = bodyrequest;
        	}
    		
            Request request = new Request.Builder()
            		.url(serviceURL)
            		.header("Connection", "Close")
                    .header("Authorization", "Bearer " + accessToken)
                    .header("Accept", "application/json")
            		.method(verb, body)
            		.build();
        	
        	Response response = client.newCall(request).execute();
        	// The body is read on both paths and string() closes it, so the throw below leaves the
        	// response closed.
        	String strResponse = response.body().string();
			if (response.isSuccessful()) {				    
		        GsonBuilder gsonb = new GsonBuilder();
		        Gson gson = gsonb.create();
		        
		        // With String as returntype the raw text is returned unchanged, otherwise Gson
		        // maps it onto returntype.
		        return (T)(strResponse != null ? (returntype == String.class ? (T)strResponse : gson.fromJson(strResponse, returntype)) : null);
			}
			else {
				// validate turns this exception into false; the other callers let it through.
				throw new HttpException("Unexpected code " + response);
			}
    }
    
}
