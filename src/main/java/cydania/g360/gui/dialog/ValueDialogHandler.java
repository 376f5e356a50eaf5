/*
 * Builds and shows the input and read-only dialogs for one form value, then turns the user's
 * answer into a saved Value. The constructor maps the value description's type to a legacy dialog
 * id. showDialogForType opens the picker fragments, and createDialog builds AlertDialogs for
 * signing, changing the signer's name and viewing a value. Picker callbacks arrive in the listener
 * methods, which fill recordedVal and recordedKey and go through handleDialogResult to saveValue.
 * saveValue hands the value to the hosting ActFormInstance and refreshes it. Many methods cast the
 * context to ActFormInstance or ActMoment, so the host activity must be one of these.
 */
package cydania.g360.gui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cydania.g360.R;
import cydania.g360.activities.ActFormInstance;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.data.driving.VehicleInfo;
import cydania.g360.data.forms.FormInstance;
import cydania.g360.data.project.Project;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.resources.ResourceAddress;
import cydania.g360.data.task.TaskActivity;
import cydania.g360.data.task.TaskActivityEntry;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.data.value.Item;
import cydania.g360.data.value.Value;
import cydania.g360.data.value.ValueDescription;
import cydania.g360.data.value.extensions.ValueExtension;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.controls.Signature;
import cydania.g360.listAdapters.TActSummaryListAdapter;
import cydania.g360.logic.datahandler.FormDataHandler;
import cydania.g360.logic.datahandler.ProjectTimeHandler;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.logic.datahandler.ValueExtensionHandler;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.FileHelper;
import cydania.g360.util.Logger;
import cydania.g360.util.ParserHelper;
import cydania.g360.util.PermissionHelper;
import cydania.g360.util.PermissionInfoRequestHelper;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.io.Base64Coder;
import dravaria.android.aMobis.util.Base64;
import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * One handler object carries one value edit across several callbacks. Picker fragments report back
 * through the listener interfaces below, and AlertDialog buttons only set fields and cancel. The
 * cancel listener then reads those fields to decide whether to save, reopen a dialog or switch to
 * the name dialog.
 */
public class ValueDialogHandler implements View.OnClickListener, PickerDialogHandler.OnListElementsPickedListener, PickerDialogHandler.OnAdvancedTextPickedListener, PickerDialogHandler.OnCheckedListener, PickerDialogHandler.OnTimePickedListener, PickerDialogHandler.OnDateTimePickedListener, ResourceDialogHandler.OnResourcePickedListener, PickerDialogHandler.ExternalInputDialogListener, TaskDialogHandler.OnTaskPickedListener,
                                                                  FormDialogHandler.IOnPhotoActionClickListener, PickerDialogHandler.OnSignaturePickedListener, PickerDialogHandler.AudioPickerDialog.Listener
{
  public static final String TAG = "DIALOG";

  /**
   * Host activity used to create views, read default shared preferences and show dialogs; it is
   * cast to ActFormInstance or ActMoment to save values and show fragments.
   */
  private Activity context;
  /**
   * Created lazily by createReferenceView or getDefaultValue with the current slot's task, then
   * reused so reference views, defaults and signature references all come from one instance.
   */
  private ValueExtensionHandler extHandler;
  private ValueDescription valueDescription;
  private Value value;
  /**
   * Chooses between createEditDialog and createViewDialog in createDialog.
   */
  private boolean editMode = false;
  /**
   * Set by the signature Accept button; after the dialog is cancelled the cancel listener runs
   * handleDialogResult once and clears the flag.
   */
  private boolean doResultHandle;
  /**
   * When true at cancel time, a toast asks for a value and the same dialog id is shown again
   * instead of saving.
   */
  private boolean showEmptyWarning;
  private boolean rework;
  private List<Value> reworkValues;
  /**
   * Byte buffer only read and written through getTmpData and setTmpData.
   */
  private byte[] tmpData;
  /**
   * Pending answer of the current dialog; saveValue copies it into value and resets it to null, so
   * a recorded answer is used for one save only.
   */
  private String recordedVal;
  /**
   * Optional key saved with the answer; saveValue only overwrites the value's key when this is
   * non-null, and clears it after saving.
   */
  private String recordedKey;
  /**
   * Drawing view of the legacy signature dialog; its bitmap is encoded when Accept is pressed.
   */
  private Signature sign;
  /**
   * Name shown with the signature. The change-name dialog edits it, and for dialog id 24
   * handleDialogResult writes it into the signName node of the value config.
   */
  private String signatureName;
  /**
   * Set by the Change name button so that removeDialog opens dialog 28 instead of saving the
   * signature.
   */
  private boolean showSignName;
  /**
   * Set by both buttons of the change-name dialog so that removeDialog reopens signature dialog 24
   * with the current name.
   */
  private boolean isChangeSignName;
  /**
   * Text field of the change-name dialog; set to null after Done, which is what hasInput reports.
   */
  private EditText input;
  /**
   * Legacy dialog id passed to removeDialog and showDialog; it is 0 when the description type has
   * no mapping.
   */
  private int dialogType = 0;
  /**
   * 10dp converted to pixels; only the first constructor sets it, and the header buttons use it as
   * padding.
   */
  private int buttonPadding;

  public ListView list;

  // Referenzen auf Elemente des Dialogs
  private Dialog actDialog;

  /**
   * Creates a new ValueDialogHandler
   *
   * @param context
   * - the context of the activity for this handler
   * @param valDesc
   * - the ValueDescription for this handler
   * @param val
   * - the actual Value for this handler
   * @param isEditing
   * - shows if the edit dialog or view dialog should be shown
   * @param rework
   * - shows if dialog is used in rework case
   */
  public ValueDialogHandler(Activity context, ValueDescription valDesc, Value val,
                            boolean isEditing, boolean rework)
  {
    this.context = context;
    this.valueDescription = valDesc;
    this.value = val;
    this.editMode = isEditing;
    this.rework = rework;

    // Den Skalierungsfactor für DP Pixel berechnen und auf 10dp konvertieren
    float scale = context.getResources().getDisplayMetrics().density;
    // Converts 10dp to pixels rounded to the nearest whole pixel: density 2.0 gives 20.5, which
    // truncates to 20, and density 1.5 gives 15. The if chain that follows maps the description
    // type to a dialog id. For example, types 2, 25 and 30 all give 17, and 5 and 6 give 19. Any
    // other type leaves the id at 0.
    this.buttonPadding = (int)(10 * scale + 0.5f);

    // Dialogtyp anhand des ValueDescription Typs bestimmen
    if (valueDescription.getType() == 4)
      dialogType = 16;
    else if (valueDescription.getType() == 2 || valueDescription.getType() == 25 || valueDescription.getType() == 30)
      dialogType = 17;
    else if (valueDescription.getType() == 8)
      dialogType = 18;
    else if (valueDescription.getType() == 5 || valueDescription.getType() == 6)
      dialogType = 19;
    else if (valueDescription.getType() == 9)
      dialogType = 22;
    else if (valueDescription.getType() == 0)
      dialogType = 21;
    else if (valueDescription.getType() == 7)
      dialogType = 23;
    else if (valueDescription.getType() == 11)
      dialogType = 24;
    else if (valueDescription.getType() == 15)
      dialogType = 62;
    else if (valueDescription.getType() == 16)
      dialogType = 69;
    else if (valueDescription.getType() == 12)
      dialogType = 110;
    else if (valueDescription.getType() == 10)
      dialogType = 117;
    else if (valueDescription.getType() == 29)
      dialogType = 118;

  }

  public ValueDialogHandler(ActFormInstance context, int dialogType)
  {
    // Only the host and the dialog id are set. The value description and value stay null and the
    // padding stays 0, so any method that reads them needs the other constructor.
    this.context = context;
    this.dialogType = dialogType;
  }

  /**
   * Sets the rework values which will be changed (deleted)
   *
   * @param reworkVals - a list of the actual values that will be modified
   */
  public void setReworkValues(List<Value> reworkVals)
  {
    // In rework mode the list and resource pickers delete each value in this list before saving
    // new ones, and showLIST preselects items whose id matches these keys. It must therefore be
    // set before those paths run while rework is true.
    this.reworkValues = reworkVals;
  }

  /**
   * Sets the dialog specific recorded value
   *
   * @param recordedVal - the string value that has been recorded
   */
  public void setRecordedValue(String recordedVal)
  {
    this.recordedVal = recordedVal;
  }

  /**
   * Sets the key for a recorded value
   *
   * @param recordedKey - key of recorded value
   */
  public void setRecordedKey(String recordedKey)
  {
    this.recordedKey = recordedKey;
  }

  /**
   * Sets the xml for the actual value
   *
   * @param recordedXML - the xml that has been recorded
   */
  public void setRecordedXMLValue(kXMLElement recordedXML)
  {
    // Has no effect when no value is bound to the handler.
    if (value != null)
      value.setValueConfig(recordedXML);
  }

  /**
   * Gets the actual dialog type
   *
   * @return dialogType - the actual dialog type
   */
  public int getDialogType()
  {
    // Only -1 is mapped, to 0; every other id, including 0, is returned unchanged.
    if (dialogType != -1)
      return dialogType;
    else
      return 0;
  }

  public void setDialogType(int newDialogType)
  {
    dialogType = newDialogType;
  }

  public boolean hasInput()
  {
    // True only while the change-name dialog's text field exists; pressing Done there sets it back
    // to null.
    return input != null;
  }

  public EditText getInput()
  {
    return input;
  }

  public Value getCurrentValue()
  {
    return value;
  }

  public ValueDescription getActValueDesc()
  {
    return valueDescription;
  }

  public byte[] getTmpData()
  {
    return tmpData;
  }

  public void setTmpData(byte[] data)
  {
    tmpData = data;
  }

  /**
   * Create the actual dialog either the view or edit modus
   *
   * @return Der Dialog for this ValueDescription
   */
  public Dialog createDialog()
  {
    // Edit mode builds the signature or change-name dialog, depending on the dialog id; otherwise
    // the value is only displayed.
    if (editMode)
    {
      // Aufbau des Edit Dialogs
      return createEditDialog();
    }
    else
    {
      // Aufbau des View Dialogs
      return createViewDialog();
    }
  }

  /**
   * A convenience method for creating and initializing a view for reference value panels
   *
   * @return layout - the view containing all reference value views for this dialog
   */
  private View createReferenceView()
  {
    // Returns null unless the description has extensions, at least one of them is of type 1, and
    // the handler produces a layout. The returned ScrollView carries id SVLayoutRefMaster, which
    // onClick toggles.
    if (valueDescription.hasValueExtensions())
    {
      // The handler is built once and shared with getDefaultValue; a later call reuses it even if
      // the slot has changed since.
      if (extHandler == null)
      {
        extHandler = new ValueExtensionHandler(context);
        // Without a current slot the handler gets no task, so task-based references cannot be
        // resolved.
        if (((ActFormInstance)context).getActSlot() != null)
          extHandler.setSlot(((ActFormInstance)context).getActSlot().getTask());
        extHandler.setValueExtension(valueDescription.getValueExtensions());
      }

      if (valueDescription.getValueExtensionsForType(1).size() > 0)
      {
        // The flag is true only for description type 11, the signature type that showDialogForType
        // routes to showSIGN.
        LinearLayout mainLayout = extHandler.generateReferenceView(valueDescription.getType() == 11);
        if (mainLayout != null)
        {
          ScrollView scroll = new ScrollView(context);
          scroll.setId(R.id.SVLayoutRefMaster);
          scroll.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
          scroll.addView(mainLayout);
          return scroll;
        }
      }
    }
    return null;
  }

  /**
   * Erzeugt den Edit-Dialog
   *
   * @return Dialog : der AlertDialog
   */
  private Dialog createEditDialog()
  {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

    LinearLayout master = generateMasterLayout();

    LinearLayout extLayout_Act = null;
    // The change-name dialog (id 28) gets neither reference views nor the activity list; every
    // other id tries to add both.
    if (dialogType != 28)
    {
      View extView_Details = createReferenceView();
      if (extView_Details != null)
        master.addView(extView_Details);
      // The activity panel is built only when a handler exists and its activity mode is non-zero.
      // initActivityRefView can still return null when no activity qualifies.
      if (extHandler != null && extHandler.getActivityMode() != 0)
        extLayout_Act = initActivityRefView();
    }

    // Only the signature dialog gets the custom header with Details and Activities buttons; other
    // ids get the plain label as title.
    if (dialogType == 24)
      generateValueHeader(alertDialogBuilder);
    else
      alertDialogBuilder.setTitle(valueDescription.getLabel(context));

    if (dialogType == 24)
    {
      // The details panel starts hidden, and the header's Details button reveals it through
      // onClick.
      if (master.findViewById(R.id.LLLayoutRefDetails) != null)
        master.findViewById(R.id.LLLayoutRefDetails).setVisibility(View.GONE);

      if (extLayout_Act != null)
      {
        // The activity panel is added to the master layout but starts hidden; the Activities
        // button reveals it.
        master.addView(extLayout_Act);
        master.findViewById(R.id.LLLayoutRefAct).setVisibility(View.GONE);
      }

      // Adds the signature pad or the stored image, plus the Accept or Change buttons, to the
      // builder.
      createSIGNDialog(alertDialogBuilder, master);
    }
    else if (dialogType == 28)
      return createChangeSignNameDialog(alertDialogBuilder);

    // The change-name dialog returns before these listeners are added, because it installs its own
    // buttons and cancel listener.
    addCancelListener(alertDialogBuilder);
    addBackListener(alertDialogBuilder);
    // Kept so that onClick can find the header targets inside this dialog.
    actDialog = alertDialogBuilder.create();
    return actDialog;
  }

  /**
   * A convenience method for creating a layout for value descriptions
   *
   * @return the master layout
   */
  private LinearLayout generateMasterLayout()
  {
    // The id LLMaster lets onClick hide or show all children of this layout at once when switching
    // between panels.
    LinearLayout master = new LinearLayout(context);
    master.setId(R.id.LLMaster);
    master.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
    master.setGravity(Gravity.CENTER);
    master.setOrientation(LinearLayout.VERTICAL);
    master.setPadding(5, 5, 5, 5);
    return master;
  }

  private void generateValueHeader(AlertDialog.Builder alertDialogBuilder)
  {
    // wenn keine Details und keine Aktivitäten
    if ((extHandler == null || !extHandler.hasDetailRefs()) && (extHandler == null || !extHandler.hasActivityRefs()))
    {
      alertDialogBuilder.setTitle(valueDescription.getLabel());
    }
    else
    {
      // RelativeLayout erstellen
      RelativeLayout master = new RelativeLayout(context);
      master.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
      master.setPadding(2, 2, 0, 2);
      // Titel des Dialogs als View
      TextView title = new TextView(context);
      title.setTextAppearance(context, R.style.myTextViewStyleLarge);
      title.setText(valueDescription.getLabel(context));
      RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
      master.addView(title, titleParams);

      LinearLayout buttonsLayout = new LinearLayout(context);
      buttonsLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
      buttonsLayout.setGravity(Gravity.CENTER);
      buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
      // Back buttons
      Button back = new Button(context);
      back.setId(R.id.BtnBack);
      back.setText(ActMoment.getCustomString(context, R.string.Menu_Back));
      back.setTextAppearance(context, R.style.myButtonStyle);
      back.setTypeface(Typeface.DEFAULT);// This will prevent from displaying bold font after setTextAppearance
      back.setOnClickListener(this);
      back.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
      back.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_arrow_left_bold_circle_blue_36dp, 0, 0);
      // Back starts hidden and only appears once Details or Activities has replaced the main
      // content.
      back.setVisibility(View.GONE);
      buttonsLayout.addView(back);
      // DetailReference Button
      if (extHandler != null && extHandler.hasDetailRefs())
      {
        Button details = new Button(context);
        details.setId(R.id.BtnDetails);
        details.setText(ActMoment.getCustomString(context, R.string.Menu_Details));
        details.setTextAppearance(context, R.style.myButtonStyle);
        details.setTypeface(Typeface.DEFAULT);// This will prevent from displaying bold font after setTextAppearance
        details.setOnClickListener(this);
        details.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        details.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_format_list_bulleted_blue_24dp, 0, 0);
        buttonsLayout.addView(details);
      }
      // Activities Button
      if (extHandler != null && extHandler.hasActivityRefs())
      {
        Button activities = new Button(context);
        activities.setId(R.id.BtnActivity);
        activities.setText(ActMoment.getCustomString(context, R.string.Menu_Activities));
        activities.setTextAppearance(context, R.style.myButtonStyle);
        activities.setTypeface(Typeface.DEFAULT);// This will prevent from displaying bold font after setTextAppearance
        activities.setOnClickListener(this);
        activities.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        activities.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_pencil_blue_24dp, 0, 0);
        buttonsLayout.addView(activities);
      }
      // Buttons Layout als View hinzufügen
      RelativeLayout.LayoutParams buttonsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      buttonsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      buttonsParams.addRule(RelativeLayout.CENTER_VERTICAL);
      master.addView(buttonsLayout, buttonsParams);

      // asTitle
      alertDialogBuilder.setCustomTitle(master);
    }
  }

  private void addCancelListener(AlertDialog.Builder alertDialogBuilder)
  {
    // Runs on every cancel, including those triggered by the Back, Accept and change-name buttons,
    // which call cancel() for this reason.
    alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        dialog.dismiss();
        // Dialog nach Cancel aus Liste entfernen
        removeDialog();
        // Warnung wenn keine Auswahl getroffen wurde
        if (showEmptyWarning)
        {
          Toast.makeText(context, R.string.PLEASE_ENTER_VALUE, Toast.LENGTH_SHORT).show();
          // Reopens the same dialog id, so an empty answer cannot be left behind.
          context.showDialog(getDialogType());
          showEmptyWarning = false;
        }
        // Signatur wird nun weiterverarbeitet
        else if (doResultHandle)
        {
          // Only reached after Accept on the signature dialog, which stored the encoded signature
          // in recordedVal before cancelling.
          handleDialogResult();
          doResultHandle = false;
        }
      }
    });
  }

  private void addBackListener(AlertDialog.Builder alertDialogBuilder)
  {
    alertDialogBuilder.setNegativeButton(R.string.Menu_Back, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id)
      {
        // cancel() rather than dismiss() so that the cancel listener, and with it removeDialog,
        // still runs.
        dialog.cancel();
      }
    });
  }

  /**
   * Zeichnet den entsprechenden Dialog im Activity
   *
   * @param dialog
   * - der ValueDescription Typ des Dialogs der gezeichnet werden soll
   */
  public void showDialogForType(int dialog)
  {
    // Eingabe für den Dialog
    switch (dialog)
    {
      // Keyed by the description type, not by the dialog id; an unlisted type opens nothing.
      case 0:
        showINTEGER();
        break;
      case 2:
        showTEXT(0);
        break;
      case 3:
        // Type 3 opens the same text picker as type 2, but in box style.
        showTEXT(0, true);
        break;
      case 4:
        showBOOL();
        break;
      case 5:
        showLIST();
        break;
      case 6:
        showLIST();
        break;
      case 7:
        showDURATION();
        break;
      case 8:
        showDATETIME();
        break;
      case 9:
        showDOUBLE();
        break;
      case 11:
        showSIGN();
        break;
      case 12:
        // false records new audio; true is used to load the stored value for replay or deletion.
        showAUDIO(false);
        break;
      case 15:
        showBARCODE();
        break;
      case 16:
        showNFCOptions();
        break;
      case 19:
        showPLACE();
        break;
      case 22:
        showProject();
        break;
      case 25:
        showTEXT(4);
        break;
      case 26:
        // Types 5, 6 and 26 share the list picker; showLIST tells type 6 apart to allow a manual
        // entry.
        showLIST();
        break;
      case 29:
        showPHONE();
        break;
      case 30:
        showTEXT(3);
        break;
      case 31:
        showADDRESSMANUAL();
        break;
      case 32:
        showTEXT(5);
        break;
      case 34:
        showTIME();
        break;
      default:
        break;
    }
  }

  private void showProject()
  {
    ProjectTimeHandler.ProjectPickerDialog dialog = ProjectTimeHandler.ProjectPickerDialog.newInstance(new ProjectTimeHandler.OnProjectPickedListener() {
      @Override
      public void onProjectPicked(Project project)
      {
        // The project id becomes the key and its name the value; the save is forced so that it
        // happens even if the name is empty.
        recordedKey = project.getId().toString();
        recordedVal = project.getName();
        saveValue(true);
      }
    });
    // Every stored project is offered, with no filter applied.
    dialog.setProjects(DaoFactory.getInstance().createProjectDao().getAll());
    ((ActFormInstance)context).showDialogFragment(dialog, "frag_project_picker");
  }

  private void showPHONE()
  {
    PickerDialogHandler.PhonePickerDialog dialog = PickerDialogHandler.PhonePickerDialog.newInstance(new PickerDialogHandler.PhonePickerActionListener() {
      @Override
      public void onPhoneNumberPicked(String phoneNumber)
      {
        // An empty number, or the lone separator ";" when the value is optional, saves an empty
        // value. A mandatory value answered with ";" only triggers the workflow check and saves
        // nothing.
        if (TextUtils.isEmpty(phoneNumber) || (phoneNumber.equals(";") && !valueDescription.isMandatory()))
        {
          recordedVal = "";
          saveValue(true);
        }
        else if (!TextUtils.isEmpty(phoneNumber) && !phoneNumber.equals(";"))
        {
          recordedVal = phoneNumber;
          handleDialogResult();
        }
        else
        {
          ((ActFormInstance)context).checkNextWorkflowStepAfterValueEdit(valueDescription);
        }
      }
    });

    // len1 equal to 1 turns on separate input fields in the phone picker.
    dialog.setShowSeperateFields(valueDescription.getLen1() == 1);
    // The stored number takes precedence, and the description default is used only when the value
    // is empty.
    if (!TextUtils.isEmpty(value.getValue()))
    {
      dialog.setNumber(value.getValue());
    }
    else
    {
      dialog.setNumber(getDefaultValue());
    }

    dialog.setAllowEmptyResult(!valueDescription.isMandatory());

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // With the FORM_AUTORECORDING preference set, pressing Done on the keyboard closes the picker.
    boolean closeOnDone = prefs.getBoolean("FORM_AUTORECORDING", false);
    dialog.setCloseOnKeybordDone(closeOnDone);
    ((ActFormInstance)context).showDialogFragment(dialog, "frag_audio_picker");

  }

  /**
   * Handles the user interaction to record and save audio
   *
   * @param loadExisting
   * - indicates if an audio resource should be loaded or a new one recorded
   */
  public void showAUDIO(boolean loadExisting)
  {
    // On API level 33 (TIRAMISU) and above, audio files are read with READ_MEDIA_AUDIO instead of
    // READ_EXTERNAL_STORAGE.
    String readPermission = android.Manifest.permission.READ_EXTERNAL_STORAGE;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
    {
      readPermission = android.Manifest.permission.READ_MEDIA_AUDIO;
    }
    // If a permission is missing, the helper requests it and an explanation dialog is shown; the
    // picker then has to be opened again.
    if (PermissionHelper.checkAndRequestPermissions(context, android.Manifest.permission.RECORD_AUDIO, readPermission))
    {
      PickerDialogHandler.AudioPickerDialog dialog = PickerDialogHandler.AudioPickerDialog.newInstance(this);
      if (loadExisting && value != null)
      {
        // The stored value is materialised as a temporary file for playback; only a non-empty path
        // enables deleting.
        String path = FileHelper.createTempFile(value.getValue());
        if (!TextUtils.isEmpty(path))
        {
          dialog.setDeleteEnabled(true);
          dialog.setmFileName(path);
        }
      }
      ((ActFormInstance)context).showDialogFragment(dialog, "frag_audio_picker", true);
    }
    else
      PermissionInfoRequestHelper.getInstance().showPermissionRequestDialog(context, android.Manifest.permission.RECORD_AUDIO,
          readPermission);
  }

  /**
   * Zeichnet den INTEGER Dialog im Activity
   */
  private void showINTEGER()
  {
    // Meter Wert wird erfasst
    if (valueDescription.getXMLStyle() != null && valueDescription.getXMLStyle().equals("Meter"))
    {
      // Sub-type 1 tells the plus/minus picker to accept whole numbers; showDOUBLE passes 2.
      showPLUSMINUSPicker(1);
    }
    else
    {
      PickerDialogHandler.TextPickerDialog dialog = PickerDialogHandler.TextPickerDialog.newInstance(this);
      dialog.setHeaderIcon(R.drawable.ic_counter_blue_24dp);
      dialog.setHeaderText(valueDescription.getLabel(context));

      // The precedence is: stored value, then the last entry shown by handleLastEntry, then the
      // description default when neither exists.
      if (!TextUtils.isEmpty(value.getValue()))
        dialog.setText(value.getValue());

      boolean isLastEntry = handleLastEntry(dialog);

      if (!isLastEntry && TextUtils.isEmpty(value.getValue()))
        dialog.setText(getDefaultValue());

      if (valueDescription.getUnitLabel() != null && !valueDescription.getUnitLabel().equals(""))
        dialog.setTextLabel(valueDescription.getUnitLabel());

      // Must come after handleLastEntry, because it reads the last entry text that handleLastEntry
      // put into the dialog. It returns true when vehicle bounds were applied, and then the
      // description bounds below are skipped.
      boolean show = checkVehicleMinMaxRef(dialog, 0);
      if (!show)
      {
        // len1 and len2 act as minimum and maximum; if either is non-zero, both are passed, so
        // len1 5 and len2 0 gives the range 5 to 0.
        if (valueDescription.getLen1() != 0 || valueDescription.getLen2() != 0)
        {
          dialog.setMinMax(valueDescription.getLen1(), valueDescription.getLen2());
        }
        else if (((ActFormInstance)context).getActSlot() != null && valueDescription.hasValueExtensions()
                 && valueDescription.getValueExtensionsForType(2).size() > 0)
        {
          // Bounds come from type-2 extensions resolved against the slot's task: LEQ or LT sets
          // the maximum, GEQ or GT the minimum. A later extension overwrites an earlier one, and
          // an unresolved value keeps 0.
          int min = 0;
          int max = 0;
          for (ValueExtension ref : valueDescription.getValueExtensionsForType(2))
          {
            if (ref.getOpCode() != null && (ref.getOpCode().equals("LEQ") || ref.getOpCode().equals("LT")))
            {
              String constraintVal = ValueExtensionHandler.getTaskDependencyValue(ref, ((ActFormInstance)context).getActSlot().getTask());
              if (constraintVal != null)
                max = ParserHelper.parseInt(constraintVal);
            }
            else if (ref.getOpCode() != null && (ref.getOpCode().equals("GEQ") || ref.getOpCode().equals("GT")))
            {
              String constraintVal = ValueExtensionHandler.getTaskDependencyValue(ref, ((ActFormInstance)context).getActSlot().getTask());
              if (constraintVal != null)
                min = ParserHelper.parseInt(constraintVal);
            }
          }
          // Both bounds at 0 means no constraint was found, so none is set.
          if (min != 0 || max != 0)
            dialog.setMinMax(min, max);
        }
      }
      // The CONSTRAINTWARNING node is compared case-insensitively with "true".
      if (valueDescription.getXMLNode("CONSTRAINTWARNING") != null && valueDescription.getXMLNode("CONSTRAINTWARNING").getContents().toLowerCase().equals("true"))
      {
        dialog.setConstraintWarning(true);
        dialog.setConstraintText(ActMoment.getCustomString(context, R.string.VALUE_CONSTRAINT_WARNING));
      }
      if (valueDescription.hasValueExtensions())
      {
        View reference = createReferenceView();
        if (reference != null)
          dialog.setAdditionalView(reference);
      }
      // Input mode 1 is used for integers here, while showDOUBLE uses 2 and the text picker passes
      // its caller's mode.
      dialog.setInputMode(1);
      ((ActFormInstance)context).showDialogFragment(dialog, "input_string");
    }
  }

  /**
   * Zeichnet den DOUBLE Dialog im Activity
   */
  private void showDOUBLE()
  {
    if (valueDescription.getXMLStyle() != null && valueDescription.getXMLStyle().equals("Meter"))
    {
      // Sub-type 2 sets the plus/minus picker up for decimals; see showPLUSMINUSPicker for how
      // len1 and len2 size it.
      showPLUSMINUSPicker(2);
    }
    else
    {
      PickerDialogHandler.TextPickerDialog dialog = PickerDialogHandler.TextPickerDialog.newInstance(this);
      dialog.setHeaderIcon(R.drawable.ic_counter_blue_24dp);
      dialog.setHeaderText(valueDescription.getLabel(context));

      if (value.getValue() != null && !value.getValue().equals(""))
        dialog.setText(value.getValue());

      boolean isLastEntry = handleLastEntry(dialog);

      if (!isLastEntry && (value.getValue() == null || value.getValue().equals("")))
        dialog.setText(getDefaultValue());

      if (valueDescription.getUnitLabel() != null && !valueDescription.getUnitLabel().equals(""))
        dialog.setTextLabel(valueDescription.getUnitLabel());

      boolean show = checkVehicleMinMaxRef(dialog, 9);
      if (!show)
      {
        // The double versions of len1 and len2 give the bounds; 0.0 for both means there is no
        // description constraint.
        if (valueDescription.getLen1Double() != 0.0 || valueDescription.getLen2Double() != 0.0)
        {
          dialog.setMinMax(valueDescription.getLen1Double(), valueDescription.getLen2Double());
        }
        else if (((ActFormInstance)context).getActSlot() != null && valueDescription.hasValueExtensions()
                 && valueDescription.getValueExtensionsForType(2).size() > 0)
        {
          // Extension bounds are parsed as integers even for decimal values, so a constraint of
          // "7.5" reaches the dialog as whatever ParserHelper.parseInt yields for it.
          int min = 0;
          int max = 0;
          for (ValueExtension ref : valueDescription.getValueExtensionsForType(2))
          {
            if (ref.getOpCode() != null && (ref.getOpCode().equals("LEQ") || ref.getOpCode().equals("LT")))
            {
              String constraintVal = ValueExtensionHandler.getTaskDependencyValue(ref, ((ActFormInstance)context).getActSlot().getTask());
              if (constraintVal != null)
                max = ParserHelper.parseInt(constraintVal);
            }
            else if (ref.getOpCode() != null && (ref.getOpCode().equals("GEQ") || ref.getOpCode().equals("GT")))
            {
              String constraintVal = ValueExtensionHandler.getTaskDependencyValue(ref, ((ActFormInstance)context).getActSlot().getTask());
              if (constraintVal != null)
                min = ParserHelper.parseInt(constraintVal);
            }
          }
          if (min != 0 || max != 0)
            dialog.setMinMax(min, max);
        }
      }
      kXMLElement constraintNode = valueDescription.getXMLNode("CONSTRAINTWARNING");
      // The same warning switch as for integers, read through ParserHelper.parseBoolean.
      if (constraintNode != null && ParserHelper.parseBoolean(constraintNode.getContents()))
      {
        dialog.setConstraintWarning(true);
        dialog.setConstraintText(ActMoment.getCustomString(context, R.string.VALUE_CONSTRAINT_WARNING));
      }
      // Zero decimal places leaves the picker's own default.
      if (valueDescription.getDecimalPlaces() != 0)
      {
        dialog.setDecimalPlaces(valueDescription.getDecimalPlaces());
      }
      if (valueDescription.hasValueExtensions())
      {
        View reference = createReferenceView();
        if (reference != null)
          dialog.setAdditionalView(reference);
      }
      dialog.setInputMode(2);
      ((ActFormInstance)context).showDialogFragment(dialog, "input_string");
    }
  }

  /**
   * Zeichnet den Text Dialog im Activity
   *
   * @param inputType
   * - the input type of the dialog
   */
  private void showTEXT(int inputType)
  {
    showTEXT(inputType, false);
  }

  /**
   * Zeichnet den Text Dialog im Activity
   *
   * @param inputType - the input type of the dialog
   * @param showAsBox - indicates if the style of the dialog should be full (default) or as box
   */
  private void showTEXT(int inputType, boolean showAsBox)
  {
    PickerDialogHandler.TextPickerDialog dialog = PickerDialogHandler.TextPickerDialog.newInstance(this);
    dialog.setHeaderIcon(R.drawable.ic_pencil_white_36dp);
    dialog.setHeaderText(valueDescription.getLabel(context));

    // Same precedence as for integers: stored value, then last entry, then default.
    if (!TextUtils.isEmpty(value.getValue()))
      dialog.setText(value.getValue());

    boolean isLastEntry = handleLastEntry(dialog);

    if (!isLastEntry && TextUtils.isEmpty(value.getValue()))
      dialog.setText(getDefaultValue());

    dialog.setAllowMultiLine(true);
    dialog.setShowAsBox(showAsBox);

    if (!TextUtils.isEmpty(valueDescription.getUnitLabel()))
      dialog.setTextLabel(valueDescription.getUnitLabel());

    // In full style only the length limit applies, from len1; box style additionally uses len2 as
    // the number of visible lines.
    if (valueDescription.getLen1() != 0 && !showAsBox)
      dialog.setMaxCharLength(valueDescription.getLen1());

    if (showAsBox)
    {
      if (valueDescription.getLen1() != 0)
        dialog.setMaxCharLength(valueDescription.getLen1());

      if (valueDescription.getLen2() != 0)
        dialog.setNumLines(valueDescription.getLen2());
    }

    if (valueDescription.hasValueExtensions())
    {
      View reference = createReferenceView();
      if (reference != null)
        dialog.setAdditionalView(reference);
    }
    // In external mode 1, items of the configured dynamic value filter are offered as text blocks
    // to insert.
    if (valueDescription.getExternalData() != null && valueDescription.getExternalData().mode == 1)
    {
      List<Item> items = DaoFactory.getInstance().createDynamicValueItemDao().getByColumn("dt_oid", EntityHelper.entityToList(valueDescription.getExternalData().filter));
      if (items != null && items.size() > 0)
        dialog.setTextBlocks(items);
    }

    dialog.setInputMode(inputType);
    // An optional value may be confirmed empty, and onTextPicked then saves "".
    dialog.setAllowEmptyResult(!valueDescription.isMandatory());
    // For on-entry descriptions the picker is removed on exit; compare OnListDismissed, which
    // deletes the form for such descriptions.
    dialog.setRemoveOnExit(valueDescription.isOnEntry());

    // One specific var key turns on auto-increment and fixes the length at exactly 12 characters,
    // overriding the len1 limit set above.
    if (!TextUtils.isEmpty(valueDescription.getVarKey()) && valueDescription.getVarKey().equals("Aktenzahl"))
    {
      dialog.setAutoIncrement(true);
      dialog.setMaxCharLength(12);
      dialog.setMinCharLength(12);
    }
    ((ActFormInstance)context).showDialogFragment(dialog, "input_string");
  }

  /**
   * Zeichnet den BOOL Dialog im Activity
   */
  private void showBOOL()
  {
    PickerDialogHandler.BooleanPickerDialog dialog = PickerDialogHandler.BooleanPickerDialog.newInstance(this);
    dialog.setHeaderText(valueDescription.getLabel(context));
    dialog.setCheckText(valueDescription.getLabel(context));

    if (value.getValue() != null && !value.getValue().equals(""))
    {
      // Matching is case-insensitive, so "True" written by onChecked and "TRUE" both check the
      // box; any other text leaves the picker's default.
      dialog.setChecked(value.getValue().toUpperCase().equals("TRUE"));
    }

    if (valueDescription.getUnitLabel() != null && !valueDescription.getUnitLabel().equals(""))
      dialog.setTextLabel(valueDescription.getUnitLabel());

    if (valueDescription.hasValueExtensions())
    {
      View reference = createReferenceView();
      if (reference != null)
        dialog.setAdditionalView(reference);
    }
    ((ActMoment)context).showDialogFragment(dialog, "input_double");
  }

  /**
   * Zeichnet den DURATION Dialog im Activity
   */
  private void showDURATION()
  {
    PickerDialogHandler.TimePickerDialog dialog = PickerDialogHandler.TimePickerDialog.newInstance(this);
    dialog.setHeaderText(valueDescription.getLabel(context));
    dialog.setHeaderIcon(R.drawable.ic_clock_blue_24dp);

    if (valueDescription.getUnitLabel() != null && !valueDescription.getUnitLabel().equals(""))
      dialog.setTextLabel(valueDescription.getUnitLabel());

    if (valueDescription.hasValueExtensions())
    {
      View reference = createReferenceView();
      if (reference != null)
        dialog.setAddditionalView(reference);
    }

    // len1 values 1 and 2 start the picker in industrial (decimal hour) mode, and len2 equal to 1
    // allows switching modes.
    if (valueDescription.getLen1() == 1
        || valueDescription.getLen1() == 2)
    {
      dialog.setIndustrial(true);
    }

    if (valueDescription.getLen2() == 1)
      dialog.setAllowSwitchIndustrial(true);

    // The minute step comes from the description's step for unit "mm".
    dialog.setIntervalMin(valueDescription.getStepForDurationUnit("mm"));
    dialog.setHasHours(true);
    dialog.setHasMinutes(true);

    // This writes the default into the bound value itself, not only into the picker.
    if (value.getValue() == null || value.getValue().equals(""))
      value.setValue(getDefaultValue());

    int hours = 0;
    int minutes = 0;

    // The stored duration is in minutes, e.g. 90 gives 1 hour and 30 minutes; with len1 equal to 1
    // the minutes become hundredths of an hour, 30*100/60 = 50, so the picker shows 1,50.
    if (value.getValue() != null)
      hours = ParserHelper.parseInt(value.getValue()) / 60;
    if (value.getValue() != null)
    {
      minutes = ParserHelper.parseInt(value.getValue()) % 60;

      if (valueDescription.getLen1() == 1 && minutes != 0)
        minutes = minutes * 100 / 60;
    }
    dialog.setTime(hours, minutes, 0);
    ((ActMoment)context).showDialogFragment(dialog, "input_duration");
  }

  /**
   * Zeichnet den TIME Dialog im Activity
   */
  private void showTIME()
  {
    PickerDialogHandler.TimePickerDialog dialog = PickerDialogHandler.TimePickerDialog.newInstance(this);
    dialog.setHeaderText(valueDescription.getLabel(context));
    dialog.setHeaderIcon(R.drawable.ic_clock_blue_24dp);

    if (valueDescription.getUnitLabel() != null && !valueDescription.getUnitLabel().equals(""))
      dialog.setTextLabel(valueDescription.getUnitLabel());

    if (valueDescription.hasValueExtensions())
    {
      View reference = createReferenceView();
      if (reference != null)
        dialog.setAddditionalView(reference);
    }

    if (valueDescription.getLen1() == 1 || valueDescription.getLen1() == 2)
      dialog.setIndustrial(true);

    if (valueDescription.getLen2() == 1)
      dialog.setAllowSwitchIndustrial(true);

    dialog.setIntervalMin(valueDescription.getStepForDurationUnit("mm"));
    dialog.setHasHours(true);
    dialog.setHasMinutes(true);

    // Hours are capped at 24, and the result is kept as a clock time instead of being converted to
    // minutes.
    dialog.setMaxHours(24);
    dialog.setConvertToMinutes(false);

    if (value.getValue() == null || value.getValue().equals(""))
      value.setValue(getDefaultValue());

    int hours = 0;
    int minutes = 0;
    if (value.getValue() != null)
    {
      // Expects "HH:MM" (extra parts such as seconds are ignored). With len1 equal to 1 the
      // minutes are shown as hundredths, e.g. "07:45" gives 7 and 75.
      String[] hourMinutes = value.getValue().split(":");
      hours = ParserHelper.parseInt(hourMinutes[0]);
      minutes = ParserHelper.parseInt(hourMinutes[1]);
      if (valueDescription.getLen1() == 1 && minutes != 0)
        minutes = minutes * 100 / 60;
    }
    dialog.setTime(hours, minutes, 0);
    ((ActMoment)context).showDialogFragment(dialog, "input_duration");
  }

  /**
   * Zeichnet den DATETIME Dialog im Activity
   */
  private void showDATETIME()
  {
    PickerDialogHandler.DateTimePickerDialog dialog = PickerDialogHandler.DateTimePickerDialog.newInstance(this);
    dialog.setHeaderText(valueDescription.getLabel(context));
    dialog.setHeaderIcon(R.drawable.ic_clock_blue_24dp);
    if (valueDescription.getUnitLabel() != null && !valueDescription.getUnitLabel().equals(""))
      dialog.setTextLabel(valueDescription.getUnitLabel());

    if (valueDescription.hasValueExtensions())
    {
      View reference = createReferenceView();
      if (reference != null)
        dialog.setAddditionalView(reference);
    }

    dialog.setIntervalMin(valueDescription.getStepForDurationUnit("mm"));

    // len1 equal to 1 restricts the picker to a date, with len2 equal to 1 passed as its extra
    // flag; the full-age rule only applies in this mode.
    if (valueDescription.getLen1() == 1)
    {
      dialog.setDatePickerOnly(true, valueDescription.getLen2() == 1);
      dialog.setHideDayControl(valueDescription.isHideDayControl());

      if (valueDescription.isFullAge())
      {
        // The latest selectable date is today minus 18 years, e.g. a clock in mid-2030 allows
        // birth dates up to mid-2012.
        long today = Controller.get().clock_getCurrentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(today));
        cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - 18);

        dialog.setMaxDate(cal.getTime());
      }
    }
    // Optional values may be cleared, and onDateTimePicked then receives null and saves "".
    if (!valueDescription.isMandatory())
      dialog.setAllowEmptyValue(true);

    if (value.getValue() != null && !value.getValue().equals(""))
    {
      try
      {
        // The stored value is a UTC timestamp string, converted to local time for display;
        // onDateTimePicked does the reverse.
        dialog.setDate(DateHelpers.getLocalDateFromUTCDate(DateHelpers.parseStringDate(value.getValue(), true)));
      }
      catch (Exception e)
      {
        // An unparsable stored date leaves the picker at its default date.
        e.printStackTrace();
      }
    }
    ((ActMoment)context).showDialogFragment(dialog, "input_datetime");
  }

  /**
   * Zeichnet den LIST Dialog im Activity
   */
  private void showLIST()
  {
    long time = System.currentTimeMillis();
    List<Item> listItems = null;
    // External lists are loaded from the dynamic value items of the description's filter;
    // otherwise the description's own items are used.
    if (valueDescription.isExternal())
    {
      listItems = DaoFactory.getInstance().createDynamicValueItemDao().getByColumn("dt_oid",
          EntityHelper.entityToList(valueDescription.getExternalData().filter));
    }
    else
    {
      listItems = valueDescription.getItems();
    }
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // With the org-unit picker preference set, the items are narrowed to those of the current
    // resource group.
    boolean enableOUPicker = prefs.getBoolean("FORM_ENABLE_ORG_UNIT_PICKER", false);
    if (enableOUPicker)
      listItems = ResourceDataHandler.getInstance().getItemsForCurrentResourceGroup(listItems);

    if (listItems != null && listItems.size() > 0)
    {
      long time2 = System.currentTimeMillis();
      Log.i("LISTLOAD", "TIME TO LOAD " + listItems.size() + " ELEMENTS: " + (time2 - time) + " MS");

      // In rework, an item is preselected when its id matches the key of any rework value; rework
      // values without a key are skipped.
      if (rework)
      {
        for (Value val : reworkValues)
        {
          if (val.getKey() != null)
          {
            for (Item item : listItems)
            {
              if (val.getKey().equals(item.getId().toString()))
                item.setSelected(true);
            }
          }
        }
      }
      else
      {
        String defValue = null;
        // The last value recorded for this description in the current form takes precedence over
        // the description default; items are matched by their iValue text.
        Value val = FormDataHandler.getInstance().getCurrentFormInfo().getLastValueForValueDescription(valueDescription.getId());

        if (val != null)
          defValue = val.getValue();
        else
          defValue = getDefaultValue();

        if (defValue != null)
        {
          for (Item item : listItems)
          {
            if (item.getiValue().equals(defValue))
              item.setSelected(true);
          }
        }
        else
        {
          // Only without a last value or default do the items' own default flags decide the
          // selection.
          for (Item item : listItems)
          {
            if (item.isDefault())
              item.setSelected(true);
          }
        }
      }
    }

    PickerDialogHandler.ItemListPickerDialog dialog = PickerDialogHandler.ItemListPickerDialog.newInstance(this);
    // A mandatory list cannot be dismissed without a choice.
    dialog.setCancelable(!valueDescription.isMandatory());
    dialog.setHeaderText(valueDescription.getLabel(context));
    dialog.setItems(listItems);
    dialog.setMulti(valueDescription.isMultiple());
    // len1 equal to 1 adds a search field, and type 6 adds a free-text alternative entry.
    dialog.setHasSearch(valueDescription.getLen1() == 1);
    dialog.sethasAlternativeEntry(valueDescription.getType() == 6);
    dialog.setMultiLinePickerMode(true);
    if (valueDescription.getUnitLabel() != null && !valueDescription.getUnitLabel().equals(""))
      dialog.setAlternativeLabel(valueDescription.getUnitLabel());

    dialog.setRemoveOnExit(valueDescription.isOnEntry());
    // A manual entry from OnComboBoxFilled is found again by its MANUAL_ENTRY key, among the
    // rework values for multi-select lists or in the bound value otherwise.
    if (valueDescription.getType() == 6 && rework)
    {
      if (valueDescription.isMultiple())
      {
        for (Value val : reworkValues)
        {
          if (val.getKey().equals("MANUAL_ENTRY"))
          {
            dialog.setAlternativeText(val.getValue());
            break;
          }
        }
      }
      else
      {
        if (value.getKey() != null && value.getKey().equals("MANUAL_ENTRY"))
          dialog.setAlternativeText(value.getValue());
      }
    }

    ((ActMoment)context).showDialogFragment(dialog, "fragment_list");
  }

  /**
   * Zeichnet den TASKLIST Dialog im Activity
   *
   * @param listItems - the slots to pick from
   */
  public void showTASKLIST(List<TaskSlot> listItems)
  {
    // With no slots to choose from, only a toast is shown.
    if (listItems != null && listItems.size() > 0)
    {
      TaskDialogHandler.TaskPickerDialog dialog = TaskDialogHandler.TaskPickerDialog.newInstance(this);
      dialog.setActSlot(listItems);
      dialog.setHasSearch(valueDescription.getLen1() == 1);
      dialog.sethasAlternativeEntry(valueDescription.getType() == 6);
      ((ActMoment)context).showDialogFragment(dialog, "taskpicker_fragment");
    }
    else
    {
      Toast.makeText(context, ActMoment.getCustomString(context, R.string.T_noTask), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Shows the fragment for manual entry of an address
   */
  protected void showADDRESSMANUAL()
  {
    // The stored value is converted to an address for editing, and the picked address is converted
    // back into the value string.
    PickerDialogHandler.AddressManualPickerDialog dialog = PickerDialogHandler.AddressManualPickerDialog.getInstance(Value.toResourceAddress(value, valueDescription), new PickerDialogHandler.OnAddressManualPickedListener() {
      @Override
      public void onAddressPicked(ResourceAddress address)
      {
        recordedVal = Value.fromResourceAddress(address);
        handleDialogResult();
      }
    });
    dialog.setHeaderText(valueDescription.getLabel());
    ((ActFormInstance)context).showDialogFragment(dialog, "frag_audio_picker");
  }

  /**
   * Filters a slot list depending on the len2 value.
   *
   * @param slots - the slots to filter
   * @return a list of filtered slots
   */
  private ArrayList<TaskSlot> filterSlots(ArrayList<TaskSlot> slots)
  {
    // len2 1 or 4 keeps all slots, 2 keeps those with client status 1, and 3 keeps those with
    // client status 5; any other len2 returns null.
    switch (valueDescription.getLen2())
    {
      case 1:
      case 4:
        return slots;
      case 2:
      {
        ArrayList<TaskSlot> filteredSlots = new ArrayList<>();
        for (TaskSlot s : slots)
        {
          if (s.getClientStatus() == 1)
            filteredSlots.add(s);
        }
        return filteredSlots;
      }
      case 3:
      {
        ArrayList<TaskSlot> filteredSlots = new ArrayList<>();
        for (TaskSlot s : slots)
        {
          if (s.getClientStatus() == 5)
            filteredSlots.add(s);
        }
        return filteredSlots;
      }
    }
    return null;
  }

  /**
   * Zeichnet den PLACE Dialog im Activity
   */
  private void showPLACE()
  {
    // Offers resources of type 11; with none available, no dialog opens.
    List<Resource> resources = ResourceDataHandler.getInstance().getResourcesForType(11);
    if (resources != null && resources.size() > 0)
    {
      // In rework, the resource whose id equals the stored key is preselected.
      if (rework && value.getKey() != null && !value.getKey().equals(""))
      {
        for (Resource resc : resources)
        {
          if (resc.getId().equals(value.getKey()))
            resc.setSelected(true);
        }
      }
      ResourceDialogHandler.ResourceListPickerDialog dialog = ResourceDialogHandler.ResourceListPickerDialog.newInstance(this);
      dialog.setHeaderText(valueDescription.getLabel(context));
      dialog.setResources(resources, 11);
      dialog.setHasSearch(true);
      ((ActMoment)context).showDialogFragment(dialog, "fragment_places");
    }
  }

  /**
   * Zeichnet den BARCODE Picker im Activity
   */
  private void showBARCODE()
  {
    PickerDialogHandler.ExternalInputDialog dialog = PickerDialogHandler.ExternalInputDialog.newInstance(this);
    dialog.setType(15);
    // len2 0 or 1 chooses the input mode; any other len2 keeps the dialog's default.
    if (valueDescription.getLen2() == 0)
      dialog.setInputMode(0);
    else if (valueDescription.getLen2() == 1)
      dialog.setInputMode(1);

    if (value != null && value.getValue() != null)
      dialog.setText(value.getValue());

    dialog.setHeaderIcon(R.drawable.ic_barcode_scan_white_48dp);
    dialog.setHeaderText(valueDescription.getLabel(context));
    ((ActMoment)context).showDialogFragment(dialog, "fragment_barcode");
  }

  /**
   * Zeichnet den NFC Picker im Activity
   */
  private void showNFCOptions()
  {
    // Same setup as showBARCODE, with type 16 so that onExternalInputClicked opens the NFC reader.
    PickerDialogHandler.ExternalInputDialog dialog = PickerDialogHandler.ExternalInputDialog.newInstance(this);
    dialog.setType(16);
    if (valueDescription.getLen2() == 0)
      dialog.setInputMode(0);
    else if (valueDescription.getLen2() == 1)
      dialog.setInputMode(1);

    if (value != null && value.getValue() != null)
      dialog.setText(value.getValue());

    dialog.setHeaderIcon(R.drawable.ic_tag_text_outline_blue_24dp);
    dialog.setHeaderText(valueDescription.getLabel(context));
    ((ActMoment)context).showDialogFragment(dialog, "fragment_nfc");
  }

  /**
   * Handles the photo action for a PHOTO element Must be called from the ActMoment!!
   */
  public void showPHOTO()
  {
    FormDialogHandler.PhotoViewerDialog dialog = FormDialogHandler.PhotoViewerDialog.newInstance(this);
    dialog.setValue(value, valueDescription);
    // The photo viewer opens read-only; deleting goes through onDeletePhoto.
    dialog.setDeleteEnabled(false);
    ((ActMoment)context).showDialogFragment(dialog, "fragment_photo");
  }

  /**
   * Zeichnet den PLUSMIUS Dialog im Activity
   *
   * @param type
   * - the type sub type constant indicating the ValueDescription DataType of this dialog
   */
  private void showPLUSMINUSPicker(int type)
  {
    PickerDialogHandler.PlusMinusPickerDialog dialog = PickerDialogHandler.PlusMinusPickerDialog.newInstance(this);
    dialog.setType(type);

    dialog.setHeaderIcon(R.drawable.ic_counter_blue_24dp);
    dialog.setHeaderText(valueDescription.getLabel(context));

    // With a current slot and type-2 extensions, the picker is configured from task-dependent
    // values instead of len1 and len2.
    if (((ActFormInstance)context).getActSlot() != null && valueDescription.hasValueExtensions()
        && valueDescription.getValueExtensionsForType(2).size() > 0)
    {
      String min = null;
      String max = null;
      int numPickers = 0;
      int comma = 0;
      for (ValueExtension ref : valueDescription.getValueExtensionsForType(2))
      {
        // Unlike the text dialogs, bounds are passed as the unparsed strings resolved from the
        // task.
        if (ref.getOpCode() != null && (ref.getOpCode().equals("LEQ") || ref.getOpCode().equals("LT")))
        {
          max = ValueExtensionHandler.getTaskDependencyValue(ref, ((ActFormInstance)context).getActSlot().getTask());
        }
        else if (ref.getOpCode() != null && (ref.getOpCode().equals("GEQ") || ref.getOpCode().equals("GT")))
        {
          min = ValueExtensionHandler.getTaskDependencyValue(ref, ((ActFormInstance)context).getActSlot().getTask());
        }
        else if (ref.getOpCode() != null && ref.getOpCode().equals("LEN1"))
        {
          String numPick = ValueExtensionHandler.getTaskDependencyValue(ref, ((ActFormInstance)context).getActSlot().getTask());
          if (numPick != null)
            numPickers += ParserHelper.parseInt(numPick);
        }
        else if (ref.getOpCode() != null && ref.getOpCode().equals("LEN2"))
        {
          String numPick = ValueExtensionHandler.getTaskDependencyValue(ref, ((ActFormInstance)context).getActSlot().getTask());
          if (numPick != null)
          {
            numPickers += ParserHelper.parseInt(numPick);
            comma = ParserHelper.parseInt(numPick);
          }
        }
      }
      if (min != null || max != null)
        dialog.setMinMax(min, max);

      // Without LEN1 or LEN2, the number of pickers follows the length of the maximum, e.g. "999"
      // gives 3.
      if (numPickers > 0)
        dialog.setNumPickers(numPickers);
      else if (max != null)
        dialog.setNumPickers(String.valueOf(max).length());

      if (comma > 0)
        dialog.setNumComma(comma);

      dialog.setAllowSwitchToPMPicker(true);
    }
    else
    {
      // Without extensions, integers use len1 as the digit count. Decimals use len1 + len2, e.g. 3
      // and 2 give 5 pickers with 2 after the comma.
      if (type == 1 && valueDescription.getLen1() != 0)
      {
        dialog.setNumPickers(valueDescription.getLen1());
      }
      else if (type == 2 && (valueDescription.getLen1() != 0 || valueDescription.getLen2() != 0))
      {
        dialog.setNumPickers((valueDescription.getLen1() + valueDescription.getLen2()));
        if (valueDescription.getLen2() > 0)
          dialog.setNumComma(valueDescription.getLen2());
      }
    }

    // An empty value falls back to the last value in the form, then to the default; the default is
    // used even if it is null.
    if (value.getValue() != null && !value.getValue().equals(""))
    {
      dialog.setText(value.getValue());
    }
    else
    {
      String defValue = null;
      Value val = FormDataHandler.getInstance().getCurrentFormInfo().getLastValueForValueDescription(valueDescription.getId());

      if (val != null)
        defValue = val.getValue();
      else
        defValue = getDefaultValue();

      dialog.setText(defValue);
    }

    if (valueDescription.getUnitLabel() != null && !valueDescription.getUnitLabel().equals(""))
      dialog.setTextLabel(valueDescription.getUnitLabel());

    if (valueDescription.hasValueExtensions())
    {
      View reference = createReferenceView();
      if (reference != null)
        dialog.setAddditionalView(reference);
    }

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // Here the constraint warning comes from a preference, not from the CONSTRAINTWARNING node
    // used by the text dialogs.
    dialog.setConstraintWarning(prefs.getBoolean("VALUE_CONSTRAINT_WARNING", false));
    ((ActMoment)context).showDialogFragment(dialog, "pmpicker_dialog");
  }

  /**
   * Zeichnet den Signature Dialog im Activity
   */
  private void showSIGN()
  {
    PickerDialogHandler.SignaturePickerDialog dialog = PickerDialogHandler.SignaturePickerDialog.newInstance(this);
    dialog.setHeaderText(valueDescription.getLabel());
    // len1 is the name mode; when it is positive and no customer name is used, the default value
    // becomes the signer name.
    dialog.setNameMode(valueDescription.getLen1());
    // With len2 equal to 1 in a slot context, the task customer's name is proposed as signer.
    if (context instanceof ActFormInstance && ((ActFormInstance)context).getActSlot() != null && valueDescription.getLen2() == 1)
    {
      Resource contact = ((ActFormInstance)context).getActSlot().getTask().getCustomer();
      if (contact != null)
        dialog.setSignatureName(contact.getName());
    }
    else if (valueDescription.getLen1() > 0)
    {
      dialog.setSignatureName(getDefaultValue());
    }

    // Optional info text is shown with the signature pad.
    if (!TextUtils.isEmpty(valueDescription.getSignatureInfo()))
      dialog.setSignatureText(valueDescription.getSignatureInfo());

    ((ActMoment)context).showDialogFragment(dialog, "frag_pick_signature");
  }

  /**
   * Erzeugt den Signature Dialog
   *
   * @param mAlertDialogBuilder - the builder of the dialog
   * @param mainLayout - the layout the signature is added to
   */
  private void createSIGNDialog(AlertDialog.Builder mAlertDialogBuilder, LinearLayout mainLayout)
  {
    if (!rework)
    {
      // Wenn nicht rework
      Display sidisp = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      // The signature pad is sized from the display, so it cannot exceed the screen.
      int displayWidth = sidisp.getWidth();
      int displayHeight = sidisp.getHeight();

      Log.i("VALUE", "SIGN WIDTH: " + displayWidth + " HEIGHT: " + displayHeight);

      // wenn keine Unterschrifts Namens Referenz gefunden wurde
      if (signatureName == null && valueDescription.hasValueExtensions())
        signatureName = extHandler.getSignatureNameReference();

      ArrayList<String> refs = new ArrayList<String>();
      if (valueDescription.hasValueExtensions() && extHandler != null)
        refs = extHandler.getSignReferences();

      // The pad takes 90% of the width and 80% of the height, e.g. 1080x1920 pixels gives
      // 972x1536.
      sign = new Signature(context, getDefaultValue(), signatureName, refs, (int)(displayWidth * 0.9), (int)(displayHeight * 0.8));
      LinearLayout signlayout = new LinearLayout(context);
      signlayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
      signlayout.setGravity(Gravity.CENTER);
      signlayout.addView(sign);
      mainLayout.addView(signlayout);
      mAlertDialogBuilder.setView(mainLayout);

      // bei Fortfahren an speicherung weiterleiten
      mAlertDialogBuilder.setPositiveButton(R.string.Menu_Accept, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id)
        {
          // The drawing is stored as a Base64 PNG. Saving is deferred: the dialog is cancelled,
          // and the cancel listener runs handleDialogResult.
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          sign.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, baos);
          byte[] signdata = baos.toByteArray();
          recordedVal = new String(Base64Coder.encode(signdata));
          doResultHandle = true;
          dialog.cancel();
        }
      });
      // wenn Unterschrifts Name geändert wird
      if (signatureName != null)
      {
        // Only offered when a signer name exists; the cancel then leads to the change-name dialog
        // instead of saving.
        mAlertDialogBuilder.setNeutralButton(R.string.Menu_ChangeName, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id)
          {
            showSignName = true;
            dialog.cancel();
          }
        });
      }
    }
    else
    {
      // Bei rework die vorhandene Unterschrift anzeigen
      byte[] mCurrVal = Base64Coder.decode(value.getValue());
      Bitmap img = BitmapFactory.decodeByteArray(mCurrVal, 0, mCurrVal.length);
      ImageView iv = new ImageView(context);
      iv.setImageBitmap(img);
      iv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
      mainLayout.addView(iv);
      mAlertDialogBuilder.setView(mainLayout);

      // Bei Änderungen der Unterschrift
      mAlertDialogBuilder.setPositiveButton(R.string.Menu_Change, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id)
        {
          // Leaving rework mode and removing dialog 24 before showing it makes the activity
          // rebuild it with a fresh signature pad.
          rework = false;
          doResultHandle = false;
          context.removeDialog(24);
          context.showDialog(24);
        }
      });
    }
  }

  private Dialog createChangeSignNameDialog(AlertDialog.Builder mAlertDialogBuilder)
  {
    mAlertDialogBuilder.setTitle(ActMoment.getCustomString(context, R.string.Menu_ChangeName));

    LinearLayout mainLayout = generateMasterLayout();

    input = new EditText(context);
    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    // The default signer name is only a hint, so the user types over an empty field; a real name
    // is prefilled.
    if (signatureName.equals(ActMoment.getCustomString(context, R.string.SIGN_NAME)))
    {
      input.setHint(signatureName);
    }
    else
    {
      input.setText(signatureName);
    }
    // cursor auf das ende setzten
    input.setSelection(input.getText().length());
    mainLayout.addView(input, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
    mAlertDialogBuilder.setView(mainLayout);

    mAlertDialogBuilder.setPositiveButton(R.string.Menu_Fertig, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id)
      {
        // Wenn gefüllt
        if (!input.getText().toString().equals(""))
        {
          signatureName = input.getText().toString();
        }
        // Both buttons set isChangeSignName so that the cancel listener's removeDialog reopens
        // signature dialog 24.
        input = null;
        isChangeSignName = true;
        dialog.cancel();
      }
    });

    mAlertDialogBuilder.setNegativeButton(R.string.Menu_Back, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id)
      {
        isChangeSignName = true;
        dialog.cancel();
      }
    });

    addCancelListener(mAlertDialogBuilder);
    return mAlertDialogBuilder.create();
  }

  /**
   * Erzeugt den View-Dialog
   *
   * @return Dialog : der AlertDialog
   */
  private Dialog createViewDialog()
  {
    AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(context);
    // Titel des Dialogs setzen

    mAlertDialogBuilder.setTitle(valueDescription.getLabel());

    LinearLayout mainLayout = generateMasterLayout();

    // Types 11 and 10 store Base64 image data and are shown as a picture; every other type is
    // shown as its display text.
    if (valueDescription.getType() == 11 || valueDescription.getType() == 10)
    {
      byte[] mCurrVal = Base64Coder.decode(value.getValue());
      Bitmap img = BitmapFactory.decodeByteArray(mCurrVal, 0, mCurrVal.length);
      ImageView iv = new ImageView(context);
      iv.setImageBitmap(img);
      mainLayout.addView(iv);
    }
    else
    {
      TextView text = new TextView(context);
      text.setText(value.getDisplayValueForDescription(valueDescription, context, false));
      mainLayout.addView(text, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
    }
    mAlertDialogBuilder.setView(mainLayout);

    // Ok only cancels, so the shared cancel listener still cleans up the dialog.
    mAlertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id)
      {
        dialog.cancel();
      }
    });
    addCancelListener(mAlertDialogBuilder);
    return mAlertDialogBuilder.create();
  }

  /**
   * Handles the dialog result and forwards it to the db.
   */
  public void handleDialogResult()
  {
    // Einstellen der geänderten Signaturname Überschrift
    if (dialogType == 24)
    {
      // For the signature dialog the signer name is written into the value config before saving,
      // creating an xmlValues root and a signName node when they are missing.
      kXMLElement xml = value.getValueConfig();

      if (xml == null)
      {
        xml = new kXMLElement();
        xml.setTagName("xmlValues");
      }

      if (xml.get_kXMLNode("signName") != null)
      {
        xml.get_kXMLNode("signName").setContent(signatureName);
      }
      else
      {
        kXMLElement sign = new kXMLElement();
        sign.setTagName("signName");
        sign.setContent(signatureName);

        xml.addChild(sign);
      }
      value.setValueConfig(xml);
    }

    saveValue();
  }

  public void saveValue()
  {
    saveValue(false);
  }

  public void saveValue(boolean forceSave)
  {
    // An empty answer is only saved when forced; otherwise only the form workflow advances.
    // Callers force the save when an empty value should overwrite the stored one.
    if (TextUtils.isEmpty(recordedVal) && !forceSave)
    {
      ((ActFormInstance)context).checkNextWorkflowStepAfterValueEdit(valueDescription);
    }
    else
    {
      value.setValue(recordedVal);

      // Only a non-null key replaces the existing key.
      if(recordedKey != null) {
        value.setKey(recordedKey);
      }

      // The timestamp comes from the Controller clock, the same source used for every save in this
      // handler.
      value.setTimeStamp(new Date(Controller.get().clock_getCurrentTimeMillis()));
      ((ActFormInstance)context).saveValue(value, valueDescription);
      // Both recorded fields are cleared so the next dialog on this handler starts empty.
      recordedVal = null;
      recordedKey = null;
      ((ActFormInstance)context).refreshView(false);
    }
  }

  /**
   * Removes a value from the database.
   */
  private void removeValue()
  {
    ((ActFormInstance)context).deleteValue(value);
  }

  /**
   * Removes the dialog and all necessary references
   */
  public void removeDialog()
  {
    // After removing the current dialog, at most one follow-up opens: the change-name dialog takes
    // precedence over reopening the signature dialog.
    context.removeDialog(getDialogType());
    // Falls Unterschrift erlaubt wurde Namenswechsel Dialog anzeigen
    if (showSignName)
    {
      context.showDialog(28);
      showSignName = false;
      // Falls Unterschriftsname geändert wurde Zeichen Dialog erneut anzeigen
    }
    else if (isChangeSignName)
    {
      context.showDialog(24);
      isChangeSignName = false;
    }
  }

  /**
   * Return the default value for this handler
   *
   * @return the default value of the handler
   */
  private String getDefaultValue()
  {
    // A non-empty description default takes precedence. Otherwise the type-3 extensions resolve a
    // default for the value's struct id. Without either, null is returned.
    if (valueDescription.getVdDefault() != null && !valueDescription.getVdDefault().equals(""))
    {
      return valueDescription.getVdDefault();
    }
    else if (valueDescription.hasValueExtensions() && valueDescription.getValueExtensionsForType(3).size() > 0)
    {
      // Same lazy construction as in createReferenceView, so whichever method runs first creates
      // the shared handler.
      if (extHandler == null)
      {
        extHandler = new ValueExtensionHandler(context);
        if (((ActFormInstance)context).getActSlot() != null)
          extHandler.setSlot(((ActFormInstance)context).getActSlot().getTask());
        extHandler.setValueExtension(valueDescription.getValueExtensions());
      }
      return extHandler.getDefaultReference(value.getStruct_oid());
    }
    return null;
  }

  /**
   * Checks if the Min Max has to be checked
   *
   * @param dialog
   * @param type
   * @return checkIfDialog : if the dialog is handled as Min Max dialog
   */
  private boolean checkVehicleMinMaxRef(PickerDialogHandler.TextPickerDialog dialog, int type)
  {
    // Only descriptions referencing driving hours or mileage take part.
    if (!valueDescription.hasVehicleDrivingHoursReference() && !valueDescription.hasVehicleMilageReference())
    {
      return false;
    }
    else
    {
      try
      {
        // The last entry text is the one handleLastEntry put into the dialog; without it no bounds
        // are set and the method returns false.
        String lastEntryValue = dialog.getLastEntryText();
        if (lastEntryValue != null)
        {
          // A driving-hours constraint takes precedence over a mileage constraint, and its own
          // maximum difference is passed to the dialog.
          String constraint = valueDescription.hasVehicleDrivingHoursConstraintReference();
          if (constraint != null)
          {
            dialog.setMaxDiff(valueDescription.getVehicleDrivingHoursMaxDiff());
            // GREATER makes the last reading the minimum and len2 the maximum: last 12000 with
            // len2 0 gives the range 12000 to 0. LOWER makes len1 the minimum and the last reading
            // the maximum.
            if (constraint.equals("GREATER"))
            {
              if (type == 0)
                dialog.setMinMax(ParserHelper.parseInt(lastEntryValue),
                    valueDescription.getLen2() != 0 ? valueDescription.getLen2() : 0);
              else if (type == 9)
                dialog.setMinMax(ParserHelper.parseDouble(lastEntryValue),
                    valueDescription.getLen2() != 0 ? valueDescription.getLen2() : 0.0);

              return true;
            }
            else if (constraint.equals("LOWER"))
            {
              // A constraint other than GREATER or LOWER falls through to false, so the caller
              // applies its own bounds.
              if (type == 0)
                dialog.setMinMax(valueDescription.getLen1() != 0 ? valueDescription.getLen1() : 0,
                    ParserHelper.parseInt(lastEntryValue));
              else if (type == 9)
                dialog.setMinMax(valueDescription.getLen1() != 0 ? valueDescription.getLen1() : 0.0,
                    ParserHelper.parseDouble(lastEntryValue));

              return true;
            }
          }
          else
          {
            // The mileage constraint is only checked when no driving-hours constraint exists.
            constraint = valueDescription.hasVehicleMilageConstraintReference();
            if (constraint != null)
            {
              dialog.setMaxDiff(valueDescription.getVehicleMilageMaxDiff());
              if (constraint.equals("GREATER"))
              {
                if (type == 0)
                  dialog.setMinMax(ParserHelper.parseInt(lastEntryValue),
                      valueDescription.getLen2() != 0 ? valueDescription.getLen2() : 0);
                else if (type == 9)
                  dialog.setMinMax(ParserHelper.parseDouble(lastEntryValue),
                      valueDescription.getLen2() != 0 ? valueDescription.getLen2() : 0.0);

                return true;
              }
              else if (constraint.equals("LOWER"))
              {
                if (type == 0)
                  dialog.setMinMax(valueDescription.getLen1() != 0 ? valueDescription.getLen1() : 0,
                      ParserHelper.parseInt(lastEntryValue));
                else if (type == 9)
                  dialog.setMinMax(valueDescription.getLen1() != 0 ? valueDescription.getLen1() : 0.0,
                      ParserHelper.parseDouble(lastEntryValue));

                return true;
              }
            }
          }
        }
      }
      catch (Exception e)
      {
        Logger.warning(e.getMessage());
        return false;
      }
    }
    return false;
  }

  /**
   * Handles the last entry for the given picker dialog depending on the attached VD.
   *
   * @param dialog
   * - the dialog to handle
   *
   * @return handled - indicates if a last entry has set to the dialog
   */
  private boolean handleLastEntry(PickerDialogHandler.TextPickerDialog dialog)
  {
    // Returns true when a last entry was placed in the dialog, which makes the callers skip the
    // default value.
    VehicleInfo info = ((MomentApp)context.getApplication()).getVehicleInfo();
    if (valueDescription == null)
      return false;

    boolean drivingHourRef = valueDescription.hasVehicleDrivingHoursReference();
    boolean mileageRef = valueDescription.hasVehicleMilageReference();
    // With vehicle information, the current engine hours or mileage become the last entry, engine
    // hours first, with a fixed maximum difference of "500".
    if (info != null)
    {
      if (drivingHourRef)
      {
        int engineHours = info.getCurrentEngineHours();
        dialog.setLastEntryText(String.valueOf(engineHours));
        // The date comes from the form entry when the current reading came from a form; otherwise
        // it comes from telematics and is labelled as a CAN reading.
        boolean formEngineHours = info.isFormEngineHours(engineHours);

        dialog.setLastEntryDate(formEngineHours ? info.getEngineHoursDate() : info.getTelematicsEngineHoursDate());
        dialog.setMaxDiff("500");
        dialog.setLastEntryLabel(formEngineHours ? null : context.getString(R.string.VALUE_LAST_CAN));
        return true;
      }
      else if (mileageRef)
      {
        int mileage = info.getCurrentMileage();
        dialog.setLastEntryText(String.valueOf(mileage));
        boolean formMileage = info.isFormMileage(mileage);
        dialog.setLastEntryDate(formMileage ? info.getMileageDate() : info.getTelematicsMileageDate());
        dialog.setMaxDiff("500");
        dialog.setLastEntryLabel(formMileage ? null : context.getString(R.string.VALUE_LAST_CAN));
        return true;
      }
    }
    else
    {
      // Without vehicle information, only descriptions without vehicle references show the last
      // non-empty value recorded in this form.
      if (valueDescription != null && !drivingHourRef && !mileageRef)
      {
        Value value = FormDataHandler.getInstance().getCurrentFormInfo().getLastValueForValueDescription(valueDescription.getId());
        if (value != null && !TextUtils.isEmpty(value.getValue()))
        {
          dialog.setLastEntryText(value.getValue());
          dialog.setLastEntryDate(value.getTimeStamp().getTime());
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Erzeugt die Aktivitätenansicht für EditDialog
   */
  private LinearLayout initActivityRefView()
  {
    LinearLayout root = new LinearLayout(context);
    root.setId(R.id.LLLayoutRefAct);
    root.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    root.setGravity(Gravity.CENTER);
    root.setOrientation(LinearLayout.VERTICAL);

    // The form's id is used as slot id to load the task with all its activities; without it the
    // list stays empty.
    UUID slotID = ((ActFormInstance)context).getId();
    List<TaskActivity> activities = new ArrayList<TaskActivity>();
    List<TaskActivity> shownActivities = new ArrayList<TaskActivity>();
    if (slotID != null)
    {
      activities = DaoFactory.getInstance().createTaskDao().getTaskWithAllData(DaoFactory.getInstance().createTaskSlotDao().getSingleWithAllInfo(slotID, context).getTaskID(), context).getActivities();
    }

    if (activities != null)
    {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      // The preference TASKACTIVITY_SHOWMODE decides which entries count: 0 all entries, 2 those
      // of this slot, 1 those of the current user. An activity with no counted entry is hidden.
      int showMode = prefs.getInt("TASKACTIVITY_SHOWMODE", 0);
      // Aktivitäten welche keine Einträge haben werden versteckt
      for (TaskActivity act : activities)
      {
        boolean showAct = true;
        if (showMode == 0 && act.getEntries().size() <= 0)
          showAct = false;
        if (showMode == 2 && act.getEntriesForSlot(slotID).size() <= 0)
          showAct = false;
        if (showMode == 1 && act.getEntriesForUser(Controller.get().Mosys_GetParkey()).size() <= 0)
          showAct = false;

        if (showAct == true)
        {
          shownActivities.add(act);
        }
      }

      if (shownActivities.size() > 0)
      {
        LayoutInflater infl = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout header = (RelativeLayout)infl.inflate(R.layout.task_entry_header, root, false);
        ((TextView)header.findViewById(R.id.TAEHTextDate)).setText(ActMoment.getCustomString(context, R.string.Menu_Activities));
        ((ImageView)header.findViewById(R.id.TAEHImageDate)).setImageResource(R.drawable.icon_edit_color);

        // The industrial time preference defaults to true, which switches the duration header to
        // the short hour label.
        boolean timeInIndustrial = prefs.getBoolean("TASKACTIVITY_TIMEINDUSTRIAL", true);
        if (timeInIndustrial)
        {
          ((TextView)header.findViewById(R.id.TAETextDuration)).setText(ActMoment.getCustomString(context, R.string.T_HourShort));
        }
        root.addView(header);

        ListView activityList = new ListView(context);
        TActSummaryListAdapter adapter = new TActSummaryListAdapter(context, R.layout.task_entry_item, shownActivities, slotID);
        activityList.setAdapter(adapter);
        root.addView(activityList);
        // The footer total adds the durations of the same entries that decided visibility.
        int durationMinutes = 0;
        for (TaskActivity activity : shownActivities)
        {
          List<TaskActivityEntry> entries = null;
          if (showMode == 0)
            entries = activity.getEntries();
          else if (showMode == 2)
            entries = activity.getEntriesForSlot(slotID);
          else if (showMode == 1)
            entries = activity.getEntriesForUser(Controller.get().Mosys_GetParkey());
          if (!EntityHelper.listIsNullOrEmpty(entries))
          {
            for (TaskActivityEntry entry : entries)
              durationMinutes = durationMinutes + entry.getDurationMinutes();
          }
        }
        String time = "";
        // Industrial format shows hours with a hundredths fraction: 135 minutes gives "2,25" and
        // 65 minutes gives "1,08". Otherwise it shows "HH:MM", e.g. 135 gives "02:15".
        if (timeInIndustrial)
        {
          int hours = durationMinutes / 60;
          time += hours + ",";
          int minutes = (durationMinutes % 60) * 100 / 60;
          if (minutes < 10)
            time += "0";
          time += minutes;
        }
        else
        {
          int hours = durationMinutes / 60;
          if (hours < 10)
            time += "0";
          time += hours + ":";
          int minutes = durationMinutes % 60;
          if (minutes < 10)
            time += "0";
          time += minutes;
        }
        LinearLayout footer = (LinearLayout)infl.inflate(R.layout.task_entry_footer, root, false);
        ((TextView)footer.findViewById(R.id.TAEFTextDuration)).setText(time);
        root.addView(footer);
        // The handler is non-null here because createEditDialog only calls this method when it
        // exists; the flag tells the header to offer the Activities button.
        extHandler.setHasAcitivityRefs(true);
        return root;
      }
    }
    return null;
  }

  /**
   * Method from the OnClickListener Interface
   */
  @Override
  public void onClick(View view)
  {
    // Details hides every panel of the master layout and then shows only the reference scroll view
    // with its details part, hiding the main references; Back becomes available.
    if (view.getId() == R.id.BtnDetails)
    {
      for (int i = 0; i < ((LinearLayout)actDialog.findViewById(R.id.LLMaster)).getChildCount(); i++)
      {
        ((LinearLayout)actDialog.findViewById(R.id.LLMaster)).getChildAt(i).setVisibility(View.GONE);
      }

      actDialog.findViewById(R.id.SVLayoutRefMaster).setVisibility(View.VISIBLE);

      if (extHandler != null && extHandler.hasMainRefs())
        actDialog.findViewById(R.id.LLLayoutRefMain).setVisibility(View.GONE);

      actDialog.findViewById(R.id.LLLayoutRefDetails).setVisibility(View.VISIBLE);
      actDialog.findViewById(R.id.BtnDetails).setVisibility(View.GONE);
      actDialog.findViewById(R.id.BtnBack).setVisibility(View.VISIBLE);

      if (extHandler != null && extHandler.hasActivityRefs())
        actDialog.findViewById(R.id.BtnActivity).setVisibility(View.VISIBLE);

      // A view with id -1 is hidden as well, if one is present.
      if(actDialog.findViewById(-1) != null)
        actDialog.findViewById(-1).setVisibility(View.GONE);

    }
    else if (view.getId() == R.id.BtnActivity)
    {
      // Activities hides every panel except the activity list; Details stays reachable when detail
      // references exist.
      for (int i = 0; i < ((LinearLayout)actDialog.findViewById(R.id.LLMaster)).getChildCount(); i++)
      {
        ((LinearLayout)actDialog.findViewById(R.id.LLMaster)).getChildAt(i).setVisibility(View.GONE);
      }
      actDialog.findViewById(R.id.BtnActivity).setVisibility(View.GONE);
      actDialog.findViewById(R.id.LLLayoutRefAct).setVisibility(View.VISIBLE);
      actDialog.findViewById(R.id.BtnBack).setVisibility(View.VISIBLE);
      if (extHandler != null && extHandler.hasDetailRefs())
        actDialog.findViewById(R.id.BtnDetails).setVisibility(View.VISIBLE);

      if(actDialog.findViewById(-1) != null)
        actDialog.findViewById(-1).setVisibility(View.GONE);
    }
    else if (view.getId() == R.id.BtnBack)
    {
      // Back makes all panels visible again and then re-hides the details and activity parts,
      // restoring the initial layout.
      for (int i = 0; i < ((LinearLayout)actDialog.findViewById(R.id.LLMaster)).getChildCount(); i++)
      {
        ((LinearLayout)actDialog.findViewById(R.id.LLMaster)).getChildAt(i).setVisibility(View.VISIBLE);
      }
      if (extHandler != null && (extHandler.hasMainRefs() || extHandler.hasDetailRefs()))
        actDialog.findViewById(R.id.SVLayoutRefMaster).setVisibility(View.VISIBLE);

      if (extHandler != null && extHandler.hasDetailRefs())
      {
        actDialog.findViewById(R.id.LLLayoutRefDetails).setVisibility(View.GONE);
        actDialog.findViewById(R.id.BtnDetails).setVisibility(View.VISIBLE);
      }
      if (extHandler != null && extHandler.hasMainRefs())
        actDialog.findViewById(R.id.LLLayoutRefMain).setVisibility(View.VISIBLE);

      if (extHandler != null && extHandler.hasActivityRefs())
      {
        actDialog.findViewById(R.id.LLLayoutRefAct).setVisibility(View.GONE);
        actDialog.findViewById(R.id.BtnActivity).setVisibility(View.VISIBLE);
      }
      actDialog.findViewById(R.id.BtnBack).setVisibility(View.GONE);

    }
  }

  public String handleBarcodeString(String barcode)
  {
    // The SUBSTRING node holds "start:end". A part containing LEN counts from the end, using the
    // number after its first four characters, and a bare "LEN" end means the full length. For
    // example, with barcode "0123456789" and "LEN-3:LEN", start is 10-3 = 7 and the result is
    // "789".
    if (valueDescription.getXMLNode("SUBSTRING") != null)
    {
      String[] values = valueDescription.getXMLNode("SUBSTRING").getContents().split(":");
      int beginIndex = 0;
      int endIndex = barcode.length();

      if (values[0].contains("LEN"))
        beginIndex = barcode.length() - ParserHelper.parseInt(values[0].substring(4));
      else
        beginIndex = ParserHelper.parseInt(values[0]);

      if (values[1].contains("LEN"))
        if (values[1].length() > 3)
          endIndex = barcode.length() - ParserHelper.parseInt(values[1].substring(4));
        else
          endIndex = barcode.length();
      else
        endIndex = ParserHelper.parseInt(values[1]);

      barcode = barcode.substring(beginIndex, endIndex);
      return barcode;
    }
    else
    {
      return barcode;
    }
  }

  /**
   * A convenience method for getting audio file data from URL
   *
   * @param fileUrl - the URL to the file
   * @return byte[] containing the file data if file exists and can be read
   */
  private byte[] getAudioData(String fileUrl)
  {
    if (TextUtils.isEmpty(fileUrl))
    {
      Logger.info("Could not load Audio File. Url is empty.");
      return null;
    }
    File file = new File(fileUrl);

    ByteArrayOutputStream bos;
    try
    {
      FileInputStream fis = new FileInputStream(file);
      bos = new ByteArrayOutputStream();
      int bytesRead;
      // Reads the file in 512-byte chunks into memory.
      byte[] buffer = new byte[512];
      try
      {
        while ((bytesRead = fis.read(buffer)) != -1)
        {
          bos.write(buffer, 0, bytesRead);
        }
      }
      finally
      {
        fis.close();
      }
      byte[] data = bos.toByteArray();
      bos.close();
      Log.i("AUDIO", "AUDIO DATA LOADED: " + (data.length / 1024) + " KBs");
      return data;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Deletes the data from the given URL
   *
   * @param fileUrl - the URL to delete
   */
  private void deleteAudioData(String fileUrl)
  {
    if (TextUtils.isEmpty(fileUrl))
      return;
    File file = new File(fileUrl);
    // Only logs on success; a failed delete is silent.
    if (file.delete())
      Log.i("AUDIO", "DATA DELETED!");
  }

  @Override
  public void OnListElementsPicked(List<Item> items)
  {
    // Previous rework values are deleted before the new selection is stored.
    if (rework)
    {
      for (Value val : reworkValues)
        ((ActFormInstance)context).deleteValue(val);
    }

    // An optional list with nothing selected only clears recordedVal and returns, so nothing is
    // saved, the view is not refreshed and the workflow does not advance.
    if (!valueDescription.isMandatory() && (items == null || items.size() == 0))
    {
      recordedVal = "";
      return;
    }

    for (Item item : items)
    {
      if (item.isSelected())
      {
        // Each selected item is saved as its own clone of the bound value.
        Value saveVal = value.clone();
        // In simulation mode the item's iKey is preferred as key when present; otherwise the item
        // id is used.
        if (((ActFormInstance)context).isSimulationMode() && !TextUtils.isEmpty(item.getiKey()))
        {
          saveVal.setKey(item.getiKey());
        }
        else
        {
          saveVal.setKey(item.getId().toString());
        }

        // Structured items store a fixed text instead of their item value.
        saveVal.setValue(item.isStruct() ? "Daten erfasst" : item.getiValue());

        // Description and iKey are kept in an xmlValues config under DESC and KEY, and empty
        // strings are left out.
        if (item.getDescription() != null || item.getiKey() != null)
        {
          kXMLElement item_xml = new kXMLElement();
          item_xml.setTagName("xmlValues");

          if (item.getDescription() != null && !item.getDescription().equals(""))
          {
            kXMLElement item_desc = new kXMLElement();
            item_desc.setTagName("DESC");
            item_desc.setContent(item.getDescription());
            item_xml.addChild(item_desc);
          }

          if (item.getiKey() != null && !item.getiKey().equals(""))
          {
            kXMLElement item_desc = new kXMLElement();
            item_desc.setTagName("KEY");
            item_desc.setContent(item.getiKey());
            item_xml.addChild(item_desc);
          }

          saveVal.setValueConfig(item_xml);
        }

        if (item.getIntParam() != 0)
        {
          if (saveVal.getValueConfig() == null)
          {
            kXMLElement xml = new kXMLElement();
            xml.setTagName("xmlValues");
            saveVal.setValueConfig(xml);
          }

          kXMLElement finishTimerXML = new kXMLElement();
          finishTimerXML.setTagName("FINISHTIMER");
          // The finish timer is an absolute time in milliseconds: an item parameter of 15 adds 15
          // * 60000 = 900000 ms to the current clock.
          finishTimerXML.setContent(String.valueOf(Controller.get().clock_getCurrentTimeMillis() + item.getIntParam() * 60000L));

          saveVal.getValueConfig().addChild(finishTimerXML);
        }
        saveVal.setTimeStamp(new Date(Controller.get().clock_getCurrentTimeMillis()));

        // For one specific var key the item parameter also starts the form's finish timer.
        if (!TextUtils.isEmpty(valueDescription.getVarKey()) && valueDescription.getVarKey().equals("Tatbestand"))
          ((ActFormInstance)context).setFinishTimer(item.getIntParam());
        ((ActFormInstance)context).saveValue(saveVal, valueDescription, false, true);
        // The selection is reset so that the item list can be reused without stale marks.
        item.setSelected(false);

        // Item den Favoriten hinzufügen
        ((MomentApp)context.getApplication()).getFavoriteHandler().addFavorite(item);
      }
    }
    ((ActFormInstance)context).refreshView(false);
    ((ActFormInstance)context).checkNextWorkflowStepAfterValueEdit(valueDescription);
  }

  @Override
  public void OnComboBoxFilled(String value)
  {
    if (rework)
    {
      for (Value val : reworkValues)
        ((ActFormInstance)context).deleteValue(val);
    }
    Value localValue = this.value.clone();
    localValue.setValue(value);
    // The MANUAL_ENTRY key marks free text, which showLIST uses to prefill the alternative field
    // in rework.
    localValue.setKey("MANUAL_ENTRY");
    localValue.setTimeStamp(new Date(Controller.get().clock_getCurrentTimeMillis()));
    ((ActFormInstance)context).saveValue(localValue, valueDescription);
    ((ActFormInstance)context).refreshView(false);
  }

  /**
   * Dismissing an on-entry list discards the whole form.
   */
  @Override
  public void OnListDismissed()
  {
    // Falls der Dialog on entry ist muss das aktuelle formular gelöscht werden
    if (valueDescription.isOnEntry())
      ((ActFormInstance)context).deleteForm();
  }

  /**
   * Method from the OnTextPickedListener Interface
   */
  @Override
  public void onTextPicked(String text)
  {
    // If no text and value can be empty, save the empty value.
    // If no text and value is mandatory, remove old value in rework case, otherwise perform next workflow step in form instance.
    // If there is text, handle dialog result.
    if (!valueDescription.isMandatory() && TextUtils.isEmpty(text))
    {
      recordedVal = "";
      saveValue(true);
    }
    else if (!TextUtils.isEmpty(text))
    {
      recordedVal = text;
      handleDialogResult();
    }
    else if (rework)
    {
      // A mandatory empty answer in rework removes the old value instead of keeping it.
      removeValue();
      ((ActFormInstance)context).refreshView(false);
    }
    else
    {
      ((ActFormInstance)context).checkNextWorkflowStepAfterValueEdit(valueDescription);
    }
  }

  @Override
  public void onTextDismissed()
  {
    ((ActFormInstance)context).onTextDismissed();
  }

  @Override
  public void afterTextChanged(String text)
  {
    ((ActFormInstance)context).afterTextChanged(text);
  }

  @Override
  public void onChecked(boolean isChecked)
  {
    if (isChecked)
    {
      // Stored as "True" or "False", which showBOOL reads back case-insensitively.
      recordedVal = "True";
    }
    else
    {
      recordedVal = "False";
    }
    handleDialogResult();
  }

  @Override
  public void onTimePicked(int hour, int min, int sec, boolean isIndustrial)
  {
    if (isIndustrial)
    {
      // Industrial results are saved as total minutes, e.g. 1 hour and 50 hundredths gives
      // 50*60/100 = 30 and thus 90. With len2 equal to 1 the minutes are dropped, so only whole
      // hours are stored.
      if (valueDescription.getLen1() != 0)
      {
        if (valueDescription.getLen2() == 1)
          min = 0;
        else
          min = min * 60 / 100;
      }
      recordedVal = String.valueOf(hour * 60 + min);
    }
    else
    {
      // Clock results are zero-padded with seconds fixed at zero, e.g. 7 and 5 give "07:05:00".
      if (hour < 10)
        recordedVal = "0" + hour;
      else
        recordedVal = hour + "";

      recordedVal = recordedVal + ":";

      if (min < 10)
        recordedVal = recordedVal + "0" + min;
      else
        recordedVal = recordedVal + min;

      recordedVal = recordedVal + ":00";
    }
    handleDialogResult();
  }

  @Override
  public void onDateTimePicked(Date newDate)
  {
    // date can be null, then an empty value is stored
    if (newDate == null)
    {
      recordedVal = "";

      saveValue(true);
      return;
    }

    // The local date is converted to UTC before formatting, matching how showDATETIME reads it
    // back.
    Date date = DateHelpers.getUTCDateFromLocalDate(newDate);
    SimpleDateFormat sdfOut = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    recordedVal = sdfOut.format(date);
    handleDialogResult();
  }

  @Override
  public void onResourcePicked(List<Resource> pickedResources)
  {
    if(rework) {
      for (Value val : reworkValues)
        ((ActFormInstance) context).deleteValue(val);
    }
    // Each picked resource becomes its own value, with id as key and name as value.
    for (Resource res : pickedResources)
    {
      Value val = value.clone();
      val.setKey(res.getId().toString());
      val.setValue(res.getName());
      val.setTimeStamp(new Date(Controller.get().clock_getCurrentTimeMillis()));
      ((ActFormInstance)context).saveValue(val, valueDescription);
      // Only favourable resource types are added to the favourites.
      if (Resource.isFavorableResourceType(res.getResType()))
        ((MomentApp)context.getApplication()).getFavoriteHandler().addFavorite(res);
    }
    ((ActFormInstance)context).refreshView(false);
  }

  @Override
  public void onExternalInputClicked()
  {
    // On one specific device name the activity's own barcode recording is used; other devices get
    // the custom scanner view.
    if (valueDescription.getType() == 15)
    {
      // TC55 devices use the barcode recording of the activity
      if (Build.DEVICE.equals("TC55"))
        ((ActFormInstance)context).doBarcodeRecording(4, null, context.findViewById(R.id.LLMainBody));
      else
        // use custom Scanner
        ((ActFormInstance)context).showBarCodeScanner(valueDescription, null);
    }
    else if (valueDescription.getType() == 16)
    {
      ((ActFormInstance)context).showNFCReader();
    }
  }

  @Override
  public void onAlternateTextClicked(String value)
  {
    // An empty alternative text only has an effect in rework, where it removes the stored value.
    if (!value.equals(""))
    {
      recordedVal = value;
      handleDialogResult();
    }
    else if (rework)
    {
      removeValue();
      ((ActFormInstance)context).refreshView(false);
    }
  }

  @Override
  public void onTaskPicked(TaskSlot selectedSlot)
  {
    recordedVal = selectedSlot.getTask().getForeignKey();
    recordedKey = selectedSlot.getId().toString();
    // The form instance is linked to the chosen slot and stored before the value is saved.
    FormInstance inst = FormDataHandler.getInstance().getCurrentFormInfo().getFormInstance();
    inst.setSlot_oid(selectedSlot.getId());
    DaoFactory.getInstance().createFormInstanceDao().save(inst);

    handleDialogResult();
  }

  @Override
  public void onAlternativeTextPicked(String value)
  {
    // Free text serves as both key and value.
    recordedVal = value;
    recordedKey = value;
    handleDialogResult();
  }

  @Override
  public void onDeletePhoto()
  {
    removeValue();
    ((ActFormInstance)context).refreshView(false);
  }

  @Override
  public void onEditPhoto(View anchor, byte[] mCurrentPhoto)
  {
    // Signatures (type 11) and descriptions whose len1 is not 1 go to the photo menu or the
    // signature picker; otherwise, e.g. type 10 with len1 1, the photo edit view opens.
    if (valueDescription.getType() == 11 || valueDescription.getLen1() != 1)
    {
      if (valueDescription.getType() == 10)
      {
        ((ActFormInstance)context).showPhotoMenu(anchor, mCurrentPhoto);
      }
      else if (valueDescription.getType() == 11)
      {
        showSIGN();
      }
    }
    else
    {
      ((ActFormInstance)context).showPhotoEditView(value.getId(), false);
    }
  }

  @Override
  public void onShowFile(Uri uri)
  {
    ((ActMoment)context).showPicture(uri);
  }

  @Override
  public void onSignaturePicked(Signature sign)
  {
    // The drawing is only encoded when no answer is recorded yet or the value has no config.
    // saveValue is then called directly, so handleDialogResult's name handling is not used here.
    if (TextUtils.isEmpty(recordedVal) || value.getValueConfig() == null)
      onSignatureDrawn(sign);
    saveValue();
  }

  @Override
  public void onSignatureDrawn(Signature sign)
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // Encoded like the legacy dialog, as a Base64 PNG; a signer name goes into the signName node
    // of the value config.
    sign.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, baos);
    byte[] signdata = baos.toByteArray();
    setRecordedValue(new String(Base64Coder.encode(signdata)));
    if (sign.getSigner() != null)
    {
      kXMLElement xml = value.getValueConfig();

      if (xml == null)
      {
        xml = new kXMLElement();
        xml.setTagName("xmlValues");
      }
      if (xml.get_kXMLNode("signName") != null)
      {
        xml.get_kXMLNode("signName").setContent(sign.getSigner());
      }
      else
      {
        kXMLElement signName = new kXMLElement();
        signName.setTagName("signName");
        signName.setContent(sign.getSigner());

        xml.addChild(signName);
      }
      value.setValueConfig(xml);
    }
  }

  @Override
  public void onAudioRecorded(String filename)
  {
    // If the recording cannot be read, only a toast is shown and the file is kept. Otherwise it is
    // stored Base64-encoded and the temporary file is deleted before saving.
    byte[] data = getAudioData(filename);
    if (data == null)
      Toast.makeText(context, R.string.FILE_SAVE_NOK, Toast.LENGTH_SHORT).show();
    else
    {
      setRecordedValue(Base64.encodeBytes(data));
      deleteAudioData(filename);
      saveValue();
    }
  }

  /**
   * Deletes the bound value regardless of the file name passed in.
   */
  @Override
  public void onAudioDeleted(String filename)
  {
    ((ActFormInstance)context).deleteValue(value);
    ((ActFormInstance)context).refreshView(false);
  }

  public boolean needShowKeyboard()
  {
    // The keyboard is wanted for dialog ids 21, 17, 118 and 22, which the constructor assigns to
    // description types 0, 2, 25, 30, 29 and 9.
    return getDialogType() == 21 || getDialogType() == 17
        || getDialogType() == 118 || getDialogType() == 22;
  }
}
