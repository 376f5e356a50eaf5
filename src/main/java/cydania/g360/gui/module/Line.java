/*
 * Describes one row of a module header: an optional label icon and label, then one or two
 * icon-and-text pairs, each with its own text style and background resource, plus a background for
 * the whole row. The four constructors differ only in whether a label icon and a second pair are
 * given. All of them set the three text styles to the same dark style. Values not passed stay at 0
 * or null until the matching setter is called.
 */
package cydania.g360.gui.module;

import cydania.g360.R;

public class Line {

	private int labelIcon;

	private String label;

	private int icon01;

	private String text01;

	private int icon02;

	private String text02;

	private int labelStyle;

	private int text01Style;

	private int text02Style;

	/**
	 * No constructor sets any of the four background fields, so they read 0 until their setters
	 * are used.
	 */
	private int labelBG;

	private int text1BG;

	private int text2BG;

	private int lineBG;
	
	/**
	 * Label icon plus one pair: icon02 stays 0 and text02 stays null, though text02Style is still
	 * set, so a later setText02 shows in the default style.
	 */
	public Line(int labelIcon, String label, int icon01, String text01) {
		labelStyle = R.style.myTextViewStyleDark; 
		text01Style = R.style.myTextViewStyleDark;
		text02Style =  R.style.myTextViewStyleDark;
		this.labelIcon = labelIcon;
		this.label = label;
		this.icon01 = icon01;
		this.text01 = text01;
	}

	public Line(int labelIcon, String label, int icon01, String text01,
			int icon02, String text02) {
		labelStyle = R.style.myTextViewStyleDark; 
		text01Style = R.style.myTextViewStyleDark;
		text02Style =  R.style.myTextViewStyleDark;
		this.labelIcon = labelIcon;
		this.label = label;
		this.text01 = text01;
		this.text02 = text02;
		this.icon01 = icon01;
		this.icon02 = icon02;
	}

	
	/**
	 * Without a label icon, labelIcon stays 0.
	 */
	public Line( String label, int icon01, String text01) {
		labelStyle = R.style.myTextViewStyleDark; 
		text01Style = R.style.myTextViewStyleDark;
		text02Style =  R.style.myTextViewStyleDark;
		this.label = label;
		this.icon01 = icon01;
		this.text01 = text01;
	}
	/**
	 * Same as the two-pair form above but without a label icon, so labelIcon stays 0.
	 */
	public Line( String label, int icon01, String text01,
			int icon02, String text02) {
		labelStyle = R.style.myTextViewStyleDark; 
		text01Style = R.style.myTextViewStyleDark;
		text02Style = R.style.myTextViewStyleDark;
		this.label = label;
		this.text01 = text01;
		this.text02 = text02;
		this.icon01 = icon01;
		this.icon02 = icon02;
	}
	
	public int getLabelIcon() {
		return labelIcon;
	}

	public void setLabelIcon(int labelIcon) {
		this.labelIcon = labelIcon;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getIcon01() {
		return icon01;
	}

	public void setIcon01(int icon01) {
		this.icon01 = icon01;
	}

	public String getText01() {
		return text01;
	}

	public void setText01(String text01) {
		this.text01 = text01;
	}

	public int getIcon02() {
		return icon02;
	}

	public void setIcon02(int icon02) {
		this.icon02 = icon02;
	}

	public String getText02() {
		return text02;
	}

	public void setText02(String text02) {
		this.text02 = text02;
	}

	public int getLabelStyle() {
		return labelStyle;
	}

	public void setLabelStyle(int labelStyle) {
		this.labelStyle = labelStyle;
	}

	public int getText01Style() {
		return text01Style;
	}

	public void setText01Style(int text01Style) {
		this.text01Style = text01Style;
	}

	public int getText02Style() {
		return text02Style;
	}

	public void setText02Style(int text02Style) {
		this.text02Style = text02Style;
	}

	public int getLabelBG() {
		return labelBG;
	}

	public void setLabelBG(int labelBG) {
		this.labelBG = labelBG;
	}

	public int getText1BG() {
		return text1BG;
	}

	public void setText1BG(int text1bg) {
		text1BG = text1bg;
	}

	public int getText2BG() {
		return text2BG;
	}

	public void setText2BG(int text2bg) {
		text2BG = text2bg;
	}

	/**
	 * Reads and writes lineBG, the background of the whole row, not labelBG or either text
	 * background.
	 */
	public int getBackground() {
		return lineBG;
	}

	public void setBackground(int background) {
		lineBG = background;
	}

}
