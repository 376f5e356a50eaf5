/*
 * Holds a password policy and moves it between an XML element and a private file. SetPasswordInfo
 * fills a fresh object from the direct children of an element, and LoadPasswordInfo feeds it the
 * parsed text of the saved file. SavePasswordInfo writes every field back under the same tags that
 * SetPasswordInfo reads. The setters only change memory, and nothing reaches the file until
 * SavePasswordInfo runs.
 */
package dravaria.android.aMobis.data;

import dravaria.android.aMobis.io.FileHandler;
import dravaria.android.aMobis.util.DateHelpers;
import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.util.Date;

/**
 * The password policy: kind and minimum length of a password, the characters it must hold and how
 * long it stays valid. It is read from a policy element with the children PasswordChangedDate,
 * PasswordNeverExpires, PasswordValidDays, PasswordNumeric, PasswordMinLength,
 * PasswordNumberRequired, PasswordCapitalRequired, PasswordSmallCharRequired,
 * PasswordSpecialCharRequired (and PolicyEnabled when saved here), and kept in the private file
 * "pwinfo" in the same form.
 */
public class PasswordInfo {

	public enum PasswordType {
		AlphaNumeric, Numeric
	}

	/**
	 * FileHandler gets this name for both reading and writing, so changing it leaves a policy
	 * saved earlier unread.
	 */
	private static final String FILE_NAME = "pwinfo";

	private boolean policyEnabled;
	/**
	 * AlphaNumeric is the default, and only a PasswordNumeric child reading "true" switches a
	 * loaded policy to Numeric; the ints default to 0 and lastChanged to null.
	 */
	private PasswordType type = PasswordType.AlphaNumeric;
	private int minPasswordLength;
	private int validDays;
	private Date lastChanged;
	private boolean passwordNeverExpires;
	private boolean passwordNumberRequired;
	private boolean passwordCapitalRequired;
	private boolean passwordSmallCharRequired;
	private boolean passwordSpecialCharRequired;

	/** Builds a policy from the children of xml; a child that is missing keeps the default. */
	public static PasswordInfo SetPasswordInfo(kXMLElement xml) {
		// Each lookup uses get_childContent, so only direct children count, and the first of two
		// children with the same tag wins.
		PasswordInfo pi = new PasswordInfo();
		String value = xml.get_childContent("PolicyEnabled");
		// Boolean.parseBoolean gives true only for "true" in any letter case; any other text, such
		// as "yes" or "1", gives false.
		if (value != null) pi.policyEnabled = Boolean.parseBoolean(value);
		value = xml.get_childContent("PasswordNumeric");
		if (value != null && Boolean.parseBoolean(value)) pi.type = PasswordType.Numeric;
		value = xml.get_childContent("PasswordMinLength");
		// Integer.parseInt throws NumberFormatException on text that is not a plain integer,
		// including surrounding spaces and the empty contents of <PasswordMinLength/>, and that
		// aborts the whole build.
		if (value != null) pi.minPasswordLength = Integer.parseInt(value);
		value = xml.get_childContent("PasswordValidDays");
		if (value != null) pi.validDays = Integer.parseInt(value);
		value = xml.get_childContent("PasswordChangedDate");
		// The date is parsed with the invariant culture, the same culture SavePasswordInfo formats
		// it with.
		if (value != null) pi.lastChanged = DateHelpers.generate_DatefromString(value, DateHelpers.CULTURE_INVARIANT);
		value = xml.get_childContent("PasswordNeverExpires");
		if (value != null) pi.passwordNeverExpires = Boolean.parseBoolean(value);
		value = xml.get_childContent("PasswordNumberRequired");
		if (value != null) pi.passwordNumberRequired = Boolean.parseBoolean(value);
		value = xml.get_childContent("PasswordCapitalRequired");
		if (value != null) pi.passwordCapitalRequired = Boolean.parseBoolean(value);
		value = xml.get_childContent("PasswordSmallCharRequired");
		if (value != null) pi.passwordSmallCharRequired = Boolean.parseBoolean(value);
		value = xml.get_childContent("PasswordSpecialCharRequired");
		if (value != null) pi.passwordSpecialCharRequired = Boolean.parseBoolean(value);
		return pi;
	}

	/** The saved policy, or null when none was saved. */
	public static PasswordInfo LoadPasswordInfo() {
		// A null result means there is no saved policy, and the method then returns null rather
		// than a default policy.
		byte[] data = FileHandler.openPrivateFile(FILE_NAME);
		if (data == null)
			return null;
		kXMLElement xml = new kXMLElement();
		// new String(data) decodes with the platform default charset, matching getBytes() in
		// SavePasswordInfo; text that is not well-formed XML makes parseString throw
		// kXMLParseException.
		xml.parseString(new String(data));
		return SetPasswordInfo(xml);
	}

	public void SavePasswordInfo() {
		kXMLElement xml = new kXMLElement();
		xml.setTagName("PasswordInfo");
		add(xml, "PolicyEnabled", String.valueOf(policyEnabled));
		add(xml, "PasswordNumeric", String.valueOf(type == PasswordType.Numeric));
		add(xml, "PasswordMinLength", String.valueOf(minPasswordLength));
		add(xml, "PasswordValidDays", String.valueOf(validDays));
		// A null lastChanged writes no PasswordChangedDate, so the policy comes back from loading
		// with lastChanged null again.
		if (lastChanged != null)
			add(xml, "PasswordChangedDate", DateHelpers.generate_StringfromDate(lastChanged, DateHelpers.CULTURE_INVARIANT));
		add(xml, "PasswordNeverExpires", String.valueOf(passwordNeverExpires));
		add(xml, "PasswordNumberRequired", String.valueOf(passwordNumberRequired));
		add(xml, "PasswordCapitalRequired", String.valueOf(passwordCapitalRequired));
		add(xml, "PasswordSmallCharRequired", String.valueOf(passwordSmallCharRequired));
		add(xml, "PasswordSpecialCharRequired", String.valueOf(passwordSpecialCharRequired));
		// toString escapes &, <, > and " in the contents, so any text value survives the parse
		// when loading.
		FileHandler.savePrivateFile(FILE_NAME, xml.toString().getBytes());
	}

	/**
	 * Loading finds each child by its tag, so the order of the add calls does not matter for
	 * reading.
	 */
	private static void add(kXMLElement parent, String tag, String value) {
		kXMLElement child = new kXMLElement();
		child.setTagName(tag);
		child.setContent(value);
		parent.addChild(child);
	}

	public boolean isPolicyEnabled() {
		return policyEnabled;
	}

	public void setPolicyEnabled(boolean policyEnabled) {
		this.policyEnabled = policyEnabled;
	}

	public PasswordType getType() {
		return type;
	}

	public void setType(PasswordType type) {
		this.type = type;
	}

	public int getMinPasswordLength() {
		return minPasswordLength;
	}

	public void setMinPasswordLength(int minPasswordLength) {
		this.minPasswordLength = minPasswordLength;
	}

	public int getValidDays() {
		return validDays;
	}

	public void setValidDays(int validDays) {
		this.validDays = validDays;
	}

	public Date getLastChanged() {
		return lastChanged;
	}

	public void setLastChanged(Date lastChanged) {
		this.lastChanged = lastChanged;
	}

	public boolean isPasswordNeverExpires() {
		return passwordNeverExpires;
	}

	public void setPasswordNeverExpires(boolean passwordNeverExpires) {
		this.passwordNeverExpires = passwordNeverExpires;
	}

	public boolean isPasswordNumberRequired() {
		return passwordNumberRequired;
	}

	public void setPasswordNumberRequired(boolean passwordNumberRequired) {
		this.passwordNumberRequired = passwordNumberRequired;
	}

	public boolean isPasswordCapitalRequired() {
		return passwordCapitalRequired;
	}

	public void setPasswordCapitalRequired(boolean passwordCapitalRequired) {
		this.passwordCapitalRequired = passwordCapitalRequired;
	}

	public boolean isPasswordSmallCharRequired() {
		return passwordSmallCharRequired;
	}

	public void setPasswordSmallCharRequired(boolean passwordSmallCharRequired) {
		this.passwordSmallCharRequired = passwordSmallCharRequired;
	}

	public boolean isPasswordSpecialCharRequired() {
		return passwordSpecialCharRequired;
	}

	public void setPasswordSpecialCharRequired(boolean passwordSpecialCharRequired) {
		this.passwordSpecialCharRequired = passwordSpecialCharRequired;
	}
}
