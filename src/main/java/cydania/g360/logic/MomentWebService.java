/*
 * Client for the MOMENT server: it builds action URLs or form posts against a configured base URL,
 * parses the XML or JSON replies, writes some results to app storage and hands outcomes back
 * either through OkHttp callbacks or as android.os.Message codes posted to a caller's Handler.
 * Callers store inputs through the setters (object GUID, params, report dates, file name, state
 * info) and then call requestMomentService with a TYPE_ constant. That starts a ModelDataRequest
 * on the AsyncTask thread pool, whose doInBackground picks one request method. Each request method
 * reads the shared outer fields while it runs, calls doRequest or doOKHttpRequest and posts
 * success or failure codes. A Timer-driven Timeout per HTTP call flags the task as timed out and
 * posts message 1000 while the call itself keeps running.
 */
package cydania.g360.logic;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import cydania.g360.data.assettracking.ResourcePositionLink;
import cydania.g360.data.driving.VehicleInfo;
import cydania.g360.data.forms.FormDescription;
import cydania.g360.data.state.DayRecordingInfo;
import cydania.g360.data.state.StateModel;
import cydania.g360.data.state.StateRequestInfo;
import cydania.g360.data.walkthrough.WalkthroughCategory;
import cydania.g360.data.walkthrough.WalkthroughDevicePlatform;
import cydania.g360.data.walkthrough.WalkthroughModel;
import cydania.g360.logic.datahandler.FileDataHandler;
import cydania.g360.logic.datahandler.FormDataHandler;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.logic.datahandler.StateMachineHandler;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.FileHelper;
import cydania.g360.util.Logger;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.dualClient.UserData;
import dravaria.android.aMobis.io.Base64Coder;
import dravaria.android.aMobis.util.UUIDHelper;
import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Central service to retrieve things from MOMENT server.
 */
public class MomentWebService {

	public final static String TAG = "MOMENT SERVICE";

	/**
	 * Request kinds passed to requestMomentService; doInBackground switches on them to choose the
	 * request method, and Timeout echoes the value back as arg1 of message 1000.
	 */
	public final static int TYPE_MODELREQUEST = 1;
	public final static int TYPE_CONFIGREQUEST = 2;
	public final static int TYPE_FORMREQUEST = 3;
	public final static int TYPE_SLOTREPORTREQUEST = 4;
	public final static int TYPE_VEHICLEREQUEST = 5;
	public final static int TYPE_STATEINFOREQUEST = 6;
	public final static int TYPE_STATECLOSEREQUEST = 7;
	public final static int TYPE_IDENTIFIERREQUEST = 8;
	public final static int TYPE_RESPOSREQUEST = 9;
	public final static int TYPE_RESLINK2RES = 10;
	public final static int TYPE_FORMREPORTREQUEST = 11;
	public final static int TYPE_PROJECTTIMEREPORTREQUEST = 12;
	public final static int TYPE_RESOURCEGROUPLINKINFO = 13;
	public final static int TYPE_SLOTINVOICEREQUEST = 14;
	public final static int TYPE_UPDATEPW = 15;
	public final static int TYPE_SLOTINVOICEREQUEST_STORNO = 16;
	public final static int TYPE_SYNC_CHECK = 17;
	public final static int TYPE_CULTURE_STRINGS = 18;
	public final static int TYPE_GEOPROJECTDATA = 19;
	public final static int TYPE_CLOUD_STORAGE_CONFIRMATION = 20;

	/**
	 * File downloads: TYPE_FILEREQUEST fetches a blob by GUID through the downloadblob action,
	 * while TYPE_FILEREQUEST_URL downloads whatever MOMENT_URL points at and can resume a partial
	 * file.
	 */
	public final static int TYPE_FILEREQUEST = 100;
	public final static int TYPE_FILEREQUEST_URL = 101;

	/**
	 * Service calls immediately exit, if they take longer than this interval
	 * (count is in ms)
	 */
	private final static int SERVICE_CONNECTION_TIMEOUT = 30000;
	/**
	 * Used instead of the default timeout for the three report types in doRequest; both are 30000
	 * ms, so changing only one changes only that group of requests.
	 */
	private final static int SERVICE_CONNECTION_REPORT_TIMEOUT = 30000;

	/**
	 * Result codes; within this class only RESPONSE_EMPTY_CONTENT is sent, as the RESOLUTION int
	 * of message 70 when an invoice element has no content.
	 */
	public final static int RESPONSE_OK = 0;
	public final static int RESPONSE_ERROR_UNKNOWN = 1;
	public final static int RESPONSE_FAILED = 2;
	public final static int RESPONSE_EMPTY_CONTENT = 3;

	/**
	 * Values for setIdentifierType; requestNFCIdentifier sends the chosen value unchanged as the
	 * type query parameter.
	 */
	public static final int IDENTIFIER_NFC_USER = 2;
	public static final int IDENTIFIER_NFC_PLACE = 3;
	public static final int IDENTIFIER_NFC_VEHICLE = 4;
	public static final int IDENTIFIER_NFC_ASSET = 5;

	/**
	 * Sent as the version parameter of the state model call and also used as a filter: local
	 * models with another structure version are not listed as existing.
	 */
	public static final String MODEL_STRUCTURE_VERSION = "1.2";

	/**
	 * Progress granularity: a progress message 27 is sent roughly every 50 KB downloaded, and
	 * gapSize is the total size in KB divided by this value.
	 */
	public static final int DOWNLOAD_NOTIFICATION_GAPSIZE_KB = 50;
	private static final int DOWNLOAD_BUFFER_SIZE_KB = 1;

	/**
	 * The forms version goes with the form descriptions call, the config version with the settings
	 * call.
	 */
	public static final String FORMS_STRUCTURE_VERSION = "1.2";
	public static final String CONFIG_STRUCTURE_VERSION = "1.1";
	public static final String REQUEST_METHOD_GET = "GET";
	public static final String REQUEST_METHOD_POST = "POST";

	/**
	 * Body type for the hand-built urlencoded content string in createProject.
	 */
	private static final MediaType MEDIA_TYPE = MediaType.parse("application/x-www-form-urlencoded");

	/**
	 * Base service URL for all actions; for TYPE_FILEREQUEST_URL it is instead the full download
	 * URL, set through setUrl.
	 */
	private String MOMENT_URL;

	/**
	 * The most recently started request; setCurrentFileMessageHandler reaches only this one, while
	 * earlier tasks keep running without a reference here.
	 */
	private ModelDataRequest modelDataRequest;
	private Context context;
	/**
	 * Primary object id, read by most request types when they run: task oid for reports and
	 * invoices, vehicle id, state user, resource oid, project ids, cloud storage oid, or the user
	 * for the sync check.
	 */
	private UUID GUID;
	/**
	 * Resource group id; when set it takes precedence over GUID in the resource group request, and
	 * it is echoed back on a successful identifier request.
	 */
	private UUID secondaryObjectGuid;

	/**
	 * Must be set before TYPE_STATECLOSEREQUEST; its user id, state id and optional end time build
	 * the closestate call.
	 */
	private StateRequestInfo openStateInfo;
	/**
	 * Only the project time report (report type 3) sends these, converted to UTC strings.
	 */
	private long reportStartDate;
	private long reportEndDate;
	/**
	 * Both input and output: it names the project time report file and the URL download's target
	 * file, and requestReport overwrites it with the name it actually wrote.
	 */
	private String reportFileName;
	/**
	 * Fallback size for progress when the blob download response has no content length.
	 */
	private long expectedFileSize;
	/**
	 * Subdirectory of the external files dir that the URL download writes into.
	 */
	private String filePath;
	/**
	 * Free-form parameters whose meaning depends on the type: file extension, cloud storage entity
	 * type, new password (param1) and old password (param2), invoice duplicate flag, NFC key, or
	 * resource ids when GUID is null.
	 */
	private String param1;
	private String param2;
	private boolean requestCanceled;
	private int identifierType;

	/**
	 * @param c   {@link Context} object for building services
	 * @param url {@link String} Url to get things (models, forms,...) from
	 */
	public MomentWebService(Context c, String url) {
		// The context is used for internal file storage and FileProvider URIs; url becomes
		// MOMENT_URL.
		this.context = c;
		MOMENT_URL = url;
	}

	/**
	 * Builds a fresh client with only the connect timeout set; read and write timeouts stay at
	 * OkHttp's defaults, and each caller gets its own client instance.
	 */
	public static OkHttpClient CreateOkHttpClient() {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.connectTimeout(SERVICE_CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);

		OkHttpClient newClient = builder.build();
		return newClient;
	}

	public String getBaseDomain() {
		if (MOMENT_URL == null) {
			return "Please choose a domain";
		}

		int idendOfCom = MOMENT_URL.indexOf("com");
		// Index of the first slash after the scheme separator, or -1 when the URL has no path.
		int endOfAuthority = MOMENT_URL.indexOf('/', MOMENT_URL.indexOf("://") + 3);
		// a URL whose authority has no "com" (an .at or .de domain, an address with a port) gives scheme://authority
		if (idendOfCom < 0 || (endOfAuthority >= 0 && idendOfCom + 3 > endOfAuthority)) {
			URI uri = URI.create(MOMENT_URL);
			return uri.getScheme() + "://" + uri.getRawAuthority();
		}
		return MOMENT_URL.substring(0, idendOfCom + 3);
	}

	/**
	 * Fetches the onboarding announcements asynchronously; the callback runs on an OkHttp thread,
	 * and retrieveWalkthroughModels can turn its response into models.
	 */
	public void getOnboardList(Callback callback) {
		OkHttpClient client = CreateOkHttpClient();
		Request request = new Request.Builder()
				.url(getOnboardUrl())
				.addHeader("Content-Type", "application/json")
				.build();

		client.newCall(request).enqueue(callback);
	}

	/**
	 * Returns an empty string before Controller is initialized; otherwise builds the announcements
	 * URL from the MomentClientService property with the device language and the Onboarding
	 * category.
	 */
	public String getOnboardUrl() {
		if (!Controller.isInitialized())
			return "";

		return Controller.get().GetProperty("MomentClientService")
				+ "?action=annonsments"
				+ "&language=" + Locale.getDefault().getLanguage()
				+ "&platform=" + WalkthroughDevicePlatform.Android
				+ "&category=" + WalkthroughCategory.Onboarding;
	}

	/**
	 * Same as getOnboardList but for the WhatsNew category, optionally limited by date through
	 * getNewsUrl.
	 */
	public void getNewsList(String date, Callback callback) {
		OkHttpClient client = CreateOkHttpClient();
		Request request = new Request.Builder()
				.url(getNewsUrl(date))
				.addHeader("Content-Type", "application/json")
				.build();

		client.newCall(request).enqueue(callback);
	}

	/**
	 * Creates a project by posting a hand-built urlencoded body and reports the outcome through
	 * onCreateProject from an OkHttp callback thread; only an encoding failure is reported
	 * synchronously on the calling thread.
	 */
	public void createProject(String name, String description,
							  String epsgCode, UUID type, String config, OnCreateProject onCreateProject) {
		OkHttpClient client = new OkHttpClient();
		String url = Controller.get().GetProperty("MomentClientService") + "?action=createproject";
		UserData ud = Controller.get().userData_getUD();

		try {
			// Name, description and config are URL-encoded; projectType and epsgCode are appended
			// as they are, and a null description, type or code becomes an empty value.
			String content = "user=" + ud.get_foreignKeys().get("parkey")
					+ "&name=" + URLEncoder.encode(name, "UTF-8")
					+ "&description=" + (description == null ? "" : URLEncoder.encode(description, "UTF-8"))
					+ "&projectType=" + (type == null ? "" : type)
					+ "&epsgCode=" + (epsgCode == null ? "" : epsgCode);

			if (config != null)
				content += "&config=" + URLEncoder.encode(config, "UTF-8");

			RequestBody body = RequestBody.create(MEDIA_TYPE, content);
			// Captured so the log lines inside the callback can show what was sent.
			String requestBodyContent = content;
			client.newCall(new Request.Builder()
					.url(url)
					.post(body)
					.addHeader("Content-Type", "application/x-www-form-urlencoded")
					.build()).enqueue(new Callback() {
				// Network failures are only printed and logged; onCreateProject gets no call in
				// this case.
				@Override
				public void onFailure(Call call, IOException e) {
					e.printStackTrace();
					Logger.error("Error when creating project:", "Url:" + url + "Request body: " + requestBodyContent + ", Exception: " + e.getMessage());
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					String responseStr = null;
					try {
						// A 2xx reply counts as created only when error is empty and projectId is
						// present; e.g. a body with just projectId calls onSuccess, error
						// DuplicateName calls onProjectNameNotUnique, and any other error text
						// goes to onFailure.
						if (response.isSuccessful()) {
							responseStr = response.body().string();
							JSONObject responseJson = new JSONObject(responseStr);
							String error = responseJson.optString("error", "");
							String projectSIM = responseJson.optString("projectId", "");
							if (TextUtils.isEmpty(error) && !TextUtils.isEmpty(projectSIM))
								onCreateProject.onSuccess(UUID.fromString(projectSIM));
							else {
								switch (error) {
									case "DuplicateName":
										onCreateProject.onProjectNameNotUnique();
										break;
									case "ProjectTypeNotFound":
										onCreateProject.onProjectTypeNotFound();
										break;
									default:
										onCreateProject.onFailure(error);
										Logger.error("Error when creating project:", "Url:" + url + "Request body: " + requestBodyContent + ", Error: " + responseStr);
										break;
								}
							}
						} else {
							// Non-2xx replies pass the raw body text to onFailure.
							responseStr = response.body().string();
							onCreateProject.onFailure(responseStr);
							Logger.error("Error when creating project:", "Url:" + url + "Request body: " + requestBodyContent + ", Error: " + responseStr);
						}
					} catch (JSONException e) {
						Logger.error("Error when creating project:", "Url:" + url + "Request body: " + requestBodyContent + ", Error: " + responseStr);
						onCreateProject.onFailure(responseStr);
					}
				}
			});
		} catch (UnsupportedEncodingException e) {
			String err = "Unsupported UTF-8 encoding";
			Logger.error("Error when creating project:", err);
			onCreateProject.onFailure(err);
		}
	}

	/**
	 * Outcome callbacks for createProject, invoked on the OkHttp callback thread except for the
	 * encoding failure.
	 */
	public interface OnCreateProject {
		void onSuccess(UUID projectSIM);

		void onProjectNameNotUnique();

		void onProjectTypeNotFound();

		void onFailure(String error);
	}

	public interface OnClickListener {
		void onClick(View view);
	}

	/**
	 * Like getOnboardUrl but for WhatsNew; a non-empty date is appended as it is, without
	 * encoding.
	 */
	public String getNewsUrl(String date) {
		if (!Controller.isInitialized())
			return "";

		String url = Controller.get().GetProperty("MomentClientService")
				+ "?action=annonsments"
				+ "&language=" + Locale.getDefault().getLanguage()
				+ "&platform=" + WalkthroughDevicePlatform.Android
				+ "&category=" + WalkthroughCategory.WhatsNew;

		if (date != null && !date.isEmpty())
			url += "&date=" + date;

		return url;
	}

	/**
	 * URL of the blob download action for a news image, using the current user's parkey; empty
	 * before Controller is initialized.
	 */
	public String getNewsImageUrl(String imageOID) {
		if (!Controller.isInitialized())
			return "";

		return Controller.get().GetProperty("MomentClientService")
				+ "?action=downloadblob"
				+ "&user=" + Controller.get().Mosys_GetParkey()
				+ "&oid=" + imageOID;
	}

	/**
	 * Turns an announcements response into models. A non-2xx response is closed and yields an
	 * empty list; the body is first parsed as a JSONArray, so anything that is not a JSON array is
	 * caught and also yields the empty list, and only then is it mapped through Gson.
	 */
	public static ArrayList<WalkthroughModel> retrieveWalkthroughModels(Response response) {
		ArrayList<WalkthroughModel> result = new ArrayList<>();

		if (!response.isSuccessful()) {
			response.close();
			return result;
		}

		try {
			JSONArray jsonResults = new JSONArray(response.body().string());
			Gson gson = new Gson();
			Type listType = new TypeToken<List<WalkthroughModel>>() {
			}.getType();
			result = gson.fromJson(jsonResults.toString(), listType);
		} catch (JSONException | IOException jsonException) {
			jsonException.printStackTrace();
		}

		return result;
	}

	/**
	 * These setters only store values; each request reads them when its task runs, not when
	 * requestMomentService is called, so they must be set before starting a request and left
	 * unchanged while it runs.
	 */
	public void setObjectGuid(UUID guid) {
		this.GUID = guid;
	}

	public void setSecondaryObjectGuid(UUID secondaryObjectGuid) {
		this.secondaryObjectGuid = secondaryObjectGuid;
	}

	public void setIdentifierType(int type) {
		this.identifierType = type;
	}

	public void setReportDates(long startdate, long enddate) {
		this.reportStartDate = startdate;
		this.reportEndDate = enddate;
	}

	public void setReportFileName(String filename) {
		this.reportFileName = filename;
	}

	public void setOpenStateInfo(StateRequestInfo info) {
		this.openStateInfo = info;
	}

	/**
	 * Starts a new ModelDataRequest on the shared thread pool, so several requests can run in
	 * parallel while all of them read the same outer fields. Results come back only as messages to
	 * h; an exception while starting is printed and the handler gets nothing.
	 */
	public void requestMomentService(Handler h, int type) {
		try {
			modelDataRequest = new ModelDataRequest(h, type);
			modelDataRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setExpectedFileSize(long expectedFileSize) {
		this.expectedFileSize = expectedFileSize;
	}

	public void setFilePath(String string) {
		filePath = string;
	}

	/**
	 * Redirects the progress and result messages of a running URL download to another handler; for
	 * any other current request type the call has no effect.
	 */
	public void setCurrentFileMessageHandler(Handler h) {
		if (modelDataRequest != null && modelDataRequest.getType() == TYPE_FILEREQUEST_URL)
			modelDataRequest.setH(h);
	}

	public void setUrl(String string) {
		this.MOMENT_URL = string;
	}

	public void setParam1(String param1) {
		this.param1 = param1;
	}

	public void setParam2(String param2) {
		this.param2 = param2;
	}

	/**
	 * One background request: doInBackground picks a request method by type, and each method posts
	 * its result to h with type-specific what codes and Bundle keys. timeOutOccurred is volatile
	 * because the Timer thread sets it while the request thread reads it; it is never cleared, so
	 * once a call times out every later check in the same task sees it.
	 */
	class ModelDataRequest extends AsyncTask<Void, Void, Void> {
		private Handler h;
		private int type;
		private volatile boolean timeOutOccurred;


		public ModelDataRequest(Handler h, int type) {
			this.h = h;
			this.type = type;
		}

		public int getType() {
			return type;
		}

		public void setH(Handler h) {
			this.h = h; // TODO maybe restart... we will see
		}

		@Override
		protected Void doInBackground(Void... params) {

			// A value matching no case does nothing and sends no message.
			switch (type) {

				case TYPE_MODELREQUEST:
					requestModels();
					break;
				case TYPE_CONFIGREQUEST:
					requestConfig();
					break;
				case TYPE_FORMREQUEST:
					requestForms();
					break;
				case TYPE_FORMREPORTREQUEST:
					// The second argument is the reporttype sent to the server: 1 slot, 2 form, 3
					// project time; for 1 and 2 it also picks the file name prefix.
					requestReport(GUID, 2);
					break;
				case TYPE_PROJECTTIMEREPORTREQUEST:
					requestReport(GUID, 3);
					break;
				case TYPE_SLOTREPORTREQUEST:
					requestReport(GUID, 1);
					break;
				case TYPE_FILEREQUEST:
					doFileRequest(GUID, param1);
					break;
				case TYPE_FILEREQUEST_URL:
					doFileRequestURL(MOMENT_URL);
					break;
				case TYPE_VEHICLEREQUEST:
					requestVehicleData(GUID);
					break;
				case TYPE_STATEINFOREQUEST:
					requestStateInfo(GUID);
					break;
				case TYPE_STATECLOSEREQUEST:
					requestCloseState();
					break;
				case TYPE_IDENTIFIERREQUEST:
					requestNFCIdentifier();
					break;
				case TYPE_RESPOSREQUEST:
					requestResourcePosition();
					break;
				case TYPE_RESLINK2RES:
					requestResourceLinksForResource();
					break;
				case TYPE_RESOURCEGROUPLINKINFO:
					requestResourceLinksForResourceGroup();
					break;

				case TYPE_SLOTINVOICEREQUEST:
					// A non-empty param1 requests a duplicate; a cancellation (storno) is always
					// requested as a duplicate too.
					requestInvoice(GUID, !TextUtils.isEmpty(param1), false);
					break;
				case TYPE_SLOTINVOICEREQUEST_STORNO:
					requestInvoice(GUID, true, true);
					break;
				case TYPE_UPDATEPW:
					requestNewPassword();
					break;

				case TYPE_SYNC_CHECK:
					requestSyncCheck();
					break;

				case TYPE_CULTURE_STRINGS:
					requestCultureStrings();
					break;
				case TYPE_GEOPROJECTDATA:
					requestGeoProjectAssignemnt();
					break;
				case TYPE_CLOUD_STORAGE_CONFIRMATION:
					requestCloudStorageConfirmation();
					break;
			}
			return null;
		}

		/**
		 * Confirms to the server that an upload for GUID with entity type param1 finished. result
		 * true sends 86 with SINGLEGUID and INPUTMODE, any other result sends 87 with the server's
		 * resultText, and a missing reply or an exception sends a bare 87.
		 */
		private void requestCloudStorageConfirmation() {
			try {
				Hashtable<String, String> serviceCallTable = new Hashtable<>();
				serviceCallTable.put("action", "cloudstorageuploaded");
				serviceCallTable.put("user", Controller.get().Mosys_GetParkey());
				serviceCallTable.put("oid", GUID.toString());
				serviceCallTable.put("entityType", param1);

				// This call and the geo project assignment go through the HttpURLConnection path
				// as a form POST built by getPostParamString.
				byte[] response = doRequest(MOMENT_URL, serviceCallTable);
				if (response != null) {
					kXMLElement projectData = new kXMLElement();
					projectData.parseString(new String(response));

					if (!projectData.getProperty("result").equals("true")) {
						Bundle data = new Bundle();
						data.putString("RESOLUTION", projectData.getProperty("resultText"));
						Message msg = new Message();
						msg.setData(data);
						msg.what = 87;
						h.sendMessage(msg);
					} else {
						Bundle data = new Bundle();
						data.putString("SINGLEGUID", GUID.toString());
						// INPUTMODE is param2 only when param1 is exactly Value and param2 is
						// non-empty; e.g. param1 Value with param2 Photo gives Photo, while param1
						// Photo gives Photo regardless of param2.
						if (param1 != null && param2 != null && param1.equals("Value") && !param2.isEmpty())
							data.putString("INPUTMODE", param2);
						else
							data.putString("INPUTMODE", param1);
						Message msg = new Message();
						msg.setData(data);
						msg.what = 86;
						h.sendMessage(msg);
					}
					return;
				}
			} catch (Exception e) {
				Logger.warning("ERROR ON CLOUDSTORAGE REQUEST!", e);
			}

			h.sendEmptyMessage(87);
		}

		/**
		 * Assigns the project ids in GUID to the user. A non-zero state in the reply sends 85 with
		 * that state as arg1, state 0 sends 84, and a missing reply or an exception sends a bare
		 * 85 with arg1 0.
		 */
		private void requestGeoProjectAssignemnt() {
			try {
				Hashtable<String, String> serviceCallTable = new Hashtable<>();
				serviceCallTable.put("action", "assignprojects");
				serviceCallTable.put("user", Controller.get().Mosys_GetParkey());
				serviceCallTable.put("projectIds", GUID.toString());

				byte[] response = doRequest(MOMENT_URL, serviceCallTable);
				if (response != null) {
					kXMLElement projectData = new kXMLElement();
					projectData.parseString(new String(response));

					int state = projectData.getProperty("state", 0);
					if (state != 0)
						h.obtainMessage(85, state, -1).sendToTarget();
					else
						h.sendEmptyMessage(84);

					return;
				}
			} catch (Exception e) {
				Logger.warning("ERROR ON GEOPROJECT ASSIGNMENT REQUEST!", e);
			}

			h.sendEmptyMessage(85);
		}

		/**
		 * Keeps the local translation file in step with the server: if the file exists its
		 * checksum is sent along, and the reply is stored with the current language added as
		 * culture. 82 is sent when the file was rewritten, and 83 is sent afterwards on every
		 * path, including failures.
		 */
		private void requestCultureStrings() {
			long dur = System.currentTimeMillis();
			File stringsFile = new File(context.getFilesDir(), "MomentAndroidStrings.xml");
			kXMLElement translationData = new kXMLElement();
			String newCulture = Locale.getDefault().getLanguage();
			// user is added only once Controller holds login data, so the call also works before
			// login.
			String serviceCall = String.format("%s?action=culturestrings&culture=%s%s", MOMENT_URL, newCulture, Controller.isInitialized() && Controller.get().login_hasUserData() ? "&user=" + Controller.get().Mosys_GetParkey() : "");

			try {
				String oldChecksum = "";
				String oldCulture = "";
				if (stringsFile.exists()) { // retrieve translation data from file and modify serviceCall
					FileInputStream fis = new FileInputStream(stringsFile);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[512];
					int read;
					try {
						while ((read = fis.read(buffer)) != -1) {
							baos.write(buffer, 0, read);
						}
					} finally {
						fis.close();
					}

					translationData.parseString(baos.toString());
					baos.close();

					oldChecksum = translationData.getProperty("checksum");
					oldCulture = translationData.getProperty("culture");
					serviceCall += "&CheckSum=" + oldChecksum;
				}

				byte[] response = doRequest(serviceCall);

				if (response != null) {
					kXMLElement projectData = new kXMLElement();
					projectData.parseString(new String(response));
					projectData.addProperty("culture", newCulture);

					String newChecksum = projectData.getProperty("checksum");
					// The reply counts as changed only when its checksum is non-empty, differs
					// from the old one (or there was none) and it has children; e.g. old A and new
					// B with 3 children is a change, while new B with no children is not.
					boolean differentChecksum = !TextUtils.isEmpty(newChecksum) && (TextUtils.isEmpty(oldChecksum) || newChecksum.compareTo(oldChecksum) != 0);
					if (differentChecksum && projectData.countChildren() > 0)
						differentChecksum = true;
					else
						differentChecksum = false;

					// Matching culture and no change keeps the file; a language change rewrites it
					// even with the same checksum, e.g. old culture de and new culture en.
					if (!TextUtils.isEmpty(oldCulture) && oldCulture.equals(newCulture) && !differentChecksum) {
						Logger.info("CULTURE STRINGS UP TO DATE!");
					} else {
						// save file if necessary
						FileOutputStream fos = new FileOutputStream(stringsFile);
						byte[] projectBuffer = projectData.toString().getBytes();
						try {
							fos.write(projectBuffer);
						} finally {
							fos.close();
						}

						if (differentChecksum)
							Logger.info("New Translation-File with Checksum " + newChecksum + " received! Duration: " + (System.currentTimeMillis() - dur));
						else
							Logger.info("New Translation-File requested, due to language change from " + oldCulture + " to " + newCulture + "! Duration: " + (System.currentTimeMillis() - dur));

						h.sendEmptyMessage(82);
					}
				} else
					Logger.info("MOMENT SERVICE NOT AVAILABLE OR ERROR OCCURED DURING REQUEST!");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			h.sendEmptyMessage(83);
		}

		/**
		 * Refreshes the settings file the same way: the stored CheckSum is sent, and only a reply
		 * whose Check is false is taken as new data, written over the file and announced with 20.
		 * 19 follows on every path when a handler is set, also after a timeout message 1000.
		 */
		private void requestConfig() {
			long dur = System.currentTimeMillis();
			File configFile = new File(context.getFilesDir(), "MomentAndroidSettings.xml");
			kXMLElement projectData = new kXMLElement();
			String serviceCall = MOMENT_URL + "?action=settings&version=" + CONFIG_STRUCTURE_VERSION + (Controller.isInitialized() && Controller.get().login_hasUserData() ? "&user=" + Controller.get().Mosys_GetParkey() : "");
			try {
				if (configFile.exists()) {
					// retrieve project data and project checksum from file and modify serviceCall
					FileInputStream fis = new FileInputStream(configFile);

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[512];
					int read;

					try {
						while ((read = fis.read(buffer)) != -1) {
							baos.write(buffer, 0, read);
						}
					} finally {
						fis.close();
					}

					projectData.parseString(baos.toString());
					baos.close();

					serviceCall += "&CheckSum=" + projectData.getProperty("CheckSum");
				}

				byte[] response = doRequest(serviceCall);

				if (response != null) {
					kXMLElement newConfigData = new kXMLElement();
					newConfigData.parseString(new String(response));

					if (newConfigData.getProperty("Check") != null && newConfigData.getProperty("Check").equals("false")) {
						// save file if necessary
						FileOutputStream fos = new FileOutputStream(configFile);
						byte[] projectBuffer = newConfigData.toString().getBytes();
						try {
							fos.write(projectBuffer);
						} finally {
							fos.close();
						}

						Logger.info("NEW CONFIGURATION WITH CHECKSUM " + newConfigData.getProperty("CheckSum") + " RECEIVED! ! DURATION: " + (System.currentTimeMillis() - dur));
						h.sendEmptyMessage(20);
					} else {
						Logger.info("CONFIGURATION UP TO DATE!");
					}
				} else
					Logger.warning(TAG, "MOMENT SERVICE NOT AVAILABLE OR ERROR OCCURED DURING REQUEST!");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Logger.warning("Moment Config Settings Call failed", e);
			} catch (IOException e) {
				e.printStackTrace();
				Logger.warning("Moment Config Settings Call failed", e);
			} catch (Exception e) {
				e.printStackTrace();
				Logger.warning("Moment Config Settings Call failed", e);
			}

			if (h != null) {
				h.sendEmptyMessage(19);
			}
		}

		/**
		 * Synchronizes state models with the server. Each returned element either deactivates the
		 * matching local model or is parsed as a new one, and both are written as id_objectId.xml
		 * under models. When the reply has elements the models are reloaded and 18 is sent; 1 is
		 * sent at the end whether or not anything succeeded.
		 */
		private void requestModels() {
			File dir = new File(context.getFilesDir() + "/models/");
			if (!dir.exists()) {
				dir.mkdir();
			}

			Logger.info("STATEMODLE REQUEST");
			try {
				StateMachineHandler h1 = StateMachineHandler.getInstance();
				h1.initStateModels(context);
				ArrayList<StateModel> smList = h1.getAllStateModels();
				String activeModels = "";
				String oids = "";
				// activeModels is only logged; the server receives the object ids, each followed
				// by a semicolon, e.g. two models give a;b;.
				for (StateModel m : smList) {
					if (m.isActive() && m.getStructureVersion().equals(MODEL_STRUCTURE_VERSION)) {
						activeModels += m.getId() + ";";
						oids += m.getObjectId() + ";";
					} else
						Logger.info("INACTIVE MODEL FOUND: " + m.getId());
				}

				String serverCall = MOMENT_URL + "?action=allstatemodels&user=" + Controller.get().Mosys_GetParkey() + "&version=" + MODEL_STRUCTURE_VERSION + "&existing=" + oids;
				Logger.info("MY MODELLIST: " + activeModels);
				long dur;

				byte[] response = doRequest(serverCall);

				if (response != null) {
					kXMLElement child = new kXMLElement();
					StateModel sm;
					child.parseString(new String(response));
					if (child.countChildren() > 0) {
						Logger.info("MODEL DATA RECEIVED: " + child.countChildren());
						Enumeration<kXMLElement> en = child.enumerateChildren();

						while (en.hasMoreElements()) {
							dur = System.currentTimeMillis();
							kXMLElement m = en.nextElement();
							sm = null;

							// An inactive entry with no matching local object id is skipped
							// without writing anything.
							if (m.getProperty("Active").equals("false")) {
								for (StateModel model : smList) {
									if (model.getObjectId().equals(m.getProperty("ObjectId"))) {
										sm = model;
										break;
									}
								}
								if (sm != null) {
									sm.setInactive();
									Logger.info("MODEL WITH ID " + sm.getId() + " SET INACTIVE!");
								}
							} else {
								sm = new StateModel(m);
							}
							if (sm != null) {
								File file = new File(dir, sm.getId() + "_" + sm.getObjectId() + ".xml");
								FileOutputStream fos = new FileOutputStream(file);
								byte[] buffer = sm.toByteArray();
								try {
									fos.write(buffer);
								} finally {
									fos.close();
								}
								Logger.info("MODEL WITH ID " + sm.getId() + " SAVED TO FILE: " + file.getName() + "! DURATION: " + (System.currentTimeMillis() - dur));
							}
						}
						// Reloaded so that the handler of 18 sees the files just written.
						h1.initStateModels(context);
						h.sendEmptyMessage(18);
					} else
						Logger.info("NO NEW MODELS!");
				} else
					Logger.info("MOMENT SERVICE NOT AVAILABLE OR ERROR OCCURED DURING REQUEST!");
			} catch (Exception e) {
				e.printStackTrace();
			}

			h.sendEmptyMessage(1);
		}

		/**
		 * Synchronizes form descriptions, posting the known ids through OkHttp. Returned forms are
		 * written to forms/id.xml, and local forms missing from the reply are set inactive and
		 * rewritten, so the reply is treated as the full list. If anything was added or
		 * deactivated the form cache is reset, reloaded and 22 is sent; 21 follows on every path.
		 */
		private void requestForms() {
			File dir = new File(context.getFilesDir() + "/forms/");
			if (!dir.exists()) {
				dir.mkdir();
			}

			Logger.info("FORMS REQUEST");
			try {
				FormDataHandler h1 = FormDataHandler.getInstance();
				h1.loadAllFormDescriptions(context);
				String activeForms = "";
				String ids = "";

				ArrayList<FormDescription> forms = h1.getActiveFormDescriptions();
				// Only forms marked active are sent as existing.
				if (forms != null && forms.size() > 0) {
					for (FormDescription form : forms) {
						if (form.isActive()) {
							ids += form.getId() + ";";
							activeForms += form.getName() + ";";
						} else
							Logger.info("INACTIVE MODEL FOUND: " + form.getId() + " NAME: " + form.getName());
					}
				}

				Hashtable<String, String> serviceCallTable = new Hashtable<>();
				serviceCallTable.put("action", "formdescriptions");
				serviceCallTable.put("user", Controller.get().Mosys_GetParkey());
				serviceCallTable.put("version", FORMS_STRUCTURE_VERSION);
				serviceCallTable.put("existing", ids);

				String serverCall = MOMENT_URL;

				Logger.info("MY FORMLIST: " + activeForms);
				long dur;

				byte[] response = doOKHttpRequest(serverCall, serviceCallTable);

				List<UUID> uuidList = new ArrayList<>();
				boolean newForms = false;
				boolean formsChanged = false;

				if (response != null) {
					kXMLElement child = new kXMLElement();
					FormDescription fd;
					child.parseString(new String(response));
					if (child.countChildren() > 0) {
						Logger.info("FORM DATA RECEIVED: " + child.countChildren());
						Enumeration<kXMLElement> en = child.enumerateChildren();

						while (en.hasMoreElements()) {
							dur = System.currentTimeMillis();

							kXMLElement m = en.nextElement();
							fd = null;

							// Deactivation entries need the local list; when it is null, an entry
							// marked inactive is parsed as a new description instead.
							if (forms != null && m.getProperty("Active").equals("false")) {
								for (FormDescription form : forms) {
									if (form.getId().equals(m.getProperty("ObjectId"))) {
										fd = form;
										break;
									}
								}
								if (fd != null) {
									fd.setInactive();
									formsChanged = true;
								}
							} else {
								fd = new FormDescription(m);
							}

							if (fd != null) {
								uuidList.add(fd.getId());
							}

							// newForms becomes true once any returned id is absent from the local
							// list; the check needs a local list, so with none it stays false.
							boolean foundForm = false;

							if (!newForms && forms != null && fd != null) {
								for (FormDescription form : forms) {
									if (form.getId().equals(fd.getId())) {
										foundForm = true;
										break;
									}
								}
								if (!foundForm) {
									newForms = true;
								}
							}

							if (fd != null) {
								writeFormToFile(dir, dur, fd);
							}
						}
					} else {
						Logger.info("NO NEW FORMS!");
					}

					// uuidList holds every returned id, so a reply without children deactivates
					// every local form.
					if (forms != null) {
						for (FormDescription form : forms) {
							if (!uuidList.contains(form.getId())) {
								form.setInactive();
								writeFormToFile(dir, System.currentTimeMillis(), form);
								formsChanged = true;
							}
						}
					}

					if (newForms || formsChanged) {
						FormDataHandler.getInstance().resetFormData();
						FormDataHandler.getInstance().loadAllFormDescriptions(context);
						h.sendEmptyMessage(22);
					}
				} else
					Logger.info("MOMENT SERVICE NOT AVAILABLE OR ERROR OCCURED DURING REQUEST!");
			} catch (Exception e) {
				Logger.warning("ERROR ON FORMS REQUEST!", e);
			}

			h.sendEmptyMessage(21);
		}

		/**
		 * Writes the description bytes to id.xml in directory, replacing any existing file; a null
		 * fd writes nothing, and dur is only the start time for the logged duration.
		 */
		private void writeFormToFile(File directory, long dur, FormDescription fd) throws IOException {
			if (fd != null) {
				File file = new File(directory, fd.getId() + ".xml");
				FileOutputStream fos = new FileOutputStream(file);
				byte[] buffer = fd.toByteArray();
				try {
					fos.write(buffer);
				} finally {
					fos.close();
				}
				Logger.info("FORM WITH ID " + fd.getId() + " AND NAME " + fd.getName() + " SAVED TO FILE: " + file.getName() + "! DURATION: " + (System.currentTimeMillis() - dur));
			}
		}

		/**
		 * Downloads a PDF report for taskOid into MOMENT/reports on external storage. Each reply
		 * child with state 0 is Base64-decoded and written; if the last child succeeded, 28
		 * carries the collected IDs in GUIDLIST and the file name in VALUE, otherwise and on any
		 * failure 29 is sent.
		 */
		private void requestReport(UUID taskOid, int reportType) {
			Logger.info("REPORT REQUEST");
			File dir = new File(Environment.getExternalStorageDirectory() + "/MOMENT/reports/");
			if (!dir.exists()) {
				dir.mkdirs();
				Logger.info("REPORT FOLDER CREATED!");
			}
			try {
				String serverCall = MOMENT_URL + "?action=report&user=" + Controller.get().Mosys_GetParkey() + "&reporttype=" + reportType + "&reportID="
						+ taskOid;

				// Only the project time report is limited by dates; spaces in the UTC strings are
				// escaped by hand because the URL is built by concatenation.
				if (reportType == 3) {
					serverCall += "&dateFrom=" + DateHelpers.getUTCReportString(reportStartDate).replace(" ", "%20") +
							"&dateTo=" + DateHelpers.getUTCReportString(reportEndDate).replace(" ", "%20");
				}

				byte[] response = doRequest(serverCall);

				if (response != null) {
					kXMLElement child = new kXMLElement();
					child.parseString(new String(response));

					if (child.countChildren() > 0) {

						Logger.info("REPORT DATA RECEIVED: " + child.countChildren());
						Enumeration<kXMLElement> en = child.enumerateChildren();
						boolean reportsReceived = false;
						ArrayList<String> guids = new ArrayList<>();
						while (en.hasMoreElements()) {
							kXMLElement m = en.nextElement();
							if (m.getProperty("state", 0) != 0) {
								Logger.info("ERROR DURING REPORT GENERATION!");
								reportsReceived = false;
							} else {
								String fileName;
								// Project time reports use the caller's reportFileName; the other
								// types use the type prefix, the task oid and .pdf.
								File file = new File(dir, reportType == 3 ? reportFileName : FileDataHandler.getPrefixForReportType(reportType)
										+ taskOid + ".pdf");
								fileName = file.getName();
								reportFileName = fileName;

								FileOutputStream fos = new FileOutputStream(file);
								byte[] buffer = Base64Coder.decode(m.getContents());
								try {
									fos.write(buffer);
								} finally {
									fos.close();
								}
								reportsReceived = true;
								Logger.info("REPORT SAVED TO FILE!");
								guids.add(m.getProperty("ID"));
							}
						}
						if (reportsReceived) {
							Bundle b = new Bundle();
							b.putStringArrayList("GUIDLIST", guids);
							b.putString("VALUE", reportFileName);
							Message msg = new Message();
							msg.setData(b);
							msg.what = 28;
							h.sendMessage(msg);
							return;
						}
					} else
						Logger.info("NO DATA RECEIVED FROM REPORT SERVICE!");
				} else
					Logger.info("MOMENT SERVICE NOT AVAILABLE OR ERROR OCCURED DURING REQUEST!");
			} catch (Exception e) {
				Logger.warning("ERROR ON REPORT REQUEST!", e);
			}

			h.sendEmptyMessage(29);
		}

		/**
		 * Fetches an invoice image for taskOid and saves it internally as PNG under Invoice, with
		 * _DUP_ in the name for duplicates. A child with a non-zero state or empty content stops
		 * at once with 70 and RESOLUTION set to that state or RESPONSE_EMPTY_CONTENT; 69 with
		 * GUIDLIST, TASKID and VALUE follows when the last child was saved, and other outcomes
		 * send a bare 70.
		 */
		private void requestInvoice(UUID taskOid, boolean duplicate, boolean storno) {
			Logger.info("INVOICE REQUEST FOR GUID: " + taskOid + " DUP: " + duplicate + "STORNO: " + storno);
			try {
				byte[] response = doRequest(MOMENT_URL + "?action=formslipreport&user=" + Controller.get().Mosys_GetParkey() + "&formoid=" + taskOid +
						"&duplicate=" + String.valueOf(duplicate) + "&storno=" + String.valueOf(storno));
				if (response != null) {
					kXMLElement child = new kXMLElement();
					child.parseString(new String(response));

					if (child.countChildren() > 0) {

						Logger.info("INVOICE DATA RECEIVED: " + child.countChildren());
						Enumeration<kXMLElement> en = child.enumerateChildren();
						boolean reportsReceived = false;
						ArrayList<String> guids = new ArrayList<>();

						while (en.hasMoreElements()) {
							kXMLElement m = en.nextElement();
							if (m.getProperty("state", 0) != 0) {
								Logger.info("ERROR DURING INVOICE PARSING!");
								Bundle b = new Bundle();
								b.putInt("RESOLUTION", m.getProperty("state", 0));
								Message msg = new Message();
								msg.setData(b);
								msg.what = 70;
								h.sendMessage(msg);
								return;
							} else {
								if (TextUtils.isEmpty(m.getContents())) {
									Logger.info("ERROR DURING INVOICE PARSING: EMPTY CONTENT");
									Bundle b = new Bundle();
									b.putInt("RESOLUTION", RESPONSE_EMPTY_CONTENT);
									Message msg = new Message();
									msg.setData(b);
									msg.what = 70;
									h.sendMessage(msg);
									return;
								}

								byte[] buffer = Base64Coder.decode(m.getContents());
								if (!FileHelper.saveFileInternal(FileDataHandler.getPrefixForReportType(4)
										+ ((duplicate) ? "_DUP_" : "")
										+ taskOid
										+ ".png", "Invoice", buffer, context)) {
									Logger.info("ERROR DURING INVOICE PARSING!");
									reportsReceived = false;
								} else {
									reportsReceived = true;
									Logger.info("INVOICE SAVED TO FILE!");
									guids.add(m.getProperty("ID"));
								}
							}
						}
						if (reportsReceived) {
							Bundle b = new Bundle();
							b.putStringArrayList("GUIDLIST", guids);
							b.putSerializable("TASKID", taskOid);
							b.putString("VALUE", reportFileName);
							Message msg = new Message();
							msg.setData(b);
							msg.what = 69;
							h.sendMessage(msg);
							return;
						}
					} else
						Logger.info("NO DATA RECEIVED FROM INVOICE SERVICE!");
				} else
					Logger.info("MOMENT SERVICE NOT AVAILABLE OR ERROR OCCURED DURING REQUEST!");
			} catch (Exception e) {
				Logger.warning("ERROR ON INVOICE REQUEST!", e);
			}

			h.sendEmptyMessage(70);
		}

		/**
		 * Fetches vehicle info for vehicleID. A reply with children sends 32 with a parsed
		 * VehicleInfo as obj, and a missing reply sends 33 with the id as obj; after a timeout
		 * nothing is sent here because Timeout already posted 1000, and a reply without children
		 * sends nothing.
		 */
		private void requestVehicleData(UUID vehicleID) {
			byte[] response = doRequest(MOMENT_URL + "?action=vehicleInfo&vehicle="
					+ vehicleID + "&user=" + Controller.get().Mosys_GetParkey());

			if (response != null && !timeOutOccurred) {
				kXMLElement child = new kXMLElement();
				child.parseString(new String(response));
				if (child.countChildren() > 0) {
					VehicleInfo vi = new VehicleInfo(vehicleID);
					vi.parseFromXML(child);
					h.obtainMessage(32, vi)
							.sendToTarget();
				}
			} else if (!timeOutOccurred) {
				h.obtainMessage(33,
						vehicleID).sendToTarget();
			}
		}

		/**
		 * Collects the open states for the user in the GUID field plus that user's day recording
		 * info and sends both in one 34 message with USER; a missing first reply or an exception
		 * sends 35.
		 */
		private void requestStateInfo(UUID user) {

			try {
				byte[] response = doRequest(MOMENT_URL + "?action=openstateinfo&user=" + Controller.get().Mosys_GetParkey() + "&stateuser=" + GUID);
				if (response != null) {
					kXMLElement child = new kXMLElement();
					child.parseString(new String(response));
					Message msg = new Message();
					Bundle b = new Bundle();
					StateRequestInfo srInfo;
					ArrayList<StateRequestInfo> srInfoList = new ArrayList<>();
					if (child.countChildren() > 0) {
						boolean selfIsLeader = false;
						for (kXMLElement el : child.getChildren()) {
							srInfo = new StateRequestInfo(GUID);
							srInfo.parseFromXML(el);
							//only add the openInfo, if it is not leader info for the team member
							if (srInfo.getTeamLeaderId() == null || (srInfo.getTeamLeaderId() != null && !srInfo.getTeamLeaderId().equals(ResourceDataHandler.getInstance().getParkey()))) {
								srInfoList.add(srInfo);
							}
							// Being listed as team leader in any entry sets NOCHECKNEEDED, even
							// though those entries are left out of OPENINFOS.
							if (srInfo.getTeamLeaderId() != null) {
								if (srInfo.getTeamLeaderId().equals(ResourceDataHandler.getInstance().getParkey())) {
									selfIsLeader = true;
								}
							}
						}

						if (srInfoList.size() > 0 || selfIsLeader) {
							if (srInfoList.size() > 0) {
								b.putParcelableArrayList("OPENINFOS", srInfoList);
							}
							if (selfIsLeader) {
								b.putBoolean("NOCHECKNEEDED", true);
							}
						}
					}

					// A second, sequential request; its failure or an empty list only leaves
					// DAYINFO out of the bundle.
					ArrayList<DayRecordingInfo> dayReportList = requestStateDayReport();
					if (dayReportList != null) {
						if (dayReportList.size() > 0) {
							b.putParcelableArrayList("DAYINFO", dayReportList);
						}
					}
					b.putString("USER", GUID.toString());
					msg.setData(b);
					msg.what = 34;
					h.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				Logger.warning("ERROR ON REPORT REQUEST!", e);
			}

			Message msg = new Message();
			msg.what = 35;
			h.sendMessage(msg);
		}

		/**
		 * Returns the parsed day entries, an empty list for a reply without children, or null when
		 * the request fails.
		 */
		private ArrayList<DayRecordingInfo> requestStateDayReport() {
			try {

				String callUrlBase = MOMENT_URL + "?action=dayrecordinginfo&user=" + Controller.get().Mosys_GetParkey() + "&stateuser=" + GUID;
				String callUrl = callUrlBase;

				byte[] response = doRequest(callUrl);
				if (response != null) {
					kXMLElement child = new kXMLElement();
					child.parseString(new String(response));
					ArrayList<DayRecordingInfo> dayList = new ArrayList<>();
					DayRecordingInfo dayInfo;
					if (child.countChildren() > 0) {
						for (kXMLElement el : child.getChildren()) {
							dayInfo = new DayRecordingInfo();
							dayInfo.parseFromXML(el);
							dayList.add(dayInfo);
						}
					}
					return dayList;
				}
			} catch (Exception e) {
				Logger.warning("ERROR ON REPORT REQUEST!", e);
			}
			return null;
		}

		/**
		 * Closes the open state held in openStateInfo, which must be set first; a null value
		 * throws inside the try and ends in 37. An end time of 0 means none was given and is not
		 * sent; a result of true in any letter case gives RESOLUTION true, sent with the server
		 * message as COMMENT in 36.
		 */
		private void requestCloseState() {
			try {

				String callUrlBase = MOMENT_URL + "?action=closestate&user=" +
						openStateInfo.getUserId() + "&state=" + openStateInfo.getId();

				String callUrl = callUrlBase;
				String endTime = "";

				if (openStateInfo.getEndTimeUser() != 0) {
					endTime = DateHelpers.getUTCString(openStateInfo.getEndTimeUser(), true);
					callUrl += "&endTimeUser=" + endTime.replace(" ", "%20");
				}

				byte[] response = doRequest(callUrl);
				if (response != null) {
					kXMLElement child = new kXMLElement();
					child.parseString(new String(response));
					Message msg = new Message();
					Bundle b = new Bundle();
					boolean result = child.getProperty("result").toLowerCase().equals("true") ? true : false;
					String comment = child.getProperty("message");
					b.putBoolean("RESOLUTION", result);
					b.putString("COMMENT", comment);
					msg.setData(b);
					msg.what = 36;
					h.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				Logger.warning("ERROR ON REPORT REQUEST!", e);
			}

			Message msg = new Message();
			msg.what = 37;
			h.sendMessage(msg);
		}

		private void requestStateReportInfo() {
			try {

				String callUrlBase = MOMENT_URL + "?action=rep&user=" +
						openStateInfo.getUserId() + "&state=" + openStateInfo.getId();

				String callUrl = callUrlBase;
				String endTime = "";

				if (openStateInfo.getEndTimeUser() != 0) {
					endTime = DateHelpers.getUTCString(openStateInfo.getEndTimeUser(), true);
					callUrl += "&endTimeUser=" + endTime.replace(" ", "%20");
				}

				byte[] response = doRequest(callUrl);
				if (response != null) {
					kXMLElement child = new kXMLElement();
					child.parseString(new String(response));
					Message msg = new Message();
					Bundle b = new Bundle();
					boolean result = child.getProperty("result").toLowerCase().equals("true") ? true : false;
					String comment = child.getProperty("message");
					b.putBoolean("RESOLUTION", result);
					b.putString("COMMENT", comment);
					msg.setData(b);
					msg.what = 36;
					h.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.w(TAG, "ERROR ON REPORT REQUEST!");
			}

			Message msg = new Message();
			msg.what = 37;
			h.sendMessage(msg);
		}

		/**
		 * Links the identifier key in param1 of type identifierType to the object GUID. result
		 * true sends 38 with secondaryObjectGuid, false sends 39 with the server message, and a
		 * failed request sends a bare 39.
		 */
		private void requestNFCIdentifier() {
			try {

				String callUrlBase = MOMENT_URL + "?action=identifier&user=" + Controller.get().Mosys_GetParkey() + "&r_oid=" + GUID + "&key=" + param1 + "&type=" + identifierType;

				byte[] response = doRequest(callUrlBase);
				if (response != null) {
					kXMLElement child = new kXMLElement();
					child.parseString(new String(response));
					Message msg = new Message();
					Bundle b = new Bundle();
					boolean result = child.getProperty("result").toLowerCase().equals("true") ? true : false;
					if (result) {
						msg.what = 38;
						b.putSerializable("secondaryObjectGuid", secondaryObjectGuid);
					} else {
						msg.what = 39;
						String comment = child.getProperty("message");
						b.putString("COMMENT", comment);
					}
					b.putBoolean("RESOLUTION", result);
					msg.setData(b);
					h.sendMessage(msg);

					return;
				}
			} catch (Exception e) {
				Logger.warning("ERROR ON IDENTIFIER REQUEST!", e);
			}

			Message msg = new Message();
			msg.what = 39;
			h.sendMessage(msg);
		}

		/**
		 * Reads the links of resource GUID. 46 is sent for any reply, with VALUE only when
		 * LinkedResources has children; each link pairs rOid with the current user's parkey and
		 * the UTC time converted to local time. 47 means the request failed.
		 */
		private void requestResourceLinksForResource() {
			try {

				String callUrlBase = MOMENT_URL + "?action=resourceInfo&user=" + Controller.get().Mosys_GetParkey() + "&resOid=" + GUID;

				byte[] response = doRequest(callUrlBase);
				if (response != null) {
					kXMLElement child = new kXMLElement();
					child.parseString(new String(response));
					Message msg = new Message();
					Bundle b = new Bundle();
					if (child.countChildren() > 0 && child.get_kXMLNode("LinkedResources").countChildren() > 0) {
						ArrayList<ResourcePositionLink> resourcePositionLinks = new ArrayList<>();

						for (kXMLElement c : child.get_kXMLNode("LinkedResources").getChildren()) {
							resourcePositionLinks.add(new ResourcePositionLink(UUIDHelper.StringToUUID(c.getProperty("rOid")), UUIDHelper.StringToUUID(Controller.get().Mosys_GetParkey()), DateHelpers.getLocalDateTimeFromUTCDate(DateHelpers.parseUTCDateString(c.getProperty("dateTimeUtc")))));
						}

						b.putParcelableArrayList("VALUE", resourcePositionLinks);
						msg.setData(b);
					}
					msg.what = 46;
					h.sendMessage(msg);

					return;
				}
			} catch (Exception e) {
				Logger.warning("ERROR ON REPORT REQUEST!", e);
			}

			Message msg = new Message();
			msg.what = 47;
			h.sendMessage(msg);
		}

		/**
		 * Reads links for a resource group (secondaryObjectGuid) or otherwise for a resource type
		 * (GUID). Each kept resource's link count goes into the RESOLUTION map, including zero
		 * counts, and its links into VALUE; 57 follows any reply, 58 a failure.
		 */
		private void requestResourceLinksForResourceGroup() {
			try {
				String callUrlBase = MOMENT_URL + "?action=resourcegroupinfo&user=" + Controller.get().Mosys_GetParkey();
				if (secondaryObjectGuid != null) {
					callUrlBase += "&resourceGroup=" + secondaryObjectGuid;
				} else {
					callUrlBase += "&resourceType=" + GUID;
				}

				byte[] response = doRequest(callUrlBase);
				if (response != null) {
					kXMLElement child = new kXMLElement();
					child.parseString(new String(response));
					Message msg = new Message();
					Bundle b = new Bundle();
					ArrayList<ResourcePositionLink> resourcePositionLinks = new ArrayList<>();
					HashMap<UUID, Integer> resourcesWithCounts = new HashMap<>();
					if (child.countChildren() > 0) {
						for (kXMLElement c : child.getChildren()) {
							UUID resource = UUID.fromString(c.getProperty("objectId"));
							// Resources not loaded locally are skipped entirely, so they appear in
							// neither VALUE nor RESOLUTION.
							if (ResourceDataHandler.getInstance().getResourceInAllLoadedResources(resource) != null) {
								int linkCount = c.get_kXMLNode("LinkedResources").countChildren();

								resourcesWithCounts.put(resource, linkCount);
								if (linkCount > 0) {
									for (kXMLElement res : c.get_kXMLNode("LinkedResources").getChildren()) {
										resourcePositionLinks.add(new ResourcePositionLink(UUIDHelper.StringToUUID(res.getProperty("rOid")), resource, DateHelpers.getLocalDateTimeFromUTCDate(DateHelpers.parseUTCDateString(res.getProperty("dateTimeUtc")))));
									}
								}
							}
						}
					}

					b.putParcelableArrayList("VALUE", resourcePositionLinks);
					b.putSerializable("RESOLUTION", resourcesWithCounts);
					msg.setData(b);
					msg.what = 57;
					h.sendMessage(msg);

					return;
				}
			} catch (Exception e) {
				Logger.warning("ERROR ON REPORT REQUEST!", e);
			}

			Message msg = new Message();
			msg.what = 58;
			h.sendMessage(msg);
		}

		/**
		 * Reads the current position for GUID or, when GUID is null, for the ids in param1, and
		 * reports only the first returned position: 43 with RESID, DATE and the optional
		 * coordinates, source and ADDRESS; 45 for an empty reply; 44 on failure.
		 */
		private void requestResourcePosition() {
			try {

				String callUrlBase = MOMENT_URL + "?action=currentposition&user=" + Controller.get().Mosys_GetParkey() + "&resIds=";

				if (GUID != null)
					callUrlBase += GUID.toString();
				else
					callUrlBase += param1;

				byte[] response = doRequest(callUrlBase);
				if (response != null) {
					kXMLElement child = new kXMLElement();
					child.parseString(new String(response));
					Message msg = new Message();
					Bundle b = new Bundle();

					if (child.countChildren() > 0) {
						msg.what = 43;
						// only the first position is needed
						kXMLElement child2 = child.getChildren().get(0);
						b.putString("RESID", GUID != null ? GUID.toString() : param1);
						// Coordinates are added only when both nodes exist, so a receiver cannot
						// rely on MAPLONG and MAPLAT being present.
						if (child2.get_kXMLNode("Longitude") != null && child2.get_kXMLNode("Latitude") != null) {
							b.putDouble("MAPLONG", Double.valueOf(child2.get_childContent("Longitude")));
							b.putDouble("MAPLAT", Double.valueOf((child2.get_childContent("Latitude"))));
						}

						long date = DateHelpers.getLocalDateTimeFromUTCDate(DateHelpers.parseUTCDateString(child2.get_childContent("DateTimeUtc")));
						Logger.info("GPS POS TIME: " + DateHelpers.getDateTimeFromTime(date, context));
						b.putLong("DATE", date);

						// INPUTMODE is parsed from SourceType whenever Source is present; a
						// non-numeric SourceType throws NumberFormatException, which the catch
						// turns into 44.
						if (child2.get_childContent("Source") != null) {
							b.putInt("INPUTMODE", Integer.parseInt(child2.get_childContent("SourceType")));
							b.putString("VALUE", child2.get_childContent("Source"));
						}

						if (child2.get_childContent("Address") != null) {
							b.putString("ADDRESS", child2.get_childContent("Address"));
						}

						msg.setData(b);
						h.sendMessage(msg);
					} else {
						msg.what = 45;
						h.sendMessage(msg);
					}
					return;
				}
			} catch (Exception e) {
				Logger.warning("ERROR ON REPORT REQUEST!", e);
			}
			h.sendEmptyMessage(44);
		}

		/**
		 * Changes the password with param2 as the old and param1 as the new value, posted as form
		 * fields through OkHttp so they stay out of the URL; 73 carries the reply state and
		 * optional content, 74 means the request failed.
		 */
		private void requestNewPassword() {
			try {

				Hashtable<String, String> serviceCallTable = new Hashtable<>();
				serviceCallTable.put("action", "changepw");
				serviceCallTable.put("user", Controller.get().Mosys_GetParkey());
				serviceCallTable.put("oldpw", param2);
				serviceCallTable.put("newpw", param1);

				byte[] response = doOKHttpRequest(MOMENT_URL, serviceCallTable);
				if (response != null) {
					kXMLElement child = new kXMLElement();
					child.parseString(new String(response));
					Message msg = new Message();
					Bundle b = new Bundle();
					b.putInt("STATE", child.getProperty("state", 0));
					if (!TextUtils.isEmpty(child.getContents())) {
						b.putString("CONTENT", child.getContents());
					}
					msg.setData(b);
					msg.what = 73;
					h.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				Logger.warning("ERROR ON REPORT REQUEST!", e);
			}

			Message msg = new Message();
			msg.what = 74;
			h.sendMessage(msg);
		}

		/**
		 * Asks whether the user in GUID must resync; 80 is sent only when syncNeeded is true, a
		 * false answer sends nothing, and a failed request sends 81.
		 */
		private void requestSyncCheck() {
			try {
				String serviceCall = MOMENT_URL + "?action=syncstateinfo&user=" + GUID;

				byte[] response = doRequest(serviceCall);
				if (response != null) {
					kXMLElement child = new kXMLElement();
					child.parseString(new String(response));
					boolean resync = child.getProperty("syncNeeded").equals("true");
					if (resync) {
						h.sendEmptyMessage(80);
					}

					return;
				}
			} catch (Exception e) {
				Logger.warning("ERROR ON REPORT REQUEST!", e);
			}

			Message msg = new Message();
			msg.what = 81;
			h.sendMessage(msg);
		}

		/**
		 * Plain GET through OkHttp; every request built only from a URL goes this way.
		 */
		private byte[] doRequest(String urlPage) {
			return doOKHttpRequest(urlPage, null);
		}

		/**
		 * HttpURLConnection variant used for form posts: params switch the method to POST and are
		 * written as the body. The Timeout task runs in parallel, and if it fired before the input
		 * stream was obtained the reply is discarded as a timeout. Returns the body bytes, or null
		 * on any caught failure.
		 */
		private byte[] doRequest(String urlPage, Hashtable<String, String> params) {
			byte[] result = null;    // the data to return
			int bufferSize = 1024;   // size of internal data buffer

			long dur = System.currentTimeMillis();

			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			InputStream data = null;
			// A Timer per call, cancelled on every exit path so that its thread ends.
			Timer timer = new Timer();

			try {
				Logger.info("SENDING REQUEST: " + urlPage);

				if (type == TYPE_SLOTREPORTREQUEST || type == TYPE_FORMREPORTREQUEST || type == TYPE_PROJECTTIMEREPORTREQUEST) {
					timer.schedule(new Timeout(), SERVICE_CONNECTION_REPORT_TIMEOUT);
				} else {
					timer.schedule(new Timeout(), SERVICE_CONNECTION_TIMEOUT);
				}

				HttpURLConnection urlc = (HttpURLConnection) new URL(urlPage).openConnection();
				urlc.setRequestMethod(params != null ? REQUEST_METHOD_POST : REQUEST_METHOD_GET);
				urlc.setConnectTimeout(SERVICE_CONNECTION_TIMEOUT);
				urlc.setReadTimeout(SERVICE_CONNECTION_TIMEOUT);
				urlc.setDoOutput(true);
				urlc.connect();

				// Send POST output
				if (params != null) {
					OutputStream printout = urlc.getOutputStream();
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(printout, "UTF-8"));
					writer.write(getPostParamString(params));
					writer.flush();
					writer.close();
					printout.close();
				}

				// Blocks until the server answers or the connection's own timeouts end the call.
				data = urlc.getInputStream();

				// timeout always has priority
				if (timeOutOccurred) {
					timer.cancel();
					throw new SocketTimeoutException("Connection Timeout occurred through Moment Timer!");
				}

				timer.cancel();     // request not cancelled or standard timeout occurred, so cancel Timeout task

				byte[] buffer = new byte[bufferSize];
				int read;

				while ((read = data.read(buffer)) != -1) {
					outStream.write(buffer, 0, read);
				}

				Logger.info("WEB REQUEST DURATION: " + (System.currentTimeMillis() - dur)
						+ " DATA SIZE: "
						+ ((outStream.size() > 1024) ? (outStream.size() / 1024
						+ " KB") : (outStream.size() + " Byte")));

				result = outStream.toByteArray();
			} catch (IndexOutOfBoundsException e) {
				Log.w(TAG, "Outstream - WRITE failed!", e);
			} catch (MalformedURLException e) {
				Logger.warning("Request canceled because request was malformed!", urlPage, e);
			} catch (SocketTimeoutException e) {
				// Also raised by the connection's own timeouts, so either kind marks the task as
				// timed out.
				timeOutOccurred = true;
				Logger.warning("Request canceled by SocketTimeout -- STOP HERE!", urlPage, e);
			} catch (IOException e) {
				Logger.warning("Error during web request!", urlPage, e);
			} finally {
				try {
					if (data != null)
						data.close();

					outStream.close();
				} catch (IOException e) {
					Log.w(TAG, "Could not close streams!", e);
				}
			}

			timer.cancel();
			return result;
		}

		/**
		 * OkHttp variant: params become a FormBody POST, otherwise a GET is sent. The body is
		 * returned whatever the HTTP status, so error pages also reach the XML parsers; null means
		 * the call failed, timed out, or the Timeout task fired before the response arrived.
		 */
		private byte[] doOKHttpRequest(String urlPage, Hashtable<String, String> params) {
			byte[] result = null;    // the data to return

			OkHttpClient httpClient;
			Response response;

			// the password change call carries passwords, so keep its request out of the log
			String logUrl = type == TYPE_UPDATEPW ? MOMENT_URL : urlPage;

			// Same timer handling as in the HttpURLConnection variant, cancelled in finally.
			Timer timer = new Timer();
			try {
				Logger.info("SENDING REQUEST: " + logUrl);

				timer.schedule(new Timeout(), SERVICE_CONNECTION_TIMEOUT);

				FormBody.Builder formBuilder = null;
				FormBody bodyPosts = null;

				// Send POST parameters with Builder if there are any
				if (params != null) {
					formBuilder = new FormBody.Builder();

					// FormBody URL-encodes each key and value, unlike getPostParamString.
					for (String key : params.keySet()) {
						formBuilder.add(key, params.get(key));
					}

					bodyPosts = formBuilder.build();
				}

				// A new client per call, so each request gets its own connection pool.
				httpClient = MomentWebService.CreateOkHttpClient();

				Request request = bodyPosts != null ? new Request.Builder().url(urlPage).post(bodyPosts).build() : new Request.Builder().url(urlPage).build();

				response = httpClient.newCall(request).execute();

				// timeout always has priority
				if (timeOutOccurred) {
					timer.cancel();
					throw new SocketTimeoutException("Connection Timeout occurred through Moment Timer!");
				}

				timer.cancel();     // request not cancelled or standard timeout occurred, so cancel Timeout task
				result = response.body().bytes();
			} catch (RuntimeException e) {
				Logger.warning("Request failed on creating OkHttp-Client!", logUrl, e);
			} catch (MalformedURLException e) {
				Logger.warning("Request canceled because it was malformed!", logUrl, e);
			} catch (ProtocolException e) {
				Logger.warning("Request failed due to protocol!", logUrl, e);
			} catch (SocketTimeoutException e) {
				timeOutOccurred = true;
				Logger.warning("Request canceled by SocketTimeout -- STOP HERE!", logUrl, e);
			} catch (IOException e) {
				Logger.warning("Error during web request!", logUrl, e);
			} finally {
				timer.cancel();
			}

			return result;
		}

		/**
		 * Joins entries as key=value with & in the Hashtable's enumeration order, without
		 * encoding; e.g. action=x and user=y give either action=x&user=y or user=y&action=x, and
		 * an empty table gives an empty string.
		 */
		private String getPostParamString(Hashtable<String, String> s) {
			if (s.size() == 0) {
				return "";
			}

			StringBuffer buf = new StringBuffer();
			Enumeration<String> e = s.keys();

			while (e.hasMoreElements()) {
				buf.append(buf.length() == 0 ? "" : "&");
				String name = e.nextElement();
				buf.append(name).append("=").append(s.get(name));
			}

			return buf.toString();
		}

		/**
		 * Closes c if present and logs instead of throwing, so cleanup in finally blocks cannot
		 * replace the original error.
		 */
		private void closeQuietly(Closeable c) {
			if (c != null) {
				try {
					c.close();
				} catch (IOException e) {
					Log.w(TAG, "Could not close streams!", e);
				}
			}
		}

		/**
		 * Downloads blob oid into the external files dir as oid.ext and reports progress: 26 with
		 * the size in KB and gapSize, 27 per step, then 25 with a FileProvider content URI as obj
		 * when bytes arrived, or 40 for an empty or failed download.
		 */
		private void doFileRequest(UUID oid, String fileExtension) {
			InputStream in = null;
			FileOutputStream fos = null;
			try {
				long dur = System.currentTimeMillis();
				URL url = new URL(MOMENT_URL + "?action=downloadblob&user="
						+ Controller.get().Mosys_GetParkey() + "&oid=" + oid);
				URLConnection urlc = url.openConnection();
				urlc.setUseCaches(false);
				// getContentLength returns -1 when the size is unknown; expectedFileSize then
				// keeps the caller's value.
				int fileSize = urlc.getContentLength();
				if (fileSize > 0) {
					expectedFileSize = fileSize;
				}
				Log.i("FILE", "File requesting server duration: "
						+ (System.currentTimeMillis() - dur) + " ms - SIZE: "
						+ expectedFileSize + "b - URL: " + url.toString());

				// e.g. 1048576 bytes give 1024 KB and gapSize 1024 / 50 = 20 progress steps.
				long fileSizeInKB = expectedFileSize / 1024;
				long gapSize = fileSizeInKB / DOWNLOAD_NOTIFICATION_GAPSIZE_KB;
				// progressbar start
				h.sendMessage(Message.obtain(h,
						26, (int) fileSizeInKB,
						(int) gapSize));

				in = new BufferedInputStream(urlc.getInputStream());
				String fn;
				int bufferSize = 1024;

				// File Name with extension. Format (UUID.EXT)
				fn = oid + ((TextUtils.isEmpty(fileExtension)) ? "" : "." + fileExtension);

				// save blob files to ExternalFilesDir
				FileHelper.ensureFilesDir(context);
				File file = new File(FileHelper.getExternalFilesDir(context), fn);

				fos = new FileOutputStream(file);
				BufferedOutputStream bout = new BufferedOutputStream(fos);
				byte[] buffer = new byte[bufferSize];

				int count = 0;
				int steps = 0;
				int read = 0;
				while ((read = in.read(buffer)) != -1) {
					bout.write(buffer, 0, read);
					count += read;
					// A step fires when the KB count passes steps * 50: the first read of 1024
					// bytes gives 1 > 0 and sends step 0, the next step fires after 51 KB, and so
					// on.
					if (count / 1024 > steps * DOWNLOAD_NOTIFICATION_GAPSIZE_KB) {
						// progressbar addition
						h.sendMessage(Message.obtain(h,
								27, steps,
								(int) gapSize));
						steps++;
					}
				}
				bout.close();
				fos.close();
				in.close();
				Log.i("FILE", "FILE SAVED ON DEVICE! Total load duration: "
						+ (System.currentTimeMillis() - dur) + " ms");

				// The URI authority is the package name plus .provider, which must match the
				// FileProvider the app declares, or getUriForFile throws and the catch sends 40.
				if (count > 0)
					h.obtainMessage(25, FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file)).sendToTarget();
				else
					h.sendEmptyMessage(40);

				return;
			} catch (Exception e) {
				Logger.error("Could not fetch file " + oid + " from server!", e);
			} finally {
				closeQuietly(in);
				closeQuietly(fos);
			}

			h.sendEmptyMessage(40);
		}

		/**
		 * Downloads urlPath into filePath/reportFileName under the external files dir, resuming a
		 * partial file with a Range header and appending to it. Messages match doFileRequest, but
		 * 25 carries the URI string under VALUE in a bundle instead of as obj.
		 */
		private void doFileRequestURL(String urlPath) {

			InputStream in = null;
			FileOutputStream fos = null;
			try {
				URL url = new URL(urlPath);
				URLConnection urlc = url.openConnection();
				urlc.setUseCaches(false);

				File file = new File(FileHelper.getExternalFilesDir(context), filePath);
				if (!file.exists()) {
					// mkdir creates only one level, so the parent of filePath must already exist.
					file.mkdir();
				}

				File filePath2 = new File(FileHelper.getExternalFilesDir(context), filePath + File.separator + reportFileName);

				int fileSize = 0;
				int steps = 0;
				int count = 0;

				if (filePath2.exists()) {
					// The header must be set before getContentLength, which connects; the length
					// then counts only the remaining bytes.
					urlc.setRequestProperty("Range", "bytes=" + filePath2.length() + "-");
				}
				fileSize = urlc.getContentLength();
				int gapSize = fileSize / 1024 / DOWNLOAD_NOTIFICATION_GAPSIZE_KB;

				// Here message 26 carries fileSize in bytes. e.g. 204800 bytes on disk and 1048576
				// remaining give steps 200 / 50 = 4 and gapSize 1024 / 50 + 4 = 24, so progress
				// resumes at step 4 of 24.
				if (filePath2.exists()) {
					count = (int) filePath2.length();
					steps = count / 1024 / DOWNLOAD_NOTIFICATION_GAPSIZE_KB;
					gapSize += steps;
					// progressbar start
					h.sendMessage(Message.obtain(h, 26, fileSize, gapSize));
					h.sendMessage(Message.obtain(h, 27, steps, gapSize));
				} else {
					// progressbar start
					h.sendMessage(Message.obtain(h, 26, fileSize, gapSize));
				}

				in = new BufferedInputStream(urlc.getInputStream());
				// Appends only when bytes were already on disk; an existing empty file is
				// overwritten.
				fos = new FileOutputStream(filePath2, count != 0);
				BufferedOutputStream bout = new BufferedOutputStream(fos);
				byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE_KB * 1024];
				int read = 0;

				while ((read = in.read(buffer)) != -1) {
					bout.write(buffer, 0, read);
					count += read;
					if (count / 1024 > steps * DOWNLOAD_NOTIFICATION_GAPSIZE_KB) {
						// progressbar addition
						h.sendMessage(Message.obtain(h, 27, steps, gapSize));
						steps++;
					}

					if (requestCanceled) {
						requestCanceled = false;
						return;
					}
				}

				bout.close();
				fos.close();
				in.close();
				Log.i("FILE", "FILE SAVED ON DEVICE!");

				Message msg = new Message();
				msg.what = 25;
				Bundle b = new Bundle();
				b.putString("VALUE", FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", filePath2).toString());
				msg.setData(b);
				h.sendMessage(msg);

				return;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				closeQuietly(in);
				closeQuietly(fos);
			}

			h.sendEmptyMessage(40);
		}

		/**
		 * Fires on the Timer thread once the timeout passes. It only flags the task and posts 1000
		 * with the type as arg1; the HTTP call keeps running, and most request methods still send
		 * their own failure message once the call returns null.
		 */
		class Timeout extends TimerTask {
			public void run() {
				Logger.warning("Timed out while connecting MomentWebService.");

				try {
					sendCancelMessage();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}


			void sendCancelMessage() {
				timeOutOccurred = true;

				if (h != null) {
					h.obtainMessage(1000,
							type, -1).sendToTarget();
				}
			}
		}
	}
}
