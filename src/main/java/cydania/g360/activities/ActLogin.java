/*
 * Drives the login screen: it makes sure a configuration exists, asks for permissions in a chain,
 * binds the application service and then lets the user log in by typed credentials or by NFC card.
 * If no configuration exists, ActConfigPicker is started with request code 2592 and nothing else
 * is set up until it returns. Once the service delivers message code 24 to messageHandler, the
 * views are filled from Controller and a web-service request is started. A login runs in
 * LoginThread off the UI thread, and its outcome arrives later through further handler messages
 * and the broadcast callbacks actionLogin, actionMobisService and actionSync, most of which guard
 * handleLoginResponse with loginDone so that one attempt is answered once. isLogin and loginDone
 * survive recreation through the saved state, and viewMode together with isNfcMode decides which
 * panels initViewMode shows.
 */
package cydania.g360.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cydania.g360.R;
import cydania.g360.analytics.LoginAnalyticsEvent;
import cydania.g360.config.MomentConfig;
import cydania.g360.data.login.LoginUserInfo;
import cydania.g360.cydania.helper.Projection;
import cydania.g360.gui.TimesGuiHandler;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.dialog.ConfigPickerDialog;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.gui.dialog.LoginInfoDialog;
import cydania.g360.logic.datahandler.CustomStringHandler;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.nfc.TextRecord;
import cydania.g360.protocol.Constants;
import cydania.g360.util.ConfigDownloader;
import cydania.g360.util.ConfigHelper;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.FileHelper;
import cydania.g360.util.HideKeyboardListener;
import cydania.g360.util.KeyboardHelper;
import cydania.g360.util.Logger;
import cydania.g360.util.PermissionHelper;
import cydania.g360.util.PreferenceHelper;
import cydania.g360.util.VersionHelper;

import dravaria.android.aMobis.activities.ActivityChangePassword;
import dravaria.android.aMobis.broadcast.BroadcastException;
import dravaria.android.aMobis.db.DBException;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.dualClient.FileDependencyException;
import dravaria.android.aMobis.dualClient.ForcedUpdateException;
import dravaria.android.aMobis.dualClient.PasswordExpiredException;
import dravaria.android.aMobis.util.PathHelper;
import dravaria.android.aMobis.util.XmlHelper;

import java.io.InputStreamReader;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.acra.ErrorReporter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ActLogin extends ActMoment implements LoginInfoDialog.IOnLoginPicked, ConfigPickerDialog.IOnConfigPicked,
    ConfigDownloader.ConfigDownloaderListener
{

    /**
     * Preference key meaning a full initial sync is still pending. actionLogin mode 11 sets it
     * when no local login has succeeded, and checkMosysDataBaseMismatch sets it when there is no
     * last login. It is cleared only when actionSync gets mode 101, action 3 from MosysController.
     * While it is true, actionLogin mode 18 returns without completing the login, and
     * checkMosysDataBaseMismatch shows the re-init status line.
     */
    public static final String FLAG_INIT_SYNC = "INIT_SYNC";
    private static final String TAG = ActLogin.class.getSimpleName();
    /**
     * Preference keys under which login() stores the typed password and user name before each
     * attempt. initUserNameSection reads the password back to fill the hidden password field when
     * GENERAL_PASSWORD_HIDE is set.
     */
    private static final String TAG_LOGIN = "MOMENTLOGIN";
    private static final String TAG_USER = "MOMENTUSER";
    /**
     * Preference flags recording that an explanation dialog was shown once. Once a flag is stored,
     * shouldShowPermissionDialog returns true only if the system asks for a rationale.
     */
    public static final String FLAG_LOCATION_PERMISSION_SHOWED = "LOCATION_PERMISSION_SHOWED";
    public static final String FLAG_CAMERA_MEDIA_PERMISSION_SHOWED = "CAMERA_MEDIA_PERMISSION_SHOWED";
    /**
     * Values of the GENERAL_LOGIN_MODE preference read in initActivityData. In initViewMode, any
     * value other than 1 or 2 falls back to the manual-entry layout.
     */
    public static final int VIEWMODE_DEFAULT = 0;
    public static final int VIEWMODE_MANUAL_AND_NFC = 1;
    public static final int VIEWMODE_NFC = 2;
    /**
     * Posted 100 ms after start when the service is not bound yet. It hands messageHandler to the
     * application, so messages from the service arrive there.
     */
    private final ServiceBinderRunnable serviceBinder = new ServiceBinderRunnable();
    /**
     * Receives messages from the bound service and from every doMomentWebServiceRequest call here,
     * since each call passes getHandler(). The codes form a chain of requests: code 19 sends
     * request 1 while a login is running, code 1 sends request 3, and code 83 sends request 2 when
     * the controller has no user data yet.
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The full screen set-up happens only on code 24, not in onCreate, so everything that
            // reads Controller waits for this message. Because this is a separate if, the else-if
            // chain below does not match code 24.
            if (msg.what == 24) {
                registerAppReceiver(false);
                checkMosysDataBaseMismatch();
                initActivityData();
                initMenu();
                initDrawerLayout();

                if (!GeneralDialogs.checkNetworkState(ActLogin.this)) {
                    GeneralDialogs.NoConnectionDialog.newInstance().show(getSupportFragmentManager(), "fragment_noconn");
                }
                // Request 18 is started after every set-up, and the no-connection dialog is shown
                // first if the device is offline.
                doMomentWebServiceRequest(getHandler(), 18, null, false);
                logTimeZone();
            }

            if (msg.what == 20) {
                Log.i("CONFIG", "CONFIG UPDATE - RELOAD REQUIRED!");
                // A configuration change rebuilds MomentConfig without recreating the activity.
                MomentConfig mc = new MomentConfig(ActLogin.this);
                mc.initConfig();
            } else if (msg.what == 19) {
                // Cached models are dropped unless an earlier local login succeeded, so a fresh
                // sync does not mix with stale models.
                if (localLoginOk != true) {
                    MomentApp.clearModels(ActLogin.this);
                }

                if (isLogin) {
                    doMomentWebServiceRequest(getHandler(), 1, null, false);
                }
            } else if (msg.what == 1) {
                doMomentWebServiceRequest(getHandler(), 3, null, false);
            } else if (msg.what == 21) {
                // Code 21 shows that loading succeeded and completes the login as a success,
                // unless another callback already answered this attempt.
                tvInfo.setVisibility(View.VISIBLE);
                tvInfo.setText(getCustomString(R.string.Login_LoadDataOk) + "!");
                if (loginDone != true) {
                    handleLoginResponse(true);
                }
            } else if (msg.what == 82) {
                // The string cache is cleared before initActivityData runs again, so the refilled
                // views pick up the changed custom texts.
                CustomStringHandler.getInstance().clearCache();
                initActivityData();
            } else if (msg.what == 83) {
                if (!Controller.get().login_hasUserData()) {
                    doMomentWebServiceRequest(getHandler(), 2, null, false);
                }
            }
        }
    };
    /**
     * Set true only in actionLogin mode 18, once the Mosys database has data and no initial sync
     * is pending; nothing here resets it. While it is true, models are not cleared, the init-sync
     * flag is not set on mode 11, and request 2 is skipped after a Mosys sync.
     */
    private boolean localLoginOk;
    private PickUserListener pickUserListener;
    private Bundle state;
    /**
     * isLogin is true from login() until a failed response. While it is true, initViewMode shows
     * only the wait panel and NFC reads are ignored. loginDone is cleared at the start of each
     * attempt and set by handleLoginResponse.
     */
    private boolean isLogin;
    private boolean isNfcMode;
    private InputMethodManager inputManager;
    private Button btnLogin;
    private Button btnNfcSwitch;
    private EditText etUser;
    private EditText etPassword;
    private ImageButton btnPickUser;
    private Button btnPickUserLarge;
    private ImageButton btnCredentialReset;
    private TextView configPicker;
    private String configUrl;
    private TextView tvInfo;
    private TextView tvPolicy;
    private TextView tvSignUp;
    private TextView tvWebApp;
    /**
     * Taken from the GENERAL_LOGIN_MODE preference on every initActivityData call. It is compared
     * against the VIEWMODE constants.
     */
    private int viewMode;
    private LoginUserInfo activeLoginInfo;
    private boolean canPick;
    private boolean loginDone;

    /**
     * Logs offsets in minutes (milliseconds divided by 60000). For example, a zone at UTC+1 during
     * summer time logs a raw offset of 60 and offsets of 120. The two offset lines differ only
     * when the controller clock and the device clock fall on different sides of a daylight-saving
     * change.
     */
    private void logTimeZone()
    {
        Log.d(TAG, "Timezone RawOffset: " + TimeZone.getDefault().getRawOffset() / 60000);
        Log.d(TAG,
            "Timezone Offset Mobis Time: " + TimeZone.getDefault().getOffset(Controller.get().clock_getCurrentTimeMillis())
                / 60000);
        Log.d(TAG,
            "Timezone Offset Local Time: " + TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        state = savedInstanceState;
        // The saved state is passed on so that a recreated activity restores its login flags
        // instead of re-running the first-start set-up.
        initActivity(savedInstanceState);
    }

    private void initActivity(Bundle savedInstanceState)
    {
        FileHelper.ensureFilesDir(this);
        // Set-up continues only when a configuration file exists or the configuration is fixed.
        // Otherwise the picker branch below runs, and no permissions are requested and no service
        // is bound.
        if (FileHelper.isConfigExist(this) || FileHelper.isConfigNonChangeable(this)) {

            // Location is the first step of the permission chain. onRequestPermissionsResult then
            // moves on to camera and media, and after that to the remaining permissions.
            if (shouldShowPermissionDialog(FLAG_LOCATION_PERMISSION_SHOWED,
                Manifest.permission.ACCESS_COARSE_LOCATION)) {
                PreferenceHelper.saveBoolean(this, FLAG_LOCATION_PERMISSION_SHOWED, true);
                showLocationUsageDialog(false, this::requestLocationPermissions);
            } else {
                requestLocationPermissions();
            }
            // On a fresh start the configuration is loaded and the launcher check may unbind the
            // service. Because that happens before the isServiceBound check below, a start from
            // the launcher always schedules a new binding.
            if (savedInstanceState == null) {
                MomentConfig mc = new MomentConfig(ActLogin.this);
                mc.initConfig();
                checkFirstKickoff();
            } else {
                // After recreation, a login in progress keeps its wait panel, and a finished one
                // is not answered twice.
                isLogin = savedInstanceState.getBoolean("is_login");
                loginDone = savedInstanceState.getBoolean("login_done");
            }

            // bind the service if it is not bound yet
            MomentApp _app = (MomentApp) getApplication();
            if (!_app.isServiceBound()) {
                // The binding is posted on messageHandler with a 100 ms delay instead of running
                // inside onCreate.
                messageHandler.postDelayed(serviceBinder, 100);
            }

            // run a pending update now that the GUI is visible
            if (_app.isUpdateCalled()) {
                // The flag is cleared after performUpdate, so the pending update runs only once.
                _app.performUpdate(this);
                _app.setUpdateCalled(false);
            }
            Intent intent = this.getIntent();
            if (intent != null) {
                // The caller sets this extra to report another active login; the dialog is shown
                // on top of the normal set-up.
                boolean multiLogins = intent.getBooleanExtra("multi_logins", false);
                if (multiLogins) {
                    ShowMultipleLoginsDialog();
                }
            }
        } else {
            Intent config = new Intent(this, ActConfigPicker.class);
            // Request code 2592 is the one onActivityResult checks for the picker's answer.
            startActivityForResult(config, 2592);
        }
    }

    /**
     * Final step of the permission chain. On Android 12 (S) and above, the Bluetooth connect and
     * scan permissions are added, since they exist only from that level.
     */
    private void requestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PermissionHelper.checkAndRequestPermissions(this, Manifest.permission.READ_CALENDAR,
                    Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                    Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_ADMIN
                    , Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        } else {
            PermissionHelper.checkAndRequestPermissions(this, Manifest.permission.READ_CALENDAR,
                    Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                    Manifest.permission.READ_PHONE_STATE);
        }
    }

    private void requestLocationPermissions() {
        PermissionHelper.checkAndRequestPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void requestCameraMediaPermissions() {
        String readPermission = Manifest.permission.READ_EXTERNAL_STORAGE;
        // From Android 13 (TIRAMISU), image access is requested with READ_MEDIA_IMAGES instead of
        // READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            readPermission = Manifest.permission.READ_MEDIA_IMAGES;
        }
        PermissionHelper.checkAndRequestPermissions(this, readPermission,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Moves the permission chain on by the names in the request, not by grantResults, so the next
     * step runs whether the user granted or denied. The first name that matches either check
     * decides, and the loop then stops. For example, the camera request [READ_MEDIA_IMAGES,
     * CAMERA, RECORD_AUDIO] skips its first entry, matches on CAMERA, creates the grid file and
     * asks for the remaining permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        for (String permission : permissions) {
            if(permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) || permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Whether to explain camera and media use first depends on its own shown-flag and
                // on the rationale for WRITE_EXTERNAL_STORAGE.
                if (shouldShowPermissionDialog(FLAG_CAMERA_MEDIA_PERMISSION_SHOWED,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    PreferenceHelper.saveBoolean(this, FLAG_CAMERA_MEDIA_PERMISSION_SHOWED, true);
                    showCameraUsageDialog(false, this::requestCameraMediaPermissions);
                } else {
                    requestCameraMediaPermissions();
                }
                break;
            }

            if (permission.equals(Manifest.permission.CAMERA) ||
                permission.equals(Manifest.permission.RECORD_AUDIO) ||
                permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                permission.equals(Manifest.permission.BLUETOOTH_SCAN) ||
                    permission.equals(Manifest.permission.BLUETOOTH_CONNECT)) {
                Projection.initGridFile(this);
                requestPermissions();
                break;
            }
        }
    }

    /**
     * Below API 23 permissions are granted at install, so this is always false there. Otherwise it
     * is true when the flag was never stored or when the system wants a rationale. On a first run
     * on API 30 the flag is false, so the dialog is shown and the caller stores the flag. Later
     * runs show it only if a rationale is requested.
     */
    private boolean shouldShowPermissionDialog(String flag, String permission){
        return Build.VERSION.SDK_INT >= 23 &&
            (!PreferenceHelper.getBoolean(this, flag, false) ||
            shouldShowRequestPermissionRationale(permission));
    }

    /**
     * The dialog cannot be cancelled and has one button, so the user must confirm it explicitly.
     */
    private void ShowMultipleLoginsDialog()
    {
        GeneralDialogs.InfoDialog dialog = GeneralDialogs.InfoDialog
            .newInstance(getCustomString(R.string.another_active_login_title),
                getCustomString(R.string.another_active_login));
        dialog.setSubInfoText(getCustomString(R.string.another_active_login_sub));
        dialog.setInfoIcon(-1);
        dialog.setSubInfoIcon(-1);
        dialog.useSingleButton();
        dialog.setCancelable(false);
        showDialogFragment(dialog, "frag_multiple_logins", true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful answer from the picker is handled. If a changeable configuration now
        // exists, recreate() runs initActivity again with it; otherwise the picker is opened
        // again, so the user cannot skip it.
        if (resultCode == RESULT_OK && requestCode == 2592) {
            // config-picker selected a url
            if (FileHelper.isConfigExist(this) && !FileHelper.isConfigNonChangeable(this)) {
                recreate();
            } else {
                startActivityForResult(new Intent(this, ActConfigPicker.class), 2592);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        String sDeviceTimeZone;
        // The value is assigned inside the condition. The dialog appears only when a default time
        // zone is configured and DateHelpers reports a mismatch with it; an empty preference skips
        // the check.
        if (!TextUtils
            .isEmpty(sDeviceTimeZone = PreferenceHelper.getString(this, "GENERAL_DEFAULT_TIMEZONE", "")) &&
            !DateHelpers.checkTimeZoneDiff(sDeviceTimeZone)) {
            GeneralDialogs.WrongTimeZoneDialog.newInstance().show(getSupportFragmentManager(), "dialog");
        }
    }

    @Override
    protected void onClose()
    {
        // Closing from the menu is handled the same way as the back key.
        onBackPressed();
    }

    @Override
    public void onBackPressed()
    {
        // Back does not return to an earlier screen; MomentApp.exit() ends the whole application
        // from the login screen.
        super.onPause();
        ((MomentApp) getApplication()).exit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // These keys are read back in initActivity when savedInstanceState is not null.
        outState.putBoolean("is_login", isLogin);
        outState.putBoolean("login_done", loginDone);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The framework menu is replaced by the custom options menu anchored to the action-bar
        // options view.
        showMenu(findViewById(R.id.LLABOptions));
        return true;
    }

    @Override
    public Handler getHandler()
    {
        return messageHandler;
    }

    @Override
    protected void initGui(int savedstate)
    {
        // The login layout is inflated first only to get layoutLogin. That view is then placed
        // inside LLMainBody of the shared container layout, which becomes the real content view.
        setContentView(R.layout.login);
        LinearLayout bodyLayout = findViewById(R.id.layoutLogin);
        bodyLayout.setOnClickListener(new HideKeyboardListener(this));
        setContentView(R.layout.layoutcontainer);
        LinearLayout mainBody = findViewById(R.id.LLMainBody);
        mainBody.addView(bodyLayout);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            // In landscape, screens no taller than 720 px hide the logo to save room. A 1280 x 720
            // display hides it, while a 1920 x 1080 one leaves the layout's default visibility.
            if (height <= 720) {
                findViewById(R.id.IVLogo).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.IVLogo).setVisibility(View.VISIBLE);
        }

        initGuiElements();
    }

    /**
     * Caches the views that later methods use. initGui runs this before any initActivityData call,
     * which dereferences these fields.
     */
    private void initGuiElements()
    {
        tvInfo = findViewById(R.id.tvWait);
        etPassword = findViewById(R.id.etPassword);
        etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // The action is masked first, so both the DONE and GO keys start a login.
                // Returning false leaves the event unconsumed, so the keyboard's default handling
                // still runs.
                if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE
                    || (actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_GO) {
                    tryLogin();
                }
                return false;
            }
        });
        btnCredentialReset = findViewById(R.id.LoginButtonDelete);
        btnPickUserLarge = findViewById(R.id.BtnPickLoginUserBig);
        btnNfcSwitch = findViewById(R.id.BtnLoginNfcSwitch);
        configPicker = findViewById(R.id.configPicker);
        btnPickUser = findViewById(R.id.IBPickLoginUser);
        btnLogin = findViewById(R.id.loginButton);
        tvPolicy = findViewById(R.id.tvPrivacyPolicy);
        tvSignUp = findViewById(R.id.tvSignUp);
        tvWebApp = findViewById(R.id.tvWebApp);
        etUser = findViewById(R.id.etUser);

        tvInfo.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onNavigationDrawerInit()
    {
        ImageView iv = (ImageView) findViewById(R.id.ABImageHome);
        iv.setImageResource(R.drawable.ic_menu_white_36dp);
        super.setNavigationClickView(findViewById(R.id.ABImageHome));
    }

    private void loadPage(String url)
    {
        // The URL is kept so the error toast can name it. The download runs asynchronously and
        // reports back through configDownloaded or configDownloadingError.
        configUrl = url;
        ConfigDownloader task = new ConfigDownloader(this);
        task.setListener(this);
        task.execute(url);
    }

    @Override
    public void configDownloaded()
    {
        // When a controller from the old configuration exists, its service and application data
        // are cleared before recreate() rebuilds the screen, so old data does not carry over to
        // the new configuration.
        if (Controller.isInitialized()) {
            MomentApp _app = (MomentApp) getApplication();
            _app.clearMomentService();
            _app.deleteApplicationData(ActLogin.this);
        }
        recreate();
    }

    @Override
    public void configDownloadingError(String message)
    {
        // Failure only shows a toast; the current configuration stays in place.
        Toast.makeText(this, getString(R.string.config_download_error, configUrl), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void initMenu()
    {
        // header left
        TextView tv = findViewById(R.id.ABInfoText);
        tv.setText(getCustomString(R.string.CLIENT_LOGIN));
        // header right
        if (Controller.isInitialized()) {
            tv = findViewById(R.id.ABInfoSubText);
            tv.setText(DateHelpers.getDateFromTime(Controller.get().clock_getCurrentTimeMillis(), 2, this));
        }

        // Icons
        ImageView iv = findViewById(R.id.ABImageHome);
        iv.setImageResource(R.drawable.logo_silhoutte);
        View view = findViewById(R.id.LLABOptions);
        view.setOnClickListener(new HideKeyboardListener(this) {
            @Override
            public void onClick(View view) {
                // super.onClick hides the keyboard before the menu opens.
                super.onClick(view);
                showMenu(view);
            }
        });
        // The login screen has no action buttons, so both action slots are hidden.
        view = findViewById(R.id.LLABAction1);
        view.setVisibility(View.GONE);
        view = findViewById(R.id.LLABAction2);
        view.setVisibility(View.GONE);
    }

    /**
     * Runs on message codes 24 and 82, and rebuilds the listeners and texts each time. The
     * user-name section needs the last login from Controller, which is null when the controller is
     * not initialized. The picker buttons are hidden here, and initViewMode at the end decides
     * which panels are visible.
     */
    @Override
    protected void initActivityData()
    {
        final TextView versionText = (TextView) findViewById(R.id.TVAppVersion);
        versionText.setText(getCustomString(R.string.VERSION) + ": " + VersionHelper.getVersion(this));

        pickUserListener = new PickUserListener(this);
        inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        viewMode = PreferenceHelper.getInt(this, "GENERAL_LOGIN_MODE", VIEWMODE_DEFAULT);

        initListeners();
        setCustomStrings();

        boolean connected = Controller.isInitialized();
        // Without a controller there is no last login, so the user field stays empty and the reset
        // button is hidden.
        String lastLogin = connected ? Controller.get().userDat_GetLastLogin() : null;
        initUserNameSection(lastLogin);

        btnPickUserLarge.setVisibility(View.GONE);
        btnCredentialReset.setVisibility(View.GONE);
        btnPickUser.setVisibility(View.GONE);

        // A failure to create TimesGuiHandler is logged and does not stop the screen set-up.
        try {
            timeGuiHandler = new TimesGuiHandler(this, true);
            if (Controller.isInitialized()) {
                Controller.get().clock_setGuiHandler(timeGuiHandler);
                checkStatusIcons();
            }
        } catch (Exception e) {
            Logger.warning("Could not initialize TimesGuiHandler", e);
        }

        // The login button gets a click action only when Controller exists. Without it, the button
        // only takes focus and tryLogin is never reached from it.
        if (Controller.isInitialized()) {
            btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    tryLogin();
                }
            });
        } else {
            btnLogin.requestFocus();
        }

        initClickListeners();
        initViewMode();
    }

    private void initClickListeners()
    {
        // Shows the controller's base domain, or a prompt when there is no controller or the
        // domain is empty.
        String currentUrl = "";
        if (Controller.isInitialized()) {
            currentUrl = ((MomentApp) getApplication()).getWebService().getBaseDomain();
        }
        configPicker.setText(currentUrl.isEmpty() ? "Please choose a domain" : currentUrl);

        // A fixed configuration leaves the domain label without a click action. currentUrl is
        // copied into main because it is reassigned above and the listener can capture only an
        // effectively final local.
        if (!FileHelper.isConfigNonChangeable(this)) {
            String main = currentUrl;
            configPicker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    ConfigPickerDialog dialog = ConfigPickerDialog
                        .newInstance(main.isEmpty() ? ConfigHelper.DEFAULT_DOMAIN :
                            ConfigHelper.getDomainFromURL(main));
                    showDialogFragment(dialog, "frag_pickConfig");
                }
            });
        }

        tvPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                openPolicy();
            }
        });

        tvSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                openSignUp();
            }
        });

        tvWebApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                openWebApp();
            }
        });
    }

    private void openSignUp()
    {
        // Opens a fixed sign-up address whose query parameters tag the visit as coming from the
        // app.
        openWebPage("https://www.signup-portal.example/?utm_source=android_app&utm_medium=in_app&utm_campaign=sign_up");
    }

    private void openWebApp()
    {
        // Nothing happens without a controller, because the web-app address is built from the
        // controller's base domain.
        if (Controller.isInitialized()) {
            openWebPage(((MomentApp) getApplication()).getWebService().getBaseDomain() +
                "/?utm_source=android_app&utm_medium=in_app&utm_campaign=web_app");
        }
    }

    /**
     * checkSetup runs only for a start from the home-screen launcher, that is, the MAIN action
     * with the LAUNCHER category. A missing action or a missing category set counts as false.
     */
    private void checkFirstKickoff()
    {
        Intent launchIntent = getIntent();
        if (launchIntent == null) {
            return;
        }

        boolean actionMain = launchIntent.getAction() != null && (launchIntent.getAction()
            .equals(Intent.ACTION_MAIN));
        boolean categoryLauncher = launchIntent.getCategories() != null && (launchIntent.getCategories()
            .contains(Intent.CATEGORY_LAUNCHER));

        Log.d(TAG, "Main action: " + actionMain);
        Log.d(TAG, "Launcher category: " + categoryLauncher);

        if (actionMain && categoryLauncher) {
            checkSetup();
        }
    }

    /**
     * Logs the service, time-handler and controller state, then unbinds a bound service.
     * initActivity then finds the service unbound and schedules a new binding.
     */
    private void checkSetup()
    {
        MomentApp momentApp = (MomentApp) getApplication();

        boolean serviceBound = momentApp.isServiceBound();

        Log.d(TAG, "Service Bound: " + serviceBound);
        Log.d(TAG, "TimesIntentAction initialized: " + (timeGuiHandler != null));
        Log.d(TAG, "Controller initialized: " + Controller.isInitialized());

        if (serviceBound) {
            momentApp.unbindService();
        }
    }

    /**
     * Every label comes from getCustomString, so the configuration can override the defaults; the
     * cache is refreshed on message code 82.
     */
    private void setCustomStrings()
    {
        Button btn = (Button) findViewById(R.id.loginButton);
        btn.setText(getCustomString(R.string.Menu_Login));
        Button nfcBtn = (Button) findViewById(R.id.BtnLoginNfcSwitch);
        nfcBtn.setText(getCustomString(R.string.TRACK_CAP_MAN));
        EditText editText = (EditText) findViewById(R.id.etUser);
        editText.setHint(getCustomString(R.string.T_LoginUserName));

        TextView msg = findViewById(R.id.tvPrivacyPolicy);
        msg.setText(getCustomString(R.string.PRIVACY_POLICY));
        msg = findViewById(R.id.tvSignUp);
        msg.setText(getCustomString(R.string.SIGN_UP));
        msg = findViewById(R.id.tvWebApp);
        msg.setText(getCustomString(R.string.WEB_PORTAL));
    }

    private void initUserNameSection(String lastLogin)
    {
        // The last user is filled in before the watcher is added, so this initial text does not
        // clear the password. Any later edit of the user name empties and re-enables the password
        // field.
        if (!TextUtils.isEmpty(lastLogin)) {
            // filled login-field (last login user)
            etUser.setText(lastLogin);
            etUser.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    resetPasswordField();
                }
            });

            btnCredentialReset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    resetCredentialView();
                }
            });

            boolean hidePw = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("GENERAL_PASSWORD_HIDE", false);
            // With GENERAL_PASSWORD_HIDE set, the password row is hidden and the field is filled
            // from the password stored under TAG_LOGIN, so tryLogin's non-empty check passes
            // without typing.
            if (hidePw == true) {
                // hide password-field for current user
                LinearLayout llPw = findViewById(R.id.llPassword);
                llPw.setVisibility(View.GONE);
                etPassword.setEnabled(false);
                etPassword.setText(PreferenceManager.getDefaultSharedPreferences(this).getString(TAG_LOGIN, ""));
                // request focus and hide keyboard...
                btnLogin.requestFocus();
                KeyboardHelper.hideKeyBoard(this);
            } else {
                resetPasswordField();
            }
        } else {
            // With no previous user there is nothing to reset, so the reset button stays hidden.
            btnCredentialReset.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the user text field with the large picker button. Its label is the matched entry's
     * name, or its login when the name is "no value", or the raw loginId when no entry matched. An
     * empty loginId keeps the earlier activeLoginInfo.
     */
    private void initLoginPickerMode(String loginId)
    {
        if (!TextUtils.isEmpty(loginId)) {
            activeLoginInfo = findLoginInfoForLogin(loginId);
        }

        tvInfo.setVisibility(View.GONE);
        etUser.setVisibility(View.GONE);
        // replace user-textfield with user-picker-button (large)
        btnPickUserLarge.setVisibility(View.VISIBLE);
        btnPickUserLarge
            .setText(activeLoginInfo != null ? (activeLoginInfo.getName().equals("no value") ? activeLoginInfo
                .getLogin() : activeLoginInfo.getName()) : loginId);
        btnPickUserLarge.setOnClickListener(pickUserListener);
        // button to reset to manual input
        btnCredentialReset.setVisibility(View.VISIBLE);
        btnCredentialReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                resetCredentialView();
            }
        });
    }

    /**
     * Returns to manual entry: both fields are cleared, the picker buttons are hidden, and the
     * small picker button reappears only when canPick is true. The focus goes to the user field.
     */
    private void resetCredentialView()
    {
        resetPasswordField();
        btnCredentialReset.setVisibility(View.GONE);
        btnPickUserLarge.setVisibility(View.GONE);
        tvInfo.setVisibility(View.VISIBLE);

        if (canPick) {
            btnPickUser.setVisibility(View.VISIBLE);
            btnPickUserLarge.setText("");
            btnPickUser.setOnClickListener(pickUserListener);
        } else {
            btnPickUser.setVisibility(View.GONE);
        }

        etUser.setVisibility(View.VISIBLE);
        etUser.setEnabled(true);
        etUser.setText("");
        etUser.requestFocus();
    }

    /**
     * Also makes the password row visible again after a hidden-password set-up.
     */
    private void resetPasswordField()
    {
        LinearLayout llPw = findViewById(R.id.llPassword);
        llPw.setVisibility(View.VISIBLE);
        etPassword.setVisibility(View.VISIBLE);
        etPassword.setEnabled(true);
        etPassword.setText("");
    }

    /**
     * Does nothing when Controller is not initialized. A credential login needs both fields
     * non-empty; otherwise only a hint toast is shown. The null argument selects the credential
     * path in login().
     */
    private void tryLogin()
    {
        if (Controller.isInitialized()) {
            if (!TextUtils.isEmpty(etUser.getText()) && !TextUtils.isEmpty(etPassword.getText())) {
                login(null);
            } else {
                Toast.makeText(ActLogin.this, getCustomString(R.string.Login_EnterUserData), Toast.LENGTH_SHORT)
                    .show();
            }
        }
    }

    /**
     * Returns the first entry whose login equals the given value exactly, or null when none does.
     */
    private LoginUserInfo findLoginInfoForLogin(String login)
    {
        LoginUserInfo result = null;

        ResourceDataHandler dh = ResourceDataHandler.getInstance();
        for (LoginUserInfo loginInfo : dh.getLoginInfos()) {
            if (loginInfo.getLogin().equals(login)) {
                return loginInfo;
            }
        }

        return result;
    }

    /**
     * When a visible input field gains focus, the soft keyboard is opened implicitly; hidden
     * fields never open it.
     */
    private void initListeners()
    {
        etUser.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (v.getVisibility() == View.VISIBLE && hasFocus) {
                    inputManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
        etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (v.getVisibility() == View.VISIBLE && hasFocus) {
                    inputManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    private void initViewMode()
    {
        // pan the window instead of resizing it when the keyboard opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        findViewById(R.id.LLLoginContainerMain).setVisibility(View.VISIBLE);
        // During a login only the wait panel and text are shown, whatever the view mode, so no
        // second attempt can be entered.
        if (isLogin) {
            btnLogin.setVisibility(View.GONE);
            btnNfcSwitch.setVisibility(View.GONE);

            findViewById(R.id.LLLoginFields).setVisibility(View.GONE);
            findViewById(R.id.LLLoginNFC).setVisibility(View.GONE);
            findViewById(R.id.loginNFCText).setVisibility(View.GONE);
            findViewById(R.id.llWait).setVisibility(View.VISIBLE);
            tvInfo.setText(getCustomString(R.string.T_Wait));
            tvInfo.setVisibility(View.VISIBLE);
        } else {
            // In mode 1 the switch flips isNfcMode and rebuilds this view. isNfcMode starts false,
            // so the screen first opens on the card panel with its hint text and a button offering
            // manual entry. After one click it shows the input fields with the card panel (hint
            // text hidden), the keyboard, and a button labelled for NFC.
            if (viewMode == VIEWMODE_MANUAL_AND_NFC) {
                if (isNfcMode) {
                    btnLogin.setVisibility(View.VISIBLE);
                    findViewById(R.id.LLLoginFields).setVisibility(View.VISIBLE);
                    findViewById(R.id.llWait).setVisibility(View.VISIBLE);
                    findViewById(R.id.LLLoginNFC).setVisibility(View.VISIBLE);
                    findViewById(R.id.loginNFCText).setVisibility(View.GONE);
                    btnNfcSwitch.setVisibility(View.VISIBLE);
                    btnNfcSwitch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nfc_white_36dp, 0, 0, 0);
                    btnNfcSwitch.setText(getCustomString(R.string.NFCSMARTCARD));
                    tvInfo.setVisibility(View.VISIBLE);
                    KeyboardHelper.showKeyBoard(this, getCurrentFocus());
                } else {
                    btnLogin.setVisibility(View.GONE);
                    findViewById(R.id.LLLoginFields).setVisibility(View.GONE);
                    findViewById(R.id.llWait).setVisibility(View.GONE);
                    findViewById(R.id.LLLoginNFC).setVisibility(View.VISIBLE);
                    findViewById(R.id.loginNFCText).setVisibility(View.VISIBLE);
                    btnNfcSwitch.setVisibility(View.VISIBLE);
                    btnNfcSwitch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pencil_white_36dp, 0, 0, 0);
                    btnNfcSwitch.setText(getCustomString(R.string.TRACK_CAP_MAN));
                    tvInfo.setVisibility(View.GONE);
                    KeyboardHelper.hideKeyBoard(this);
                }
                btnNfcSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        isNfcMode = !isNfcMode;
                        initViewMode();
                    }
                });
            } else if (viewMode == VIEWMODE_NFC) {
                //Only NFC Mode...
                findViewById(R.id.LLLoginNFC).setVisibility(View.VISIBLE);
                findViewById(R.id.loginNFCText).setVisibility(View.VISIBLE);
                findViewById(R.id.loginButton).setVisibility(View.GONE);
                findViewById(R.id.LLLoginFields).setVisibility(View.GONE);
                findViewById(R.id.llWait).setVisibility(View.GONE);
                btnNfcSwitch.setVisibility(View.GONE);
                tvInfo.setVisibility(View.GONE);
                KeyboardHelper.hideKeyBoard(this);
            } else {
                // Every other mode value gets the manual-entry layout without the card panel.
                findViewById(R.id.LLLoginNFC).setVisibility(View.GONE);
                findViewById(R.id.loginButton).setVisibility(View.VISIBLE);
                findViewById(R.id.LLLoginFields).setVisibility(View.VISIBLE);
                findViewById(R.id.llWait).setVisibility(View.VISIBLE);
                btnNfcSwitch.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null cid means a credential login with the trimmed user name. A card id passes a null user
     * name, so LoginThread takes the card path; for example, login("04A1") calls
     * Controller.Login("04A1"). isLogin is set before initViewMode so the wait panel replaces the
     * inputs. The start time feeds the duration sent to analytics.
     */
    public void login(String cid)
    {
        ((MomentApp) getApplication()).start = System.currentTimeMillis();
        isLogin = true;
        loginDone = false;
        initViewMode();
        showLoginWaitDialog();

        // The typed values are stored before the attempt, so a hidden-password start can reuse
        // them later.
        PreferenceHelper.saveString(this, TAG_LOGIN, etPassword.getText().toString());
        PreferenceHelper.saveString(this, TAG_USER, etUser.getText().toString());
        new LoginThread(cid == null ? etUser.getText().toString().trim() : null, etPassword.getText().toString(), cid)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The wait dialog cannot be cancelled but offers an exit option. It is kept in waitDialog so
     * hideWaitDialog can close it; a failure to show it is only logged.
     */
    private void showLoginWaitDialog()
    {
        try {
            waitDialog = ViewHelpers.WaitDialog.newInstance(getCustomString(R.string.Login_LoadData));
            waitDialog.setCancelable(false);
            waitDialog.setHasExitOption();
            waitDialog.show(getSupportFragmentManager(), "fragment_wait");
        } catch (Exception e) {
            Logger.warning("Error while loading application data.", e);
        }
    }

    /**
     * loginDone is set first, so the guarded callers skip any later answer for this attempt. On
     * failure the inputs return and a failure text is shown.
     */
    private void handleLoginResponse(boolean isOK)
    {
        loginDone = true;
        hideWaitDialog();
        if (isOK) {
            etUser.setFocusable(false);
            etPassword.setFocusable(false);
            tvInfo.setVisibility(View.VISIBLE);
            tvInfo.setText(getCustomString(R.string.Login_Successful));
            try {
                // clean_logout defaults to true, so a first login counts as clean. It is set to
                // false for the running session, so the next login logs an error unless something
                // sets it back to true in between.
                if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("clean_logout", true)) {
                    Logger.error("Login nach unerwartetem Beenden");
                } else {
                    Logger.info("Last logout OK!");
                }
                PreferenceHelper.saveBoolean(this, "clean_logout", false);
            } catch (Exception e) {
                Logger.warning("CANNOT READ PREFERENCE-MANAGER!", e.getMessage());
            }
            // The duration is in seconds. For example, a start at 10,000 ms and an end at 12,500
            // ms give 2.5.
            eventLogger.logLoginEvent(new LoginAnalyticsEvent(Constants.LOGIN_EVENT,
                (System.currentTimeMillis() - ((MomentApp) getApplication()).start) / 1000.0d));

            showOverview();
        } else {
            isLogin = false;
            initViewMode();
            tvInfo.setVisibility(View.VISIBLE);
            tvInfo.setText(getCustomString(R.string.T_LoginFailed));
            Logger.info("Error on Client-Login!", etUser.getText().toString());
        }
    }

    /**
     * The login screen finishes after starting ActOverview, so back from the overview does not
     * return here.
     */
    public void showOverview()
    {
        // Start new activity
        Intent i = new Intent(this, ActOverview.class);
        startActivity(i);
        // Close current activity
        finish();
    }

    @Override
    public void actionLogin(int mode, Bundle data) throws BroadcastException
    {
        // A null bundle ignores the event for every mode, including those that do not read it.
        if (data == null) {
            return;
        }
        switch (mode) {
            case 11:
                // The last login is attached to the crash reports as custom data.
                if (Controller.get().userDat_GetLastLogin() != null) {
                    ErrorReporter.getInstance().putCustomData("user", Controller.get().userDat_GetLastLogin());
                }
                // Without an earlier local login, a full initial sync is marked as pending.
                if (!localLoginOk) {
                    setFlagInitSync(true);
                }
                break;
            case 13:
                Toast.makeText(this, getCustomString(R.string.Login_Error) + "!", Toast.LENGTH_SHORT).show();
                if (loginDone != true) {
                    handleLoginResponse(false);
                }
                break;
            case 15:
                Toast.makeText(this, getCustomString(R.string.Login_WrongUserdata) + "!", Toast.LENGTH_SHORT).show();
                if (loginDone != true) {
                    handleLoginResponse(false);
                }
                break;
            case 54:
                Logger.info("FORCE UPDATE RECEIVED");
                break;
            case 18:
                if (Controller.get().userDat_GetLastLogin() != null) {
                    ErrorReporter.getInstance().putCustomData("user", Controller.get().userDat_GetLastLogin());
                }

                // wait for all Data to be synchronized
                try {
                    // Mode 18 completes the login only when the Mosys database already has data
                    // and no initial sync is pending. Otherwise it returns and the login finishes
                    // through a later message. A database error returns the same way.
                    if (!Controller.get().getMosysDB().HasData() || PreferenceHelper
                        .getBoolean(this, FLAG_INIT_SYNC, false)) {
                        return;
                    }
                } catch (DBException e) {
                    e.printStackTrace();
                    return;
                }
                localLoginOk = true;
                if (loginDone != true) {
                    handleLoginResponse(true);
                }
                break;
        }
    }

    @Override
    public void actionMobisService(int mode, Bundle data) throws BroadcastException
    {
        // Mode 9 only shows a timeout toast, while mode 59 also fails a running attempt. Modes 36
        // and 38 keep their dialog in noConnDialog so that mode 37 can dismiss it.
        switch (mode) {
            case 9:
                Toast.makeText(this,
                    getCustomString(R.string.CLIENT_HTTP_TIMEOUT) + " " + getCustomString(R.string.CLIENT_HTTP_ERRORINFO),
                    Toast.LENGTH_SHORT).show();
                break;
            case 59:
                Toast.makeText(this, getCustomString(R.string.CLIENT_HTTP_PERROR) + " " + getCustomString(R.string.CLIENT_HTTP_PERRORINFO),
                    Toast.LENGTH_SHORT).show();
                if (loginDone != true) {
                    handleLoginResponse(false);
                }
                break;
            case 36:
                noConnDialog = GeneralDialogs.NoConnectionDialog.newInstance();
                noConnDialog.show(getSupportFragmentManager(), "fragment_noconn");
                break;
            case 38:
                noConnDialog = GeneralDialogs.AirplaneDialog.newInstance();
                noConnDialog.show(getSupportFragmentManager(), "fragment_airplane");
                break;
            case 37:
                if (!isLogin) {
                    // The time-switch view may not exist in this layout, so it is enabled only
                    // when present and no login is running.
                    if (findViewById(R.id.editTimeSwitchButton) != null) {
                        findViewById(R.id.editTimeSwitchButton).setEnabled(true);
                    }
                }
                if (noConnDialog != null) {
                    // Errors while dismissing are ignored, and the reference is cleared either
                    // way.
                    try {
                        noConnDialog.dismiss();
                    } catch (Exception e) {
                    }
                    noConnDialog = null;
                }
                break;
        }
    }

    @Override
    public void actionSync(int mode, int action, Bundle data) throws BroadcastException
    {
        String senderName = "";

        if (data != null) {
            senderName = data.getString("SenderName");
        }

        // Events without a sender name are ignored. So are events from the contacts publisher,
        // whose name comes from GENERAL_CONTACT_PUBNAME with MobisContacts as default.
        if (TextUtils.isEmpty(senderName)) {
            return;
        }
        if (senderName.equals(PreferenceHelper
            .getString(this, "GENERAL_CONTACT_PUBNAME", "MobisContacts"))) {
            //Local or global contacts don't have to be taken into account here
            return;
        }

        switch (mode) {
            case 101:
                if (action == 19) {
                    tvInfo.setVisibility(View.VISIBLE);
                    tvInfo.setText(getCustomString(R.string.Login_LoadData));
                } else if (action == 3 && senderName.equals("MosysController")) {
                    setFlagInitSync(false);
                    checkLoginInfo();
                    if (!localLoginOk) {
                        doMomentWebServiceRequest(getHandler(), 2, null, false);
                    }
                } else if (action == 4 && senderName.equals("MosysController")) {
                    // A failed Mosys sync fails the login even if it was already answered, since
                    // this branch is not guarded by loginDone.
                    handleLoginResponse(false);
                    hideWaitDialog();
                    tvInfo.setVisibility(View.VISIBLE);
                    tvInfo.setText(getCustomString(R.string.MOSYSPUBERROR));
                }
                break;
            case 103:
                // Mode 103 reports model progress as status text. Action 4 fails the login, just
                // like a failed Mosys sync.
                if (action == 3) {
                    tvInfo.setVisibility(View.VISIBLE);
                    tvInfo.setText(getCustomString(R.string.Login_ProcessModels));
                    if (!localLoginOk) {
                        Logger.info("SYNC OK - PROCESS MODELS...");
                    }
                } else if (action == 19) {
                    tvInfo.setVisibility(View.VISIBLE);
                    tvInfo.setText(getCustomString(R.string.Login_LoadModel));
                } else if (action == 6 && localLoginOk) {
                    Logger.info("SYNC NEW DATA - PROCESS MODELS...");
                } else if (action == 4) {
                    hideWaitDialog();
                    handleLoginResponse(false);
                    tvInfo.setVisibility(View.VISIBLE);
                    tvInfo.setText(getCustomString(R.string.CLIENT_SYNC_ERROR));
                }
                break;
        }

    }

    @Override
    public String getActivityName()
    {
        return getCustomString(R.string.T_Login);
    }

    @Override
    public void handleNFCData(String cardID, TextRecord mergedRecords)
    {
        // A card read starts a card login only when no attempt is running; the merged records are
        // not used.
        if (!isLogin) {
            login(cardID);
        }
    }

    /**
     * Has three outcomes. With no last login, the init-sync flag is set and the status line is
     * left alone. With the flag already set, the re-init status is shown. Otherwise, for each
     * SyncObject of type MOSYS (any letter case) in MobisConfig.xml from the assets, the expanded
     * database file name is cut at "{user}", and the status is shown when no controller database
     * name starts with that prefix.
     */
    private void checkMosysDataBaseMismatch()
    {
        try {
            if (TextUtils.isEmpty(Controller.get().userDat_GetLastLogin())) {
                // Check on login
                setFlagInitSync(true);
                return;
            }

            if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(FLAG_INIT_SYNC, false)) {
                // More complicated checks, when no complete synchronization is needed
                DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = null;
                InputStreamReader reader = null;
                try {
                    reader = new InputStreamReader(getAssets().open("MobisConfig.xml"));
                    doc = db.parse(new InputSource(reader));
                    doc.getDocumentElement().normalize();
                } finally {
                    if (reader != null) {
                        try {
                            // The reader is closed even if parsing fails; a close error is only
                            // logged.
                            reader.close();
                        } catch (Exception e) {
                            Log.e(TAG, "Error closing config file input stream.", e);
                        }
                    }
                }

                Element nsRoot = XmlHelper.GetNode(doc, "SyncObjects");
                if (nsRoot != null) {
                    NodeList nl = nsRoot.getElementsByTagName("SyncObject");
                    if (nl != null && nl.getLength() > 0) {
                        for (int i = 0; i < nl.getLength(); i++) {
                            Element e = (Element) nl.item(i);
                            String syncType = XmlHelper.GetValue(e, "SyncObjectType");
                            if (syncType != null && syncType.toUpperCase().equals("MOSYS")) {
                                PathHelper ph = new PathHelper();
                                String dbFileInput = ph.ExpandSpecialFolderMacros(
                                    XmlHelper.GetValue(e, "DatabaseFilename"));
                                Log.i("MOBIS CHECK", " DATABASE FILE IN MOBIS CONFIG: " + dbFileInput);
                                // The index is used only when "{user}" is present, so -1 never
                                // reaches substring. For example, "mosys_{user}.db" becomes
                                // "mosys_", which matches an existing "mosys_42.db".
                                int finalIndex = dbFileInput.indexOf("{user}");
                                if (dbFileInput.contains("{user}")) {
                                    dbFileInput = dbFileInput.substring(0, finalIndex);
                                }

                                boolean existing = false;
                                String[] dbListMobis = Controller.get().databaseList();
                                for (String s : dbListMobis) {
                                    Log.i("MOBIS CHECK", "DATABASE LIST: " + s);
                                    if (s.startsWith(dbFileInput)) {
                                        existing = true;
                                        break;
                                    }
                                }
                                if (!existing) {
                                    // With several MOSYS entries, the last one checked decides the
                                    // status visibility.
                                    findViewById(R.id.llStatus).setVisibility(View.VISIBLE);
                                    ((TextView) findViewById(R.id.loginStatusText))
                                            .setText(getCustomString(R.string.MOSYS_PUB_REINIT));
                                } else {
                                    findViewById(R.id.llStatus).setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }
            } else {
                findViewById(R.id.llStatus).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.loginStatusText)).setText(getCustomString(R.string.MOSYS_PUB_REINIT));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Logs the dirty-table count and database name for diagnosis only; nothing on screen
            // changes.
            if (Controller.get().getMosysDB() != null) {
                Log.i("MOBIS CHECK", " DIRTY TABLES: " + Controller.get().Mosys_getSyncObject()
                        .getDirtyTables().size());
                Log.i("MOBIS CHECK", " DATABASE NAME: " + Controller.get().getMosysDB().getDbHandler()
                        .getDatabaseName());
            }
        } catch (DBException e) {
            e.printStackTrace();
        }
    }

    private void setFlagInitSync(boolean flag)
    {
        PreferenceHelper.saveBoolean(ActLogin.this, FLAG_INIT_SYNC, flag);
    }

    @Override
    public void onConfigPicked(String url)
    {
        // Picking a domain starts a configuration download; the screen changes only once it
        // succeeds.
        loadPage(url);
    }

    @Override
    public void onLoginInfoPicked(LoginUserInfo loginInfo)
    {
        // A null pick changes nothing. The chosen login is written into the hidden, disabled user
        // field so tryLogin's non-empty check passes, while the large button shows the entry's
        // name and the focus moves to the password.
        if (loginInfo != null) {
            activeLoginInfo = loginInfo;
            btnPickUserLarge.setText(activeLoginInfo.getName());
            btnPickUserLarge.setVisibility(View.VISIBLE);
            etUser.setText(loginInfo.getLogin());
            etUser.setEnabled(false);
            etUser.setVisibility(View.GONE);
            btnPickUser.setVisibility(View.GONE);
            btnCredentialReset.setVisibility(View.VISIBLE);
            etPassword.requestFocus();
        }
    }

    /**
     * Left empty, so the home action has no effect on the login screen.
     */
    @Override
    public void back2Home()
    {
    }

    /**
     * These menu hooks offer close, update and system actions on the login screen.
     */
    @Override
    protected boolean menuShowClose()
    {
        return true;
    }

    @Override
    protected boolean menuShowUpdate()
    {
        return true;
    }

    @Override
    protected boolean menuSystemActionsVisible()
    {
        return true;
    }

    /**
     * Runs on messageHandler after the 100 ms delay, and binds the service with that same handler
     * as the message target.
     */
    private class ServiceBinderRunnable implements Runnable
    {
        @Override
        public void run()
        {
            ((MomentApp) getApplication()).bindService(messageHandler);
        }
    }

    /**
     * super.onClick hides the keyboard before the dialog lists every known login entry, whose pick
     * arrives in onLoginInfoPicked.
     */
    private class PickUserListener extends HideKeyboardListener
    {
        PickUserListener(Activity activity)
        {
            super(activity);
        }

        @Override
        public void onClick(View v)
        {
            super.onClick(v);
            LoginInfoDialog dialog = LoginInfoDialog
                .newInstance(ResourceDataHandler.getInstance().getLoginInfos());
            showDialogFragment(dialog, "frag_pickLogin");
        }
    }

    /**
     * Runs Controller.Login on the thread-pool executor and returns nothing; success or failure
     * reaches the screen through the handler and broadcast callbacks. A user name takes precedence
     * over a card id, and if both are null no login is attempted.
     */
    private class LoginThread extends AsyncTask<Void, Void, Void>
    {
        private final String username;
        private final String password;
        private final String cardID;

        LoginThread(String username, String password, String cardID)
        {
            this.username = username;
            this.password = password;
            this.cardID = cardID;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            try {
                if (username != null) {
                    Controller.get().Login(username, password);
                } else if (cardID != null) {
                    Controller.get().Login(cardID);
                }
            } catch (FileDependencyException e) {
                Logger.warning("File dependency incomplete!", e.getMessage());
                e.printStackTrace();
            } catch (PasswordExpiredException e) {
                Logger.warning("Login failed --> Password expired!", e.getMessage());
                // the user chooses a new password before logging in again
                startActivity(new Intent(ActLogin.this, ActivityChangePassword.class).putExtra(ActivityChangePassword.LOGIN_NAME, username));
            } catch (ForcedUpdateException e1) {
                Logger.warning("Force Update Exception at login attempt!", e1.getMessage());
            }
            return null;
        }
    }
}
