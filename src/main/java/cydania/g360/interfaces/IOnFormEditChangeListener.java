/*
 * Declares callbacks from form input widgets, each keyed by a ValueDescription. Text, slider and
 * switch changes return a Value to the caller, while plus-minus steps, deletes, focus changes and
 * comment button clicks return nothing. Slider changes receive the newly picked Item, and
 * plus-minus changes receive an int step.
 */
package cydania.g360.interfaces;

import android.view.View;

import cydania.g360.data.value.Item;
import cydania.g360.data.value.Value;
import cydania.g360.data.value.ValueDescription;

public interface IOnFormEditChangeListener {

    public Value onFormEditTextChanged(ValueDescription vd, String currentInput);

    public Value onFormSliderChanged(ValueDescription vd, Value currentValue, Item newItem);

    public void onFormPlusMinusChanged(ValueDescription vd, Value currentValue, int step);

    public void onFormValueDelete(ValueDescription vd, Value currentValue);

    public void focusChanged();

    public Value onFormSwitchChanged(ValueDescription vd, boolean on);

    public void onFormCommentButtonClicked(ValueDescription vd, View v);

}
