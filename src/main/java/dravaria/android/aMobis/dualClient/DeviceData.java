package dravaria.android.aMobis.dualClient;

import android.util.Log;

import dravaria.android.aMobis.io.FileHandler;
import dravaria.android.aMobis.util.CryptoNew;
import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.aMobis.util.UUIDHelper;
import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

public class DeviceData {

    public static final String TAG = "mobis_" + DeviceData.class.getSimpleName();

    private String _file_encoding;

    public boolean is_isInitialized() {
        return _isInitialized;
    }

    private boolean _isInitialized;

    private String _serialNumber;
    String _deviceId;
    private int _memoryState;
    private String _pinDevice;

    public String get_batteryState() {
        return _batteryState;
    }

    public void set_batteryState(String _batteryState) {
        this._batteryState = _batteryState;
    }

    public String _batteryState;

    private final String _pw = "<DEVICE_DATA_PASSWORD>";

    private long _oid;


    private String _romVersion;


    private String _timeZone;


    private Date _updateTime;


    private String _friendlyName;


    public boolean isAudioRecording() {
        return audio_recording;
    }

    private boolean audio_recording;

    // MAC address as fallback for IMEI
    private String _macAddress;

    private String mSimCardNumber;

    private String mOemInfo;

    private String mPhoneNumber;

    int _maxFontSize;

    public DeviceData(
            String deviceId, ApplicationLog log,
            String imei, String imsi,
            String batteryState, String macAddress) {

        this._maxFontSize = -1;
        this._oid = -1;

        this.LoadDeviceData();

        this._simCardImsi = imsi;
        this._phoneImei   = imei;
        this._batteryState = batteryState;

        this._deviceId = deviceId;
        this._appLog = log;

        this._timeZone = TimeZone.getDefault().getID();

        // MAC address as fallback for IMEI
        this._macAddress = macAddress;

        Properties systemProperties = System.getProperties();
        this._romVersion = systemProperties.getProperty("os.version");
        this._file_encoding = systemProperties.getProperty("file.encoding");
        Log.d(TAG, "File Encoding: " + this._file_encoding);
    }

    public long get_oid() {
        return _oid;
    }
    public void set_oid(long _oid) {
        this._oid = _oid;
    }

    public String get_deviceId() {
        return _deviceId;
    }

    public String get_serialNumber() {
        return _serialNumber;
    }

    public int get_memoryState() {
        return _memoryState;
    }

    public String get_pinDevice() {
        return _pinDevice;
    }

    public String get_file_encoding() {
        return _file_encoding;
    }

    public String get_simCardImsi() {
        return _simCardImsi;
    }
    public String _simCardImsi;

    public String get_phoneImei() {
        return _phoneImei;
    }
    protected void set_phoneImei(String imei){
        this._phoneImei = imei;
    }
    public String _phoneImei;

    public String get_romVersion() {
        return _romVersion;
    }

    ApplicationLog _appLog;

    public String get_timeZone() {
        return _timeZone;
    }

    public Date get_updateTime() {
        return _updateTime;
    }


    public String getSystemPropertie(String key) {
        return System.getProperty(key);
    }

    public String get_friendlyName() {
        return _friendlyName;
    }
    public String get_friendlyNameForSync() {

        String result = "";
        if(!StringHelpers.IsNullOrEmpty(this._friendlyName))
            result = this._friendlyName;
        else if(!StringHelpers.IsNullOrEmpty(this._phoneImei))
            result = this._phoneImei;
        else if(!StringHelpers.IsNullOrEmpty(this._macAddress))
            result = this._macAddress;
        else if(this._oid > 0)
            result = "Mobis Device ID " + this._oid;
        else
            result = this._deviceId;

        return result;
    }
    public void set_friendlyName(String s) { this._friendlyName = s; }

    public String get_macAddress() {
        return _macAddress;
    }

    public static String GenerateDeviceId(String serialNumber)
            throws UnsupportedEncodingException {

        try {

            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(serialNumber.getBytes("UTF-8"));
            byte[] md5 = md.digest();

            return UUIDHelper.ByteArrayToString(md5);
        } catch (NoSuchAlgorithmException ex) {

            throw new RuntimeException("Error while generating DeviceId: MD5 is not supported.", ex);
        }
    }

    /// <summary>
    /// Save deviceData
    /// </summary>
    public void SaveDeviceData() {

        try {

            kXMLElement xml = new kXMLElement();
            xml.setTagName("DeviceData");

            kXMLElement xmlElement = new kXMLElement();
            xmlElement.setTagName("FriendlyName");
            xmlElement.setContent(this._friendlyName);
            xml.addChild(xmlElement);

            xmlElement = new kXMLElement();
            xmlElement.setTagName("Oid");
            xmlElement.setContent(Long.toString(this._oid));
            xml.addChild(xmlElement);

            FileHandler.savePrivateFile("device",
                    CryptoNew.performAESEncrypt(this._pw, xml.toString().getBytes()));
        } catch (Exception ex) {

            Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error,
                    TAG, ex.toString(), StringHelpers.StacktraceToString(ex));
        }
    }

    /// <summary>
    /// Load DeviceData
    /// </summary>
    public void LoadDeviceData() {

        try {

            byte[] bytesXML = FileHandler.openPrivateFile("device");
            if (null != bytesXML) {

                bytesXML = CryptoNew.performAESDecrypt(_pw, bytesXML);

                String xmlString = new String(bytesXML);
                kXMLElement xml = new kXMLElement();
                xml.parseString(xmlString);

                String value = xml.get_kXMLNodeValue(xml, "FriendlyName");
                if (null != value)
                    this._friendlyName = value;

                value = xml.get_kXMLNodeValue(xml, "Oid");
                if (null != value)
                    this._oid = Long.parseLong(value);
            }
        } catch (Exception ex) {

            Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error,
                    TAG, ex.toString(), StringHelpers.StacktraceToString(ex));
        }
    }

    public String getSimCardNumber() {

        return this.mSimCardNumber;
    }

    public void setSimCardNumber(String sim_card_number) {

        this.mSimCardNumber = sim_card_number;
    }

    public String getOemInfo() {

        return this.mOemInfo;
    }

    public void setOemInfo(String oem_info) {

        this.mOemInfo = oem_info;
    }

    public String getPhoneNumber() {

        return this.mPhoneNumber;
    }

    public void setPhoneNumber(String phone) {

        this.mPhoneNumber = phone;
    }
}
