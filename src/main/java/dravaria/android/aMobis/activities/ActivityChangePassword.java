/*
 * Screen for changing a login's password. A click runs local form checks and a policy check, shows
 * a progress dialog, and calls Controller.ChangePassword on a worker thread. Result codes come
 * back through actionPWChange, via a receiver registered for the PWCHANGE action with this
 * activity as its IntentAction callback. _pwInfo is written by the worker thread started in each
 * onStart and read by CheckPasswordPolicy on the UI thread. onStart also starts and binds the
 * Controller service when needed, and Cancel, a successful change and onDestroy release that
 * binding.
 */
package dravaria.android.aMobis.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import dravaria.android.R;
import dravaria.android.aMobis.broadcast.AppReceiver;
import dravaria.android.aMobis.broadcast.BroadcastException;
import dravaria.android.aMobis.broadcast.IntentAction;
import dravaria.android.aMobis.data.PasswordInfo;
import dravaria.android.aMobis.data.PasswordInfo.PasswordType;
import dravaria.android.aMobis.dualClient.ApplicationLog.LogLevelInternal;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.StringHelpers;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class ActivityChangePassword extends Activity implements IntentAction {

    private static final String TAG = "mobis_ActivityChangePassword";

    /**
     * Intent extra key for the login name; when the extra is present and non-empty, onCreate
     * prefills the login box with it.
     */
    public static final String LOGIN_NAME = "MobisChangePasswordLoginName";

    private Button _buttonChangePassword;
    private Button _buttonCancel;
    private EditText _textBoxLogin;
    private EditText _textBoxOldPassword;
    private EditText _textBoxNewPassword;
    private EditText _textBoxRetypePassword;

    /**
     * Taken from the launching intent and used only to prefill the login box; the change itself
     * always uses the box's current text.
     */
    private String _login;
    /**
     * Set only from bindService's return value in EnsureMobisService; it guards each unbindService
     * call and is reset right after, so CloseActivity followed by onDestroy unbinds only once.
     */
    private boolean _serviceIsBound = false;

    /**
     * Non-null while a progress dialog is showing; ShowProgressDialog creates one only when this
     * is null, and CloseProgressDialogDelegate resets it.
     */
    ProgressDialog _dialog;
    /**
     * Null until GetPasswordInfoDelegate finishes; while null, CheckPasswordPolicy applies only
     * the fixed minimum length of 4.
     */
    PasswordInfo _pwInfo;

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mobis_changepassword);

        _textBoxLogin = (EditText)this.findViewById(R.id.mobis_textBoxCPLogin);
        _textBoxOldPassword = (EditText)this.findViewById(R.id.mobis_textBoxCPOldPwd);
        _textBoxNewPassword = (EditText)this.findViewById(R.id.mobis_textBoxCPNewPwd);
        _textBoxRetypePassword = (EditText)this.findViewById(R.id.mobis_textBoxCPRetypePwd);

        _buttonChangePassword = (Button)this.findViewById(R.id.mobis_buttonCPChange);
        _buttonCancel = (Button)this.findViewById(R.id.mobis_buttonCPCancel);

        // getStringExtra yields null when the extra is absent, and the IsNullOrEmpty check then
        // leaves the box as the layout defines it.
        _login = getIntent().getStringExtra(ActivityChangePassword.LOGIN_NAME);
        if(!StringHelpers.IsNullOrEmpty(_login)) {
            _textBoxLogin.setText(_login);
        }

        _buttonChangePassword.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    try {
                    String string_login = _textBoxLogin.getText().toString();
                    String string_oldPassword = _textBoxOldPassword.getText().toString();
                    String string_newPassword = _textBoxNewPassword.getText().toString();
                    String string_retypePassword = _textBoxRetypePassword.getText().toString();

                    // Checks run in order and only the first failure is toasted; e.g. new "abc1"
                    // with retype "abc2" shows the mismatch message, and the policy check never
                    // runs.
                    if(StringHelpers.IsNullOrEmpty(string_login)) {
                        MakeToast(getString(R.string.mobis_changepassword_infonologin));
                    }
                    else if(StringHelpers.IsNullOrEmpty(string_oldPassword)) {
                        MakeToast(getString(R.string.mobis_changepassword_infonooldpwd));
                    }
                    else if(StringHelpers.IsNullOrEmpty(string_newPassword)) {
                        MakeToast(getString(R.string.mobis_changepassword_infonewpwd));
                    }
                    else if(StringHelpers.IsNullOrEmpty(string_retypePassword) || !string_newPassword.equals(string_retypePassword)) {
                        MakeToast(getString(R.string.mobis_changepassword_infonpwdmismatch));
                    }
                    else if(string_newPassword.equals(string_oldPassword)) {
                        MakeToast(getString(R.string.mobis_changepassword_infooldnewmatch));
                    }
                    else if(CheckPasswordPolicy(string_newPassword)) {
                        ChangePasswordDelegate delegate = new ChangePasswordDelegate(string_login, string_oldPassword, string_newPassword);
                        Thread delegateThread = new Thread(delegate);
                        // The dialog is shown on the UI thread before the worker starts; the
                        // worker's close is posted back with runOnUiThread, so it cannot run until
                        // this handler has returned.
                        ShowProgressDialog();
                        delegateThread.start();
                    }
                    } catch (Exception ex) {
						// Any exception during validation or thread start is only logged; the user
						// sees no toast.
						Controller.logMessageInternal(LogLevelInternal.Error, TAG, ex.toString(), StringHelpers.StacktraceToString(ex));
					}
                }
            });

        _buttonCancel.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    ActivityChangePassword.this.CloseActivity();
                }
            });

        // Registered here and unregistered in onDestroy, so password-change results are handled
        // for the activity's whole lifetime, even while it is stopped.
        registerAppReceiver();
    }

    public void onDestroy() {
        super.onDestroy();
        
        unregisterAppReceiver();

        if(_serviceIsBound) {
            unbindService(sc);
            _serviceIsBound = false;
        }
    }
    
    /**
     * Returns true when newPassword passes; otherwise it appends every failed rule to one message
     * and toasts it once. E.g. a numeric policy with minimum 6 and "12a" collects both the numeric
     * and the length text. If an exception occurs, it is logged and the flag as it stood at that
     * point is returned.
     */
    public boolean CheckPasswordPolicy(String newPassword) {

        boolean NewPasswordValidated = true;

        try {
            StringBuilder message = new StringBuilder();
            message.append(getString(R.string.mobis_changepassword_infoDialogPwdPolicyError));

            // Without policy info, or with the policy disabled, only length counts: "abc" fails
            // with minimum 4, while "abcd" passes.
            if(_pwInfo == null || !_pwInfo.isPolicyEnabled()) {
                if(newPassword == null || newPassword.length() < 4) {
                    message.append(" " + getString(R.string.mobis_changepassword_infoDialogPwdPolicyMinLength) +": ");
                    message.append(4);
                    NewPasswordValidated = false;
                }
            }
            else {
                int minPwdLength = _pwInfo.getMinPasswordLength();
                boolean pwdIsNumeric = _pwInfo.getType() == PasswordType.Numeric;

                if(pwdIsNumeric) {
                    // Anchored pattern, so every character must be a digit; numeric passwords skip
                    // the digit, capital, small-letter and special-character rules below.
                    Pattern pattern = Pattern.compile("^[0-9]+$");
                    if(!pattern.matcher(newPassword).matches()) {
                        message.append(" " + getString(R.string.mobis_changepassword_infoDialogPwdPolicyIsNumeric));
                        NewPasswordValidated = false;
                    }
                }

                if(newPassword == null || newPassword.length() < minPwdLength) {
                    message.append(" " + getString(R.string.mobis_changepassword_infoDialogPwdPolicyMinLength) +": ");
                    message.append(minPwdLength);
                    NewPasswordValidated = false;
                }

                if(!pwdIsNumeric && _pwInfo.isPasswordNumberRequired()) {
                    // find() needs just one match anywhere, so "Secret1" satisfies the digit rule.
                    Pattern pattern = Pattern.compile("[0-9]");
                    if(!pattern.matcher(newPassword).find()) {
                        message.append(" " + getString(R.string.mobis_changepassword_infoDialogPwdPolicyNumberRequired));
                        NewPasswordValidated = false;
                    }
                }

                if(!pwdIsNumeric && _pwInfo.isPasswordCapitalRequired()) {
                    // ASCII ranges only, so an accented capital such as "É" does not count as a
                    // capital letter.
                    Pattern pattern = Pattern.compile("[A-Z]");
                    if(!pattern.matcher(newPassword).find()) {
                        message.append(" " + getString(R.string.mobis_changepassword_infoDialogPwdPolicyCapitalRequired));
                        NewPasswordValidated = false;
                    }
                }

                if(!pwdIsNumeric && _pwInfo.isPasswordSmallCharRequired()) {
                    Pattern pattern = Pattern.compile("[a-z]");
                    if(!pattern.matcher(newPassword).find()) {
                        message.append(" " + getString(R.string.mobis_changepassword_infoDialogPwdPolicySmallCharRequired));
                        NewPasswordValidated = false;
                    }
                }

                if(!pwdIsNumeric && _pwInfo.isPasswordSpecialCharRequired()) {
                    // \W matches any character outside [a-zA-Z0-9_], so an underscore does not
                    // count: "Pass_1" fails this rule, while "Pass!1" passes.
                    Pattern pattern = Pattern.compile("\\W");
                    if(!pattern.matcher(newPassword).find()) {
                        message.append(" " + getString(R.string.mobis_changepassword_infoDialogPwdPolicySpecialCharRequired));
                        NewPasswordValidated = false;
                    }
                }
            }

            if(!NewPasswordValidated) {
                MakeToast(message.toString());
            }       
        } catch (Exception e) {
            Controller.logMessageInternal(LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
        }
        return NewPasswordValidated;
    }

    /**
     * The null check keeps a second click from stacking another dialog while one is still open.
     */
    private void ShowProgressDialog() {
        if (_dialog == null) {
            _dialog = ProgressDialog.show(ActivityChangePassword.this,
                    getString(R.string.mobis_changepassword_infoDialogWaitTitle),
                    getString(R.string.mobis_changepassword_infoDialogWaitMessage), false);
        }
    }

    /**
     * Posted to the UI thread by ChangePasswordDelegate; the finally clears _dialog even if
     * dismiss throws, so the next change attempt creates a fresh dialog.
     */
    private class CloseProgressDialogDelegate implements Runnable{
        public CloseProgressDialogDelegate() {
        }

        public void run() {
            try {
                if(_dialog != null)
                    _dialog.dismiss();
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            } finally {
                _dialog = null;
            }
        }
    }

    /**
     * Runs on a worker thread with the values captured at click time. Only an exception is
     * reported here, as the error toast; a normal outcome arrives through actionPWChange. The
     * finally closes the dialog on both paths.
     */
    public class ChangePasswordDelegate implements Runnable {
        String _login;
        String _oldPassword;
        String _newPassword;

        public ChangePasswordDelegate(String login, String oldPassword, String newPassword) {
            _login = login;
            _oldPassword = oldPassword;
            _newPassword = newPassword;
        }

        public void run() {
            try {
                Controller.get().ChangePassword(_login, _oldPassword, _newPassword);
            } catch (Exception ex) {
                Controller.logMessageInternal(LogLevelInternal.Error, TAG, ex.toString(), StringHelpers.StacktraceToString(ex));
                runOnUiThread(new Runnable() {
                    public void run() {
                        MakeToast(getString(R.string.mobis_changepassword_infoResultError));
                    }
                });
            } finally {
                runOnUiThread(new CloseProgressDialogDelegate());
            }
        }
    }

    /**
     * Created once, on first registration, and reused by every later register and unregister call.
     */
    private AppReceiver _intentManagerReceiver = null;
    private IntentFilter _filter = null;

    private void registerAppReceiver() {
        if(_intentManagerReceiver == null)
            _intentManagerReceiver = new AppReceiver(this);
        if(_filter == null) {
            _filter = new IntentFilter();
            _filter.addAction("dravaria.intent.action.PWCHANGE");
        }
        // From API level 33 the export flag can be given; RECEIVER_NOT_EXPORTED limits the
        // receiver to broadcasts from this app, while older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(_intentManagerReceiver, _filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(_intentManagerReceiver, _filter);
    }

    private void unregisterAppReceiver() {
        // unregisterReceiver throws when the receiver is not registered; the exception is logged
        // so that onDestroy still goes on to unbind the service.
        try {
            if(_intentManagerReceiver != null)
                unregisterReceiver(_intentManagerReceiver);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Makes sure the Controller service is started before the password info thread calls into
        // it; the boolean result is not used here.
        this.EnsureMobisService();

        //check for Password Info
        GetPasswordInfoDelegate getPasswordInfoDelegate = new GetPasswordInfoDelegate();
        Thread getPasswordInfoThread = new Thread(getPasswordInfoDelegate);
        // The fetch runs on every onStart, without a dialog, so the policy can still be missing if
        // the user clicks before it finishes.
        getPasswordInfoThread.start();
    }

    public class GetPasswordInfoDelegate implements Runnable {
        public GetPasswordInfoDelegate() { }

        public void run() {
            try {
                // The local info is loaded first, then replaced by the server's; if the server
                // call throws, the local value remains for CheckPasswordPolicy.
                if(_pwInfo == null) {
                    _pwInfo = Controller.get().GetPasswordInfo();
                }
                _pwInfo = Controller.get().GetPasswordInfoFromServer();
            }
            catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        }
    }

    /**
     * Unbinds and stops the service only when this activity bound it itself, then finishes; the
     * cleared flag stops onDestroy from unbinding a second time.
     */
    private void CloseActivity() {
        if(this._serviceIsBound) {
            unbindService(sc);

            //Stop Service --> Deactivate
            Controller.get().stopSelf();

            this._serviceIsBound = false;
        }

        finish();
    }

    private void MakeToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
    
    /**
     *  ServiceConnection for Activity -> Mobis Service
     */
     private ServiceConnection sc = new ServiceConnection() {
         public void onServiceConnected(ComponentName className,
                 IBinder binder) {
             
         }

         public void onServiceDisconnected(ComponentName className) {
                             
         }
     };

     /**
      * Returns true only when Controller is among the running services and reports itself
      * initialized. Otherwise it starts the service, binds it unless already bound, and returns
      * false.
      */
     public boolean EnsureMobisService() {
        //Check if Service is already running
         ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
         List<RunningServiceInfo> elements = manager.getRunningServices(Integer.MAX_VALUE);
         RunningServiceInfo result = null;
         for (Iterator<RunningServiceInfo> iterator = elements.iterator(); iterator.hasNext();) {
             RunningServiceInfo element = iterator.next();
             // Matched by fully qualified class name, so only the Controller service itself
             // counts.
             if(Controller.class.getName().equals(element.service.getClassName())){
                 result = element;
                 break;
             }
         }
         //running and initialized -> the Mobis Service is assumed to be up
         if(result == null || !Controller.isInitialized()) {
             // startService runs before binding, so the service is also in the started state and
             // does not depend on the binding alone.
             startService(new Intent(ActivityChangePassword.this, Controller.class));
             if(!_serviceIsBound)
                 _serviceIsBound = bindService(new Intent(ActivityChangePassword.this, Controller.class), sc, Context.BIND_AUTO_CREATE);
         }
         else {
             return true;
         }

         return false;
     }
     
     /**
      * IntentAction requires these handlers; this screen handles only the password-change result,
      * and every other event is ignored.
      */
     public void actionMobisService(int procentFinished, Bundle bundle) throws BroadcastException {
     }

 	public void actionBattery(int batteryLevel, Bundle bundle) throws BroadcastException {
 	}
 	public void actionGps(int gpsStatus, Bundle mobisStatusBundle) throws BroadcastException {
 	}

 	public void actionLogin(int returnActionResult, Bundle bundle) throws BroadcastException {
 	}

 	public void actionLogout(int returnActionResult, Bundle bundle) throws BroadcastException {
 	}
 	public void actionLogoutLocal(int returnActionResult, Bundle bundle) throws BroadcastException {
 	}

 	public void actionTimeEvent(int procentFinished, Bundle bundle) throws BroadcastException {
 	}

 	public void actionSync(int procentFinished, int intentMessage, Bundle bundle) throws BroadcastException {
 	}

 	/**
 	 * Maps result codes to toasts: 56 shows the OK text and closes the screen, 57 the not-OK text,
 	 * 58 the error text, and any other code does nothing. The progress dialog is closed by the
 	 * worker's finally, not here.
 	 */
 	public void actionPWChange(int returnActionResult, Bundle bundle) throws BroadcastException {
 		switch (returnActionResult) {
 		case 56:
            MakeToast(getString(R.string.mobis_changepassword_infoResultOk));
            // Unbinds, stops the service when this screen had bound it, and finishes, so a
            // successful change also ends the service.
            CloseActivity();
 			break;
 		case 57:
 			MakeToast(getString(R.string.mobis_changepassword_infoResultNotOk));
 			break;
 		case 58:
 			MakeToast(getString(R.string.mobis_changepassword_infoResultError));
 			break;
 		}
 	}

     public void actionPush(int procentFinished, Bundle bundle) throws BroadcastException {
     }
}
