/*
 * Holds the display settings for one module card: a fixed string id, an icon and name with a
 * default bold style and white background, three optional header Lines, an info text, a timer tied
 * to one line, and up to two buttons with icon, text and click listener, plus settings and
 * info-text listeners. Nothing here draws anything. Callers fill the fields through the setters,
 * and whatever renders the card reads them back. Cards order themselves by priority through
 * compareTo, so a sorted list of them follows ascending priority values.
 */
package cydania.g360.gui.module;

import android.view.View;

import cydania.g360.R;
import cydania.g360.gui.TimesGuiHandler;

public class ButtonModuleView implements Comparable<ButtonModuleView> {
	/**
	 * Final, so the identifier given to the constructor cannot change for the life of the object,
	 * unlike every other field.
	 */
	final private String id;
	private int background;
	private int moduleIcon;
	private String moduleName;
	private int moduleNameStyle;
	private String modulInfoText;
	private TimesGuiHandler.TimeObject timer;
	/**
	 * Written only together with timer in setTimer, so it stays 0 until that call.
	 */
	private int lineForTimer;
	/**
	 * Defaults to 0, so every card compares equal to every other until setPriority is called.
	 */
	private int priority;
	private int ident;
	private Line headerFirstLine;
	private Line headerSecondLine;
	private Line headerThirdLine;
	private View.OnClickListener firstBtnListener;
	private View.OnClickListener secondBtnListener;
	private View.OnClickListener settingsClickListener;
	private View.OnClickListener textInfoClickListener;
	/**
	 * The int resource fields for button icons and the extra image start at 0, and their getters
	 * return 0 until a setter is used.
	 */
	private int icFirstButton = 0;
	private String firstButtonText;
	private int icSecondButton = 0;
	private String secondButtonText;
	private int additionalImage = 0;

	/**
	 * Sets the background and the name style to fixed defaults; the header lines, buttons,
	 * listeners and texts stay null until set.
	 */
	public ButtonModuleView(String id, int icon, String text, int pId) {
		super();
		this.id = id;
		this.background = R.color.White;
		this.moduleIcon = icon;
		this.moduleName = text;
		this.moduleNameStyle = R.style.myTextViewStyleMainLargeBold;
		// The pId argument ends up in ident, not in id; id keeps the string argument.
		setIdent(pId);
	}

	public String getId() {
		return id;
	}

	public int getBackground() {
		return background;
	}

	public void setBackground(int background) {
		this.background = background;
	}

	public int getModuleIcon() {
		return moduleIcon;
	}

	public void setModuleIcon(int moduleIcon) {
		this.moduleIcon = moduleIcon;
	}

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public int getModuleNameStyle() {
		return moduleNameStyle;
	}

	public void setModuleNameStyle(int moduleNameStyle) {
		this.moduleNameStyle = moduleNameStyle;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getIdent() {
		return ident;
	}

	public void setIdent(int ident) {
		this.ident = ident;
	}

	public Line getHeaderFirstLine() {
		return headerFirstLine;
	}

	public void setHeaderFirstLine(Line headerFirstLine) {
		this.headerFirstLine = headerFirstLine;
	}

	public Line getHeaderSecondLine() {
		return headerSecondLine;
	}

	public void setHeaderSecondLine(Line headerSecondLine) {
		this.headerSecondLine = headerSecondLine;
	}

	public Line getHeaderThirdLine() {
		return headerThirdLine;
	}

	public void setHeaderThirdLine(Line headerThirdLine) {
		this.headerThirdLine = headerThirdLine;
	}

	public int getLineForTimer() {
		return lineForTimer;
	}

	public String getModulInfoText() {
		return modulInfoText;
	}

	public void setModulInfoText(String modulInfoText) {
		this.modulInfoText = modulInfoText;
	}

	public TimesGuiHandler.TimeObject getTimer() {
		return timer;
	}

	/**
	 * Sets the timer and the line it belongs to in one step, the only place lineForTimer is
	 * written, so the two stay paired; passing a null timer still overwrites the line index.
	 */
	public void setTimer(int pWhichLine, TimesGuiHandler.TimeObject pTimer) {
		lineForTimer = pWhichLine;
		timer = pTimer;
	}

	public int getIcFirstButton() {
		return icFirstButton;
	}

	public void setIcFirstButton(int icFirstButton) {
		this.icFirstButton = icFirstButton;
	}

	public String getFirstButtonText() {
		return firstButtonText;
	}

	public void setFirstButtonText(String firstButtonText) {
		this.firstButtonText = firstButtonText;
	}

	public int getIcSecondButton() {
		return icSecondButton;
	}

	public void setIcSecondButton(int icSecondButton) {
		this.icSecondButton = icSecondButton;
	}

	public String getSecondButtonText() {
		return secondButtonText;
	}

	public void setSecondButtonText(String secondButtonText) {
		this.secondButtonText = secondButtonText;
	}

	public View.OnClickListener getFirstBtnListener() {
		return firstBtnListener;
	}

	public void setFirstBtnListener(View.OnClickListener firstBtnListener) {
		this.firstBtnListener = firstBtnListener;
	}

	public View.OnClickListener getSecondBtnListener() {
		return secondBtnListener;
	}

	public void setSecondBtnListener(View.OnClickListener secondBtnListener) {
		this.secondBtnListener = secondBtnListener;
	}

	public int getAdditionalImage() {
		return additionalImage;
	}

	public void setAdditionalImage(int additionalImage) {
		this.additionalImage = additionalImage;
	}
	
	@Override
	public int compareTo(ButtonModuleView otherButtonModule) {
		// Compares through Integer.compareTo rather than subtracting, so extreme values such as
		// Integer.MIN_VALUE against 1 cannot overflow into a wrong sign. Example: priorities 2 and
		// 5 give a negative result, so the card with 2 sorts first. Equal priorities give 0 even
		// for different ids, so a sorted set keyed on these cards would keep only one of them.
		return Integer.valueOf(this.getPriority()).compareTo(otherButtonModule.getPriority());

	}

	public View.OnClickListener getSettingsClickListener() {
		return settingsClickListener;
	}

	public void setSettingsClickListener(View.OnClickListener settingsClickListener) {
		this.settingsClickListener = settingsClickListener;
	}

	public View.OnClickListener getTextInfoClickListener() {
		return textInfoClickListener;
	}

	public void setTextInfoClickListener(View.OnClickListener textInfoClickListener) {
		this.textInfoClickListener = textInfoClickListener;
	}

	
}
