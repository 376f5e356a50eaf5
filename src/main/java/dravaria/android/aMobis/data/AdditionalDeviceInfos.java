/*
 * Collects key/name/value triples as Info children of one DeviceInfos element, which
 * kXMLElement.toString serializes on demand.
 */
package dravaria.android.aMobis.data;

import dravaria.android.aMobis.util.kXML.kXMLElement;

/**
 * Free-form device facts sent with the status information, written as
 * &lt;DeviceInfos&gt;&lt;Info key=".." name=".."&gt;value&lt;/Info&gt;...&lt;/DeviceInfos&gt;.
 */
public class AdditionalDeviceInfos {

	private final kXMLElement _infos = new kXMLElement();

	public AdditionalDeviceInfos() {
		_infos.setTagName("DeviceInfos");
	}

	/**
	 * Each call appends a new child, so repeating a key adds a second Info.
	 */
	public void AddInfo(String key, String name, String value) {
		kXMLElement info = new kXMLElement();
		info.setTagName("Info");
		info.addProperty("key", key);
		info.addProperty("name", name);
		info.setContent(value);
		_infos.addChild(info);
	}

	/**
	 * Can be called repeatedly; each call reflects every info added so far.
	 */
	public String CreateXml() {
		return _infos.toString();
	}
}
