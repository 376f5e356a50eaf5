/*
 * Wraps an XML document, a SyncBean root with a Header child and a Data child, together with
 * fields that mirror the header values, and stores it through a MobisDB taken from the Controller.
 * The header setters create the document on demand and then write both the XML node and the field,
 * which keeps the two in step. set_bean and Load work the other way: they replace the document and
 * copy the header values back into the fields through FillVariables. The payload is the first
 * child of Data; SetDataXml swaps it, marks the bean dirty and stamps the modification time. Save
 * serialises the whole document, optionally AES-encrypting it with the password, and Load reverses
 * that, keyed by id, namespace and user.
 */
package dravaria.android.aMobis.webServiceData.sync;

import dravaria.android.aMobis.db.DBException;
import dravaria.android.aMobis.db.MobisDB;
import dravaria.android.aMobis.dualClient.ApplicationLog;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.CryptoNew;
import dravaria.android.aMobis.util.DateHelpers;
import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.aMobis.util.kXML.kXMLElement;
import dravaria.android.aMobis.util.kXML.kXMLParseException;
import dravaria.android.aMobis.webServiceData.MobisEnumerations;

import java.util.Date;
import java.util.Vector;

public class SyncBean
{
    public static final String TAG = "mobis_SyncBean";
    /**
     * Root of the stored document. It is non-null after construction, because the base
     * constructor's call to set_creationDate builds it.
     */
    private kXMLElement _bean;
    private String _namespace = "";
    public MobisEnumerations.ResponseType _lastResponseType = MobisEnumerations.ResponseType.Unknown;
    private Date _creationDate;
    private Date _modificationDate;
    private String _id;
    /**
     * Only kept in memory with a trailing backslash removed; it is never written into the XML.
     */
    private String _beanDir;
    private boolean _useEncryption;
    /**
     * Used as the key material for AES in Save and Load when _useEncryption is set; with
     * encryption on and no password, neither Save nor Load touches the database.
     */
    private String _password;
    /**
     * Defaults to true. When false, Load returns false without reading; Save does not check it.
     */
    private boolean _persistent;
    public MobisEnumerations.BeanStatus _status;
    /**
     * _dirty starts false and _systemDirty starts true; SetDataXml sets both to true whenever it
     * adds a payload.
     */
    private boolean _dirty;
    private boolean _systemDirty;
    /**
     * Default type name; get_Type falls back to the class name only if this is null.
     */
    private String _type;
    private MobisEnumerations.BeanSyncMode _syncMode;
    private boolean _valid;
    private String _user;

    /**
     * Stays null if the Controller throws DBException. Save, Load and Remove then throw inside
     * their try blocks, log the error and return false.
     */
    private MobisDB mobisDB;

    /**
     * The constructors chain down to SyncBean(String user), which runs first and builds the
     * document. The later set_namespace, set_id and set_beanDir calls therefore write into an
     * existing Header.
     */
    public SyncBean(String namespace, String id, String beanDir, String user)
    {
        this(namespace, id, user);
        set_beanDir(beanDir);
    }

    public SyncBean(String namespace, String id, String user) {
        this(namespace,user);
        set_id(id);
    }

    public SyncBean(String namespace, String user)
    {
        this(user);
        set_namespace(namespace);
    }

    /**
     * Resets every field to its default and then takes the creation time from the controller's
     * clock. The same Date instance is passed as the modification date, so both header dates start
     * equal.
     */
    public SyncBean(String user)
    {
        _namespace = "";
        _lastResponseType = MobisEnumerations.ResponseType.Unknown;
        _creationDate = null;
        _modificationDate = null;
        _id = null;
        _useEncryption = false;
        _persistent = true;
        _status = MobisEnumerations.BeanStatus.OK;
        _dirty = false;
        _systemDirty = true;
        _type = "Dravaria.Products.MobIS.SyncBean";
        _syncMode = MobisEnumerations.BeanSyncMode.Normal;
        _valid = true;
        _user = null;
        mobisDB = null;

        // A database failure is only logged, so construction goes on and the bean exists without a
        // database handle.
        try {
            mobisDB = Controller.get().getMobisDB();
        } catch (DBException e) {
            Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
        }

        set_creationDate(new Date(Controller.get().clock_getCurrentTimeMillis()));
        set_modificationDate(get_creationDate());

        // The user is kept only in the field; the Header has no node for it.
        _user = user;
    }

    /**
     * Builds the Header children in a fixed order: Namespace, Id, SyncMode, Type, Dirty,
     * SystemDirty, CreationDate, ModificationDate, then an empty Data. A null namespace, id, sync
     * mode or date leaves its node empty. Dates are written here with Date.toString, but the date
     * setters overwrite those nodes through DateHelpers.
     */
    private void CreateInitialBean()
    {
        _bean = new kXMLElement();
        _bean.setTagName("SyncBean");
        kXMLElement xmlHeader = new kXMLElement();
        xmlHeader.setTagName("Header");
        _bean.addChild(xmlHeader);
        kXMLElement xmlNamespace = new kXMLElement();
        xmlNamespace.setTagName("Namespace");
        if (get_namespace() != null)
            xmlNamespace.setContent(get_namespace());
        xmlHeader.addChild(xmlNamespace);
        kXMLElement xmlId = new kXMLElement();
        xmlId.setTagName("Id");
        if (get_id() != null)
            xmlId.setContent(get_id());
        xmlHeader.addChild(xmlId);
        kXMLElement xmlSyncMode = new kXMLElement();
        xmlSyncMode.setTagName("SyncMode");
        if (_syncMode != null)
            xmlSyncMode.setContent(_syncMode.toString());
        xmlHeader.addChild(xmlSyncMode);
        kXMLElement xmlType = new kXMLElement();
        xmlType.setTagName("Type");
        xmlType.setContent(get_Type());
        xmlHeader.addChild(xmlType);
        kXMLElement xmlDirty = new kXMLElement();
        xmlDirty.setTagName("Dirty");
        xmlDirty.setContent(String.valueOf(is_dirty()));
        xmlHeader.addChild(xmlDirty);
        kXMLElement xmlSystemDirty = new kXMLElement();
        xmlSystemDirty.setTagName("SystemDirty");
        xmlSystemDirty.setContent(String.valueOf(is_systemDirty()));
        xmlHeader.addChild(xmlSystemDirty);
        kXMLElement xmlCreationDate = new kXMLElement();
        xmlCreationDate.setTagName("CreationDate");
        if (get_creationDate() != null)
            xmlCreationDate.setContent(get_creationDate().toString());
        xmlHeader.addChild(xmlCreationDate);
        kXMLElement xmlModificationDate = new kXMLElement();
        xmlModificationDate.setTagName("ModificationDate");
        if (get_modificationDate() != null)
            xmlModificationDate.setContent(get_modificationDate().toString());
        xmlHeader.addChild(xmlModificationDate);
        kXMLElement xmlData = new kXMLElement();
        xmlData.setTagName("Data");
        _bean.addChild(xmlData);
    }

    private void FillVariables()
    {
        // Assumes the Header is child 0 and that every node it reads is present. Type, status and
        // user are not read back, so _type keeps its previous value.
        kXMLElement xmlHeader = _bean.getChildren().elementAt(0);
        _id = xmlHeader.get_childContent("Id");
        _namespace = xmlHeader.get_childContent("Namespace");
        _syncMode = MobisEnumerations.BeanSyncMode.valueOf(xmlHeader.get_childContent("SyncMode"));
        // Only the exact text "true" counts as set; "True" or an empty node gives false.
        if (xmlHeader.get_childContent("Dirty").equals("true"))
            _dirty = true;
        else
            _dirty = false;
        if (xmlHeader.get_childContent("SystemDirty").equals("true"))
            _systemDirty = true;
        else
            _systemDirty = false;
        // Parses the dates with the same argument 9 that set_creationDate and set_modificationDate
        // use to write them.
        _creationDate = DateHelpers.generate_DatefromString(xmlHeader.get_childContent("CreationDate"), 9);
        _modificationDate = DateHelpers.generate_DatefromString(xmlHeader.get_childContent("ModificationDate"), 9);
    }

    /**
     * Returns the payload, the first child of Data, or null when there is no document or no Data
     * node.
     */
    private kXMLElement GetDataXml()
    {
        synchronized(this) {
            if (_bean == null)
                return (kXMLElement) null;
            kXMLElement xmlData = new kXMLElement();
            xmlData = _bean.get_kXMLNode("Data");
            if (xmlData != null && xmlData.getChildren().firstElement() != null)
                return xmlData.getChildren().firstElement();
            else
                return (kXMLElement) null;
        }
    }

    /**
     * Returns the text content of the Data node rather than its child element, or null when there
     * is no document or no content.
     */
    private String GetDataString()
    {
        synchronized(this) {
            if (_bean == null)
                return (String) null;
            String strData = new String();
            strData = _bean.get_childContent("Data");
            if (strData != null)
                return strData;
            else
                return (String) null;
        }
    }

    /**
     * Removes only the first existing child of Data before appending, so Data holds one payload as
     * long as it is changed only here. Example: with payload A present, passing B removes A, adds
     * B, sets both dirty flags to true and stamps the modification time. Passing null removes A
     * and leaves the flags and time unchanged.
     */
    private void SetDataXml(kXMLElement xmlData)
    {
        synchronized(this) {
            if (_bean == null)
                CreateInitialBean();
            else if (_bean.get_kXMLNode("Data").countChildren() > 0)
                _bean.get_kXMLNode("Data").removeChild(_bean.get_kXMLNode("Data").getChildren().firstElement());
            if (xmlData != null) {
                _bean.get_kXMLNode("Data").addChild(xmlData);
                set_dirty(true);
                set_systemDirty(true);
                set_modificationDate(new Date(Controller.get().clock_getCurrentTimeMillis()));
            }
        }
    }

    public kXMLElement get_bean()
    {
        return _bean;
    }
    /**
     * Replaces the whole document and refreshes the fields from its Header. The value must have
     * the Header as its first child with the nodes FillVariables reads; null throws a
     * NullPointerException.
     */
    public void set_bean(kXMLElement value)
    {
        _bean = value;
        FillVariables();
    }

    /**
     * Creates a result that carries this bean's id and namespace, an Unknown result and an empty
     * bean list.
     */
    public SyncBeanResult CreateSyncBeanResult()
    {
        SyncBeanResult result = new SyncBeanResult();
        result.set_id(get_id()) ;
        result.set_namespace(get_namespace());
        result.set_result(MobisEnumerations.ResponseType.Unknown);
        result.set_syncBeans(new Vector<SyncBean>());
        return result;
    }

    public SyncBeanResult CreateSyncBeanResult(MobisEnumerations.ResponseType responseType)
    {
        SyncBeanResult result = CreateSyncBeanResult();
        result.set_result(responseType);
        return result;
    }

    /**
     * Requires both namespace and id; otherwise it returns false without touching the database.
     * The document text is converted to bytes with the platform charset, and Load decodes it the
     * same way. The return value is whatever mobisDB.saveBean returns, and any exception is logged
     * and turned into false.
     */
    public boolean Save()
    {
        try {

            if (get_namespace() != null && get_id() != null) {
                synchronized (this) {
                    if (!_useEncryption)
                        return mobisDB.saveBean(this, print_bean().getBytes());
                    else if (_password != null) {
                        byte[] encryptedBytes = CryptoNew
                                .performAESEncrypt(_password, print_bean().getBytes());
                        return mobisDB.saveBean(this, encryptedBytes);
                    } else
                        System.out.println("No encryption password set!");
                }
            }
            return false;

        } catch (Exception e) {
            Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
            return false;
        }
    }

    /**
     * A non-persistent bean never reads from the DB. _bean is replaced only once stored data has
     * been read, so a bean that is not stored, or is encrypted without a password, keeps its document.
     */
    public boolean Load() {
        try {
            if( !_persistent)
                return false;

            synchronized (this) {
                // The record is looked up by id, namespace and user, the same key that Remove
                // deletes by.
                byte[] data = mobisDB.loadBean(_id, _namespace, _user);
                String beanString = null;

                if (data != null) {
                    if (_useEncryption)
                    {
                        if (_password != null)
                            beanString = new String(CryptoNew.performAESDecrypt(_password, data));
                        else
                            return false;
                    } else
                        beanString = new String(data);

                    _bean = new kXMLElement();
                    try {
                        // A parse error is only logged; FillVariables still runs on whatever the
                        // element holds afterwards.
                        _bean.parseString(beanString);
                    } catch (kXMLParseException ex) {
                        Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, "Error while parsing bean: " + ex.toString(), StringHelpers.StacktraceToString(ex));
                    }
                    FillVariables();
                    return true;

                } else {
                    return false;
                }
            }

        }catch (Exception e) {
            Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
            return false;
        }

    }

    /**
     * Deletes the stored record only when namespace and id are both set. It returns false on every
     * path, so callers cannot use the result to tell whether a record was deleted.
     */
    public boolean Remove()
    {
        try {

            if (get_namespace() != null && get_id() != null) {
                synchronized (this) {
                    mobisDB.deleteBean(_id, _namespace, _user);
                }
            }
            return false;
        }catch(Exception e){
            Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
            return false;
        }

    }

    /**
     * Returns the whole document as text through toString; this is the exact text that Save
     * stores.
     */
    public String print_bean() {
        return _bean.toString();
    }

    public boolean is_persistent()
    {
        return _persistent;
    }
    public void set_persistent(boolean value)
    {
        _persistent = value;
    }

    public String get_password()
    {
        return _password;
    }
    public void set_password(String value)
    {
        _password = value;
    }

    public boolean is_useEncryption()
    {
        return _useEncryption;
    }
    public void set_useEncryption(boolean value)
    {
        _useEncryption = value;
    }

    /**
     * Writes the SyncMode node in the Header and then the field; a null value throws a
     * NullPointerException at toString.
     */
    public void set_syncMode(MobisEnumerations.BeanSyncMode value)
    {
        if (_bean == null)
            CreateInitialBean();
        this._bean.set_kXMLNodeValue(this._bean.getChildren().firstElement(), "SyncMode", value.toString());
        this._syncMode = value;
    }

    /**
     * Appends ".xml" to the id, so an id of 42 gives "42.xml" and a null id gives "null.xml".
     */
    public String get_beanFile()
    {
        return _id + ".xml";
    }

    public String get_DataString()
    {
        return GetDataString();
    }

    public kXMLElement get_DataXML()
    {
        return GetDataXml();
    }

    public void set_DataXML(kXMLElement value)
    {
        SetDataXml(value);
    }

    public String get_namespace()
    {
        return _namespace;
    }
    /**
     * All header setters follow this order: make sure the document exists, write the Header node,
     * then update the field, so the XML and the field never disagree after a successful call.
     */
    public void set_namespace(String value)
    {
            if (_bean == null)
                CreateInitialBean();
            _bean.getChildren().firstElement().get_kXMLNode("Namespace").setContent(value);
            _namespace = value;
    }

    public String get_user()
    {
        return _user;
    }

    public void set_user(String value)
    {
        _user = value;
    }

    public Date get_creationDate()
    {
        return _creationDate;
    }

    /**
     * Formats the date through DateHelpers with argument 9, which matches how FillVariables parses
     * it back.
     */
    public void set_creationDate(Date value)
    {
            if (_bean == null)
                CreateInitialBean();
            _bean.getChildren().firstElement().get_kXMLNode("CreationDate").setContent(DateHelpers.generate_StringfromDate(value, 9));
            _creationDate = value;
    }

    public Date get_modificationDate()
    {
        return _modificationDate;
    }

    public void set_modificationDate(Date value)
    {
            if (_bean == null)
                CreateInitialBean();
            _bean.getChildren().firstElement().get_kXMLNode("ModificationDate").setContent(DateHelpers.generate_StringfromDate(value, 9));
            _modificationDate = value;
    }

    public String get_id()
    {
        return _id;
    }
    public void set_id(String value)
    {
            if (_bean == null)
                CreateInitialBean();
            _bean.getChildren().firstElement().get_kXMLNode("Id").setContent(value);
            _id = value;
    }

    public String get_beanDir()
    {
        return _beanDir;
    }
    /**
     * Strips a single trailing backslash, so "beans\\" becomes "beans"; a null value throws a
     * NullPointerException.
     */
    public void set_beanDir(String value)
    {
            if (value.endsWith("\\"))
                value = value.substring(0, value.length() - 1);
            _beanDir = value;
    }

    public boolean is_dirty()
    {
        return _dirty;
    }
    /**
     * Writes the text "true" or "false", which is the form FillVariables compares against.
     */
    public void set_dirty(boolean value)
    {
            if (_bean == null)
                CreateInitialBean();
            _bean.getChildren().firstElement().get_kXMLNode("Dirty").setContent(String.valueOf(value));
            _dirty = value;
    }

    public boolean is_systemDirty() {
        return _systemDirty;
    }

    public void set_systemDirty(boolean value)
    {
            if (_bean == null)
                CreateInitialBean();
            _bean.getChildren().firstElement().get_kXMLNode("SystemDirty").setContent(String.valueOf(value));
            _systemDirty = value;
    }

    public void set_Type(String value)
    {
            if (_bean == null)
                CreateInitialBean();
            _bean.getChildren().firstElement().get_kXMLNode("Type").setContent(value);
            _type = value;
    }

    /**
     * When _type is null it falls back to Class.toString, which gives the class name with a "class
     * " prefix.
     */
    public  String get_Type()
    {
        return _type == null ? this.getClass().toString() : _type;
    }

    /**
     * The status lives only in memory; it is neither written to the Header nor read back from it.
     */
    public MobisEnumerations.BeanStatus get_status()
    {
        return _status;
    }
    public  void set_status(MobisEnumerations.BeanStatus value)
    {
       _status = value;
    }

    public MobisEnumerations.BeanSyncMode get_syncMode()
    {
        return _syncMode;
    }

    public boolean is_valid()
    {
        return _valid;
    }
    public void set_valid(boolean value)
    {
        _valid = value;
    }
}
