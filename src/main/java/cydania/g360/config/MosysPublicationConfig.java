/*
 * Checks that the local database holds every table and column that the enabled app modules need,
 * as listed in an XML requirements asset. initConfig parses that asset into defaultConfig, and
 * every other call walks that tree, so it must run first; otherwise defaultConfig is null and the
 * walk throws. checkConfigurationForAllModules picks modules from app flags and shared preferences
 * and checks each one. It follows required and referenced modules recursively, collects
 * MosysPubError entries in the shared errors list, and hands them to a listener.
 * getModuleByTablename maps a table name back through the same tree to a localized module name and
 * icon.
 */
package cydania.g360.config;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.db.daos.AbstractDao;
import cydania.g360.interfaces.IMosysPubListener;
import cydania.g360.util.Logger;

import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MosysPublicationConfig {
  /**
   * Created on the first getInstance call and returned by every later call.
   */
  private static MosysPublicationConfig instance;
  /**
   * Replaced with a new list at the start of each full check. The listener receives this same list
   * object.
   */
  private ArrayList<MosysPubError> errors;
  private static String TAG = "MosysPublicationConfig";
  /**
   * Root of the parsed requirements. Its children are module elements identified by their Name
   * property.
   */
  private kXMLElement defaultConfig;
  /**
   * Set to true at the end of every full check, whether or not errors were found.
   */
  private boolean configChecked;

  /**
   * These values are compared with the Name property of module elements in the requirements XML.
   */
  public static String MODULE_GENERAL = "GENERAL";
  private static String MODULE_CHAT = "CHAT";
  private static String MODULE_DRIVER = "DRIVER";
  private static String MODULE_FORMS = "FORMS";
  private static String MODULE_TASK = "TASK";
  private static String MODULE_CYDANIA = "CYDANIA";
  private static String MODULE_LINK = "LINK";
  private static String MODULE_MAPS = "MAPS";
  private static String MODULE_PLACE = "PLACE";
  private static String MODULE_PROJECTTIME = "PROJECTTIME";
  private static String MODULE_TIME = "TIME";
  private static String MODULE_TOUR = "TOUR";

  public static MosysPublicationConfig getInstance() {
    if (instance == null) {
      instance = new MosysPublicationConfig();
    }
    return instance;
  }

  /**
   * After this call defaultConfig is never null. If reading the asset fails, it holds an element
   * with nothing parsed into it.
   */
  public void initConfig(Context mContext){
    defaultConfig = loadConfig(mContext);

  }

  public boolean isConfigChecked() {
    return configChecked;
  }

  /**
   * One missing table or column found during a check. The module field is the module whose walk
   * recorded it, which decides the label and icon shown.
   */
  public class MosysPubError {
    final static int ERROR_NOTABLE = 1;
    final static int ERROR_NOCOLUMN = 2;
    private String table, column, module;
    private int type;

    MosysPubError(int type, String table, String column, String module){
      this.type = type;
      this.table = table;
      this.column = column;
      this.module = module;
    }

    /**
     * A missing table gives the table message followed by the table name. A missing column formats
     * the column into its message and appends the table. Any other type gives null.
     */
    public String getErrorMessage(Context context) {
      if(type == ERROR_NOTABLE) {
        return ActMoment.getCustomString(context, R.string.MOSYSERROR_TABLE) + " " + table;
      } else if(type == ERROR_NOCOLUMN){
        return String.format(ActMoment.getCustomString(context, R.string.MOSYSERROR_COLUMN), column) + " " + table;
      }
      return null;
    }

    /**
     * Falls back to the general logo for PLACE, MAPS and unknown names. TIME and PROJECTTIME share
     * one icon, and so do DRIVER and TOUR.
     */
    public int getIconForModule(){
      if(module.equals(MODULE_TIME)){
        return R.drawable.ic_timetable_blue_48dp;
      } else if(module.equals(MODULE_DRIVER)){
        return R.drawable.ic_truck_blue_48dp;
      } else if(module.equals(MODULE_FORMS)){
        return R.drawable.ic_file_document_blue_48dp;
      } else if(module.equals(MODULE_GENERAL)){
        return R.drawable.logo_geo;
      } else if(module.equals(MODULE_LINK)){
        return R.drawable.ic_link_variant_blue_48dp;
      }else if(module.equals(MODULE_PROJECTTIME)){
        return R.drawable.ic_timetable_blue_48dp;
      }else if(module.equals(MODULE_TASK)){
        return R.drawable.ic_clipboard_text_blue_48dp;
      } else if(module.equals(MODULE_TOUR)){
        return R.drawable.ic_truck_blue_48dp;
      } else if(module.equals(MODULE_CHAT)){
        return R.drawable.ic_forum_blue_48dp;
      } else if(module.equals(MODULE_CYDANIA)){
        return R.drawable.ic_earth_blue_48dp;
      } else {
        return R.drawable.logo_geo;
      }
    }

    /**
     * CHAT, CYDANIA, PLACE, MAPS and unknown modules get the general label.
     */
    public String getModuleLabel(Context context){
      if(module.equals(MODULE_TIME)){
        return ActMoment.getCustomString(context, R.string.OVTIME_TIMERECORDING);
      } else if(module.equals(MODULE_DRIVER)){
        return ActMoment.getCustomString(context, R.string.OVDRIVER_VEHICLE);
      } else if(module.equals(MODULE_FORMS)){
        return ActMoment.getCustomString(context, R.string.OVFORMS);
      } else if(module.equals(MODULE_GENERAL)){
        return ActMoment.getCustomString(context, R.string.MODULE_GENERAL);
      } else if(module.equals(MODULE_LINK)){
        return ActMoment.getCustomString(context, R.string.OVLINK);
      }else if(module.equals(MODULE_PROJECTTIME)){
        return ActMoment.getCustomString(context, R.string.OVPROJECT);
      }else if(module.equals(MODULE_TASK)){
        return ActMoment.getCustomString(context, R.string.Menu_TaskSimple);
      } else if(module.equals(MODULE_TOUR)){
        return ActMoment.getCustomString(context, R.string.OV_TOUR);
      } else {
        return ActMoment.getCustomString(context, R.string.MODULE_GENERAL);
      }
    }
  }

  /**
   * GENERAL is always checked. Each preference flag defaults to true, so a key that was never
   * stored still counts as active. The listener is called only when at least one error was found,
   * and it may be null.
   */
  public void checkConfigurationForAllModules(IMosysPubListener listener, MomentApp infoEngine) {
    long start = System.currentTimeMillis();
    errors = new ArrayList<MosysPubError>();
    Logger.info("-----------MOSYS PUBLICATION CHECK INIT----------");
    checkMosysPublicationConfig(MODULE_GENERAL, infoEngine);
    if(infoEngine.isTimeRecordingActive()){
      Logger.info("MOSYS PUBLICATION CHECK FOR MODULE TIME REQUIRED: ");
      checkMosysPublicationConfig(MODULE_TIME, infoEngine);
    }
    if(PreferenceManager.getDefaultSharedPreferences(infoEngine).getBoolean("MODULE_DRIVING_ACTIVE", true)){
      Logger.info("MOSYS PUBLICATION CHECK FOR MODULE DRIVERASSIGNMENT REQUIRED: ");
      checkMosysPublicationConfig(MODULE_DRIVER, infoEngine);
    }
    if(PreferenceManager.getDefaultSharedPreferences(infoEngine).getBoolean("MODULE_PROJECTTIME_ACTIVE", true)){
      Logger.info("MOSYS PUBLICATION CHECK FOR MODULE PROJECTTIME REQUIRED: ");
      checkMosysPublicationConfig(MODULE_PROJECTTIME, infoEngine);
    }
    // TASK and FORMS exclude each other. When tasks are active, FORMS is skipped even if either
    // forms flag is set.
    if(infoEngine.isTaskActive()){
      Logger.info("MOSYS PUBLICATION CHECK FOR MODULE TASK REQUIRED: ");
      checkMosysPublicationConfig(MODULE_TASK,infoEngine);
    } else if(PreferenceManager.getDefaultSharedPreferences(infoEngine).getBoolean("MODULE_FORMS_ACTIVE", true)
        || PreferenceManager.getDefaultSharedPreferences(infoEngine).getBoolean("MODULE_FORM4TEAMS_ACTIVE", true)){
      Logger.info("MOSYS PUBLICATION CHECK FOR MODULE FORMS REQUIRED: ");
      checkMosysPublicationConfig(MODULE_FORMS,infoEngine);
    }
    if(PreferenceManager.getDefaultSharedPreferences(infoEngine).getBoolean("MODULE_RESOURCETRACKING", true)){
      Logger.info("MOSYS PUBLICATION CHECK FOR MODULE RESOURCE TRACKING REQUIRED: ");
      checkMosysPublicationConfig(MODULE_LINK,infoEngine);
    }
    if(PreferenceManager.getDefaultSharedPreferences(infoEngine).getBoolean("MODULE_PLACES", true)){
      Logger.info("MOSYS PUBLICATION CHECK FOR MODULE RESOURCE TRACKING REQUIRED: ");
      checkMosysPublicationConfig(MODULE_PLACE,infoEngine);
    }
    if(PreferenceManager.getDefaultSharedPreferences(infoEngine).getBoolean("MODULE_CHAT_ACTIVE", true)){
      Logger.info("MOSYS PUBLICATION CHECK FOR MODULE CHAT REQUIRED: ");
      checkMosysPublicationConfig(MODULE_CHAT,infoEngine);
    }
    if(PreferenceManager.getDefaultSharedPreferences(infoEngine).getBoolean("MODULE_CYDANIA", true)){
      Logger.info("MOSYS PUBLICATION CHECK FOR MODULE CHAT REQUIRED: ");
      checkMosysPublicationConfig(MODULE_CYDANIA,infoEngine);
    }

    // The duration is the wall-clock time in milliseconds for the whole check, including recursive
    // module checks.
    if(errors.size() == 0){
      Logger.info("MOSYS PUPLICATION CHECK OK - DURATION " + (System.currentTimeMillis()-start));
    } else {
      Logger.warning("MOSYS PUBLICATION CHECK NOT OK!!! ERRORCOUNT: " + errors.size() + " DURATION " + (System.currentTimeMillis() - start));
      if(listener != null){
        listener.onMosysPublicationErrors(errors);
      }
    }
    configChecked = true;
  }

  /**
   * Returns a Bundle with "name" and "icon" for the first module that has a direct child whose
   * Name equals tablename. For example, a match under the module named DRIVER gives the vehicle
   * label and the truck icon.
   */
  public Bundle getModuleByTablename(String tablename, Context context){
    Bundle result = new Bundle();
    String module = "";
    for(kXMLElement moduleElement:defaultConfig.getChildren()){
      for(kXMLElement tableElement:moduleElement.getChildren()){
        if(tableElement.getProperty("Name").equals(tablename)){
          module = moduleElement.getProperty("Name");
          // This break leaves only the inner loop. The non-empty check below then stops the outer
          // loop, so the first matching module wins.
          break;
        }
      }
      if(!module.equals("")){
        break;
      }
    }

    if(module.equals(MODULE_GENERAL)){
      result.putString("name", ActMoment.getCustomString(context, R.string.MODULE_GENERAL));
      result.putInt("icon", R.drawable.logo_geo);
    } else if(module.equals(MODULE_DRIVER)){
      result.putString("name", ActMoment.getCustomString(context, R.string.OVDRIVER_VEHICLE));
      result.putInt("icon", R.drawable.ic_truck_blue_48dp);
    }else if(module.equals(MODULE_FORMS)){
      result.putString("name", ActMoment.getCustomString(context, R.string.OVFORMS));
      result.putInt("icon", R.drawable.ic_file_document_blue_48dp);
    } else if(module.equals(MODULE_LINK)){
      result.putString("name", ActMoment.getCustomString(context, R.string.OVLINK));
      result.putInt("icon", R.drawable.ic_link_variant_blue_48dp);
    } else if(module.equals(MODULE_MAPS)){
      result.putString("name", ActMoment.getCustomString(context, R.string.Menu_Map));
      result.putInt("icon", R.drawable.ic_map_blue_48dp);
    } else if(module.equals(MODULE_PROJECTTIME)){
      result.putString("name", ActMoment.getCustomString(context, R.string.OVPROJECT));
      result.putInt("icon", R.drawable.ic_timetable_blue_48dp);
    } else if(module.equals(MODULE_TASK)){
      result.putString("name", ActMoment.getCustomString(context, R.string.Menu_TaskSimple));
      result.putInt("icon", R.drawable.ic_clipboard_text_blue_48dp);
    } else if(module.equals(MODULE_TIME)){
      result.putString("name", ActMoment.getCustomString(context, R.string.OVTIME_TIMERECORDING));
      result.putInt("icon", R.drawable.ic_timetable_blue_48dp);
    }  else if(module.equals(MODULE_TOUR)){
      result.putString("name", ActMoment.getCustomString(context, R.string.TOURS));
      result.putInt("icon", R.drawable.ic_truck_blue_48dp);
    } else if(module.equals(MODULE_PLACE)){
      result.putString("name", ActMoment.getCustomString(context, R.string.MAP_PLACES));
      result.putInt("icon", R.drawable.ic_home_blue_48dp);
    } else if(module.equals(MODULE_CHAT)){
      result.putString("name", ActMoment.getCustomString(context, R.string.CHAT));
      result.putInt("icon", R.drawable.ic_forum_blue_48dp);
    } else if(module.equals(MODULE_CYDANIA)){
      result.putString("name", ActMoment.getCustomString(context, R.string.CYDANIA));
      result.putInt("icon", R.drawable.ic_earth_blue_48dp);
    } else {
      // If no module matched, module is still the empty string and lands here. The result then has
      // an empty name and the autorenew icon, as does any unlisted module name.
      result.putString("name", module);
      result.putInt("icon", R.drawable.ic_autorenew_blue_48dp);
    }
    return result;
  }


  /**
   * Checks one module's tables, then its conditional sections. It first recurses into the single
   * module named by requiredModules; that value is passed whole, not split. Errors are recorded
   * against the module being walked, so tables under a SettingRef count toward this module.
   */
  private void checkMosysPublicationConfig(String moduleName, Context context){
    kXMLElement module = defaultConfig.get_kXMLNodeByProperty("Name", moduleName);
    // A module with no entry in the XML is only logged. It adds nothing to errors.
    if(module != null){
      if(module.getProperty("requiredModules") != null){
        checkMosysPublicationConfig(module.getProperty("requiredModules"), context);
      }
      for(kXMLElement ref:module.getChildren()){
        // Child tags other than Table and SettingRef are ignored.
        if(ref.getTagName().equals("Table")){
          checkTableConfig(ref, moduleName);
        } else if(ref.getTagName().equals("SettingRef")){
          // A SettingRef's moduleRef and its nested tables are checked only when the stored
          // preference matches the expected value.
          if(checkSettingConfig(ref, context)){
            Logger.info("SETTING CHECK " + ref.getProperty("Name") + " NEEDED:");
            if(ref.getProperty("moduleRef") != null) {
              checkMosysPublicationConfig(ref.getProperty("moduleRef"), context);
            }
            for(kXMLElement refTab:ref.getChildren()){
              checkTableConfig(refTab, moduleName);
            }
          } else {
            Logger.info("SETTING CHECK " + ref.getProperty("Name") + " NOT NEEDED!");
          }
        }
      }
    } else {
      Logger.info("MISSING MOSYS CONFIG FOR MODULE NAME " + moduleName);
    }
  }

  /**
   * Returns true when the preference named by Name equals Value under the given Type. Any Type
   * other than INT or BOOL returns false, so that section is skipped.
   */
  private boolean checkSettingConfig(kXMLElement ref, Context context){
    String name = ref.getProperty("Name");
    String type = ref.getProperty("Type");
    String value = ref.getProperty("Value");
    if(type.equals("INT")){
      // The double negation is plain equality. An unset key reads as -1, so Value "2" matches only
      // a stored 2. A non-numeric Value makes Integer.valueOf throw NumberFormatException.
      return !(PreferenceManager.getDefaultSharedPreferences(context).getInt(name, -1) != Integer.valueOf(value));
    } else if(type.equals("BOOL")){
      // An unset key reads as false. Boolean.valueOf gives true only for "true" in any letter
      // case, so with Value "true" an unset key does not match.
      return !(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(name, false) != Boolean.valueOf(value));
    } else {
      // other setting types are not checked
      return false;
    }

  }

  /**
   * Records one error for a missing table and skips its columns. Otherwise it records one error
   * per missing column.
   */
  private void checkTableConfig(kXMLElement table, String moduleName){
    String tab = table.getProperty("Name");
    if(!AbstractDao.checkTableExists(tab)){
      errors.add(new MosysPubError(MosysPubError.ERROR_NOTABLE, tab, null, moduleName));
      Logger.warning("MISSING TABLE FOR MODULE", String.format("Table: %s, Module: %s", tab, moduleName));
    } else {
      // table exists, so check that its columns exist
      String[] columns = table.getProperty("Columns").split(";");
      for(String col:columns){
        if(!AbstractDao.checkColumnExists(tab, col)){
          Logger.warning("MISSING COLUMN " + col + " IN TABLE " + tab + " FOR MODULE " + moduleName);
          errors.add(new MosysPubError(MosysPubError.ERROR_NOCOLUMN, tab, col, moduleName));
        }
      }
      Logger.info(tab + " TABLECHECK OK!");
    }
  }

  /**
   * Reads the whole asset into memory and decodes it with the platform default charset before
   * parsing.
   */
  private kXMLElement loadConfig(Context context){
    long start = System.currentTimeMillis();
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    kXMLElement config = new kXMLElement();
    try {
      InputStream is = context.getAssets().open("MosysRequirements.xml");
      int read = 0;
      byte[] bytes = new byte[1024];
      // read returns -1 at end of stream. Writing only the bytes just read keeps stale bytes from
      // an earlier pass out of a short final chunk.
      while ((read = is.read(bytes)) != -1) {
        buffer.write(bytes, 0, read);
      }
      is.close();
      String configAsString = buffer.toString();
      config.parseString(configAsString);
      buffer.close();
    } catch (IOException e) {
      // The exception is printed and swallowed. The caller still gets the element created above,
      // with nothing from the failed read parsed into it.
      e.printStackTrace();
    }
    Logger.info("CONFIG LOAD TIME: " + (System.currentTimeMillis() - start) + " ms");
    return config;
  }
}
