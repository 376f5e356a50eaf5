/*
 * Builds the Android views that the app's dialogs and lists are made of: header and button bars
 * inflated from layouts, list rows, info rows with an optional spinning icon, and key/value rows.
 * A caller usually creates a header, a button bar and a content view, then hands all three to
 * generateDialogLayout, which stacks them in either a RelativeLayout or a vertical LinearLayout.
 * WaitDialog follows that path itself and adds an optional auto-close timer and a cancel button
 * that appears only after a delay; both are posted on Handlers and cleared when the dialog is
 * dismissed. The other static helpers read display metrics, highlight keywords in text and enable
 * or disable whole view trees. Several builders treat -1, or 0 for some style arguments, as "keep
 * the layout default or hide this part".
 */
package cydania.g360.gui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.cydania.helper.MapHelper;
import cydania.g360.gui.dialog.MomentDialogFragment;
import cydania.g360.listAdapters.ObjectAttributeListAdapter;
import cydania.g360.util.PreferenceHelper;

import dravaria.android.aMobis.util.XmlHelper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.text.Normalizer;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Static helpers. The builders inflate with a null root or construct views directly, so each call
 * returns a new view that is not attached to any parent; the caller adds it to a hierarchy.
 */
public final class ViewHelpers {

    /**
     * Left text and image are always filled in. A null rightText hides the whole right half
     * together with its vertical divider. A rightText with rightImage -1 keeps the right label but
     * hides its icon. No click listeners are attached here.
     */
    public static LinearLayout createDialogButtons(Context context, String leftText, int leftImage, String rightText, int rightImage) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        LinearLayout mLinearLayout = (LinearLayout) mInflater.inflate(R.layout.dialog_buttons, null);
        ((TextView) mLinearLayout.findViewById(R.id.DBTextLeft)).setText(leftText);
        ((ImageView) mLinearLayout.findViewById(R.id.DBImageLeft)).setImageResource(leftImage);
        if (rightText != null) {
            ((TextView) mLinearLayout.findViewById(R.id.DBTextRight)).setText(rightText);
            if (rightImage != -1)
                ((ImageView) mLinearLayout.findViewById(R.id.DBImageRight)).setImageResource(rightImage);
            else
                mLinearLayout.findViewById(R.id.DBImageRight).setVisibility(View.GONE);
        } else {
            mLinearLayout.findViewById(R.id.LLDBRight).setVisibility(View.GONE);
            mLinearLayout.findViewById(R.id.DBDividerVertical).setVisibility(View.GONE);
        }

        return mLinearLayout;
    }

    /**
     * Each of the three slots is filled or hidden through setButtonTextAndImage, so any slot with
     * null text disappears completely and the others keep their places.
     */
    public static LinearLayout createDialogThreeButtons(Context context, String leftText, int leftImage, String centerText, int centerImage, String rightText, int rightImage) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        LinearLayout mLinearLayout = (LinearLayout) mInflater.inflate(R.layout.dialog_three_buttons, null);

        setButtonTextAndImage(mLinearLayout, R.id.DialogLeftButtonText, leftText, R.id.DialogLeftButtonImage, leftImage);
        setButtonTextAndImage(mLinearLayout, R.id.DialogCenterButtonText, centerText, R.id.DialogCenterButtonImage, centerImage);
        setButtonTextAndImage(mLinearLayout, R.id.DialogRightButtonText, rightText, R.id.DialogRightButtonImage, rightImage);

        return mLinearLayout;
    }

    /**
     * Text decides visibility for both views. When text is non-null the image id is applied as
     * given, with no -1 check, so a caller wanting a label without an icon must hide the image
     * itself.
     */
    private static void setButtonTextAndImage(LinearLayout linearLayout, int textId, String text, int imageId, int image) {
        if (text != null) {
            ((TextView) linearLayout.findViewById(textId)).setText(text);
            ((ImageView) linearLayout.findViewById(imageId)).setImageResource(image);
        } else {
            ((TextView) linearLayout.findViewById(textId)).setVisibility(View.GONE);
            ((ImageView) linearLayout.findViewById(imageId)).setVisibility(View.GONE);
        }
    }

    /**
     * Delegates to the listener overload with a null listener and -1 for the right text and image.
     * The result therefore has its right half and divider hidden and no click handlers.
     */
    public static LinearLayout createDialogButtons(Context context, int leftImage, int rightImage) {
        return createDialogButtons(context, null, leftImage, rightImage, -1, -1);
    }

    /**
     * Callback for the two halves of the dialog_buttons layout. The right callback can fire only
     * when a right button was created.
     */
    public interface DialogButtonListener {
        public void onLeftButtonClicked(View v);

        public void onRightButtonClicked(View v);
    }

    /**
     * Single-button variant: passing -1 for the right text and image hides the right half and its
     * divider.
     */
    public static LinearLayout createDialogButtons(Context context, final DialogButtonListener clicklistener, int leftText, int leftImage) {
        return createDialogButtons(context, clicklistener, leftText, leftImage, -1, -1);
    }

    /**
     * Both texts are string resource ids resolved through ActMoment.getCustomString. rightText -1
     * means there is no right button; in that case it gets no listener, and the right half and
     * divider are hidden. Click handlers are set on the LLDBLeft/LLDBRight containers rather than
     * on the text or image, so the whole half is clickable.
     */
    public static LinearLayout createDialogButtons(Context context, final DialogButtonListener clicklistener, int leftText, int leftImage, int rightText, int rightImage) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        LinearLayout mLinearLayout = (LinearLayout) mInflater.inflate(R.layout.dialog_buttons, null);
        ((TextView) mLinearLayout.findViewById(R.id.DBTextLeft)).setText(ActMoment.getCustomString(context, leftText));
        ((ImageView) mLinearLayout.findViewById(R.id.DBImageLeft)).setImageResource(leftImage);
        // Same rule as the String overload: the right icon may be hidden on its own while the
        // right label stays.
        if (rightText != -1) {
            ((TextView) mLinearLayout.findViewById(R.id.DBTextRight)).setText(ActMoment.getCustomString(context, rightText));
            ImageView rightImageView = (ImageView) mLinearLayout.findViewById(R.id.DBImageRight);
            if (rightImage != -1)
                rightImageView.setImageResource(rightImage);
            else
                rightImageView.setVisibility(View.GONE);
        } else {
            mLinearLayout.findViewById(R.id.LLDBRight).setVisibility(View.GONE);
            mLinearLayout.findViewById(R.id.DBDividerVertical).setVisibility(View.GONE);
        }

        // With a null listener the buttons are only visual and the caller must attach its own
        // click handling.
        if (clicklistener != null) {
            mLinearLayout.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    clicklistener.onLeftButtonClicked(v);
                }
            });
            if (rightText != -1)
                mLinearLayout.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        clicklistener.onRightButtonClicked(v);
                    }
                });
        }

        return mLinearLayout;
    }

    /**
     * Applies the selected or unselected look without changing the label text.
     */
    public static void setButtonStyle(Context context, View view, boolean selected) {
        setButtonStyle(context, view, selected, null);
    }

    /**
     * Expects a view containing the left-side ids of dialog_buttons, such as one from
     * createDialogButtons. Selected means a white check icon, bold style and selector_chosen
     * background; unselected means a blue check icon, dark bold style and selector_white. A null
     * or empty customText leaves the existing label text as it is.
     */
    public static void setButtonStyle(Context context, View view, boolean selected, String customText) {
        if (selected) {
            ((ImageView) view.findViewById(R.id.DBImageLeft)).setImageResource(R.drawable.ic_check_circle_white_48dp);
            if (!TextUtils.isEmpty(customText)) {
                ((TextView) view.findViewById(R.id.DBTextLeft)).setText(customText);
            }
            ((TextView) view.findViewById(R.id.DBTextLeft)).setTextAppearance(context, R.style.myTextViewStyleBold);
            view.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
        } else {
            ((ImageView) view.findViewById(R.id.DBImageLeft)).setImageResource(R.drawable.ic_check_circle_blue_48dp);
            if (!TextUtils.isEmpty(customText)) {
                ((TextView) view.findViewById(R.id.DBTextLeft)).setText(customText);
            }
            ((TextView) view.findViewById(R.id.DBTextLeft)).setTextAppearance(context, R.style.myTextViewStyleDarkBold);
            view.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_white);
        }
    }

    /**
     * Inflates dialog_header with the layout's own styling; only the text and icon are set.
     */
    public static LinearLayout createDialogHeader(Context context, String text, int imageid) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        LinearLayout mLinearLayout = (LinearLayout) mInflater.inflate(R.layout.dialog_header, null);
        ((TextView) mLinearLayout.findViewById(R.id.DHText)).setText(text);
        ((ImageView) mLinearLayout.findViewById(R.id.DHImage)).setImageResource(imageid);
        return mLinearLayout;
    }

    /**
     * Uses the bold text style and the dialogHeaderColor background as its defaults.
     */
    public static LinearLayout createAlternativeDialogHeader(Context context, String text, int imageid) {
        return createAlternativeDialogHeader(context, text, R.style.myTextViewStyleBold, R.color.dialogHeaderColor, imageid);
    }

    /**
     * Inflates the same dialog_header layout as createDialogHeader. A textstyle or backgroundstyle
     * of 0 skips that override so the layout's XML value stays. The background goes on the inner
     * LLDHContent, not on the returned root.
     */
    public static LinearLayout createAlternativeDialogHeader(Context context, String text, int textstyle, int backgroundstyle, int imageid) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        LinearLayout mLinearLayout = (LinearLayout) mInflater.inflate(R.layout.dialog_header, null);

        if (backgroundstyle != 0)
            mLinearLayout.findViewById(R.id.LLDHContent).setBackgroundResource(backgroundstyle);
        ((TextView) mLinearLayout.findViewById(R.id.DHText)).setText(text);
        if (textstyle != 0)
            ((TextView) mLinearLayout.findViewById(R.id.DHText)).setTextAppearance(context, textstyle);
        ((ImageView) mLinearLayout.findViewById(R.id.DHImage)).setImageResource(imageid);
        return mLinearLayout;
    }

    /**
     * Combines the optional header, button bar and content into one view. When displayInLayout is
     * true a RelativeLayout pins the header to the top and the buttons to the bottom, and the
     * content fills the space between them. Otherwise a vertical LinearLayout stacks header,
     * content (weight 1, so it takes the leftover height) and buttons. Any of the three parts may
     * be null. The elapsed build time is logged under the VIEWHELPER tag.
     */
    public static View generateDialogLayout(Context context, LinearLayout header, LinearLayout button, View layoutContent, boolean displayInLayout) {

        long timestart = System.currentTimeMillis();

        if (displayInLayout) {
            RelativeLayout rl = new RelativeLayout(context);
            rl.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            // The header needs an id because the content's BELOW rule refers to it; views with no
            // id get the fixed R.id.view_helper_header. A header that already has an id keeps it.
            if (header != null) {
                if (header.getId() == View.NO_ID) {
                    header.setId(R.id.view_helper_header);
                }
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                rl.addView(header, params);
            }

            // Same reasoning for the ABOVE rule: a button bar with no id gets
            // R.id.view_helper_button.
            if (button != null) {
                if (button.getId() == View.NO_ID) {
                    button.setId(R.id.view_helper_button);
                }

                // A fresh params object is needed because the header now owns the first one;
                // reusing it would add ALIGN_PARENT_BOTTOM to the header too.
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                rl.addView(button, params);
            }

            // The content is added last and sized MATCH_PARENT, but the BELOW/ABOVE rules clip it
            // between header and buttons. Without a header or buttons it fills the whole
            // RelativeLayout.
            if (layoutContent != null) {
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                if (header != null)
                    params.addRule(RelativeLayout.BELOW, header.getId());
                if (button != null) {
                    params.addRule(RelativeLayout.ABOVE, button.getId());
                }
                rl.addView(layoutContent, params);
            }

            long timeconsumed = System.currentTimeMillis() - timestart;
            Log.i("VIEWHELPER", String.format("TIME CONSUMED: %d ms", timeconsumed));
            return rl;
        } else {
            LinearLayout mLinearLayout = new LinearLayout(context);
            mLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            mLinearLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams outerParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Header and buttons share outerParams1. The content alone gets zero height and weight
            // 1, so it absorbs all the remaining vertical space and the button bar stays at the
            // bottom.
            LinearLayout.LayoutParams outerParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1); // 0dp height, 1 weight

            if (header != null)
                mLinearLayout.addView(header, outerParams1);

            if (layoutContent != null)
                mLinearLayout.addView(layoutContent, outerParams2);

            if (button != null) {
                mLinearLayout.addView(button, outerParams1);
            }

            long timeconsumed2 = System.currentTimeMillis() - timestart;
            Log.i("VIEWHELPER", String.format("TIME CONSUMED: %d ms", timeconsumed2));
            return mLinearLayout;
        }
    }

    /**
     * Builds a value_list_item row with default styles and with the value image on the right
     * always hidden.
     */
    public static LinearLayout createListLayout(Context context, String textMain, String subText, int image) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        LinearLayout mLinearLayout = (LinearLayout) mInflater.inflate(R.layout.value_list_item, null);

        // main text
        ((TextView) mLinearLayout.findViewById(R.id.valueListElementTextMain)).setText(textMain);
        ((TextView) mLinearLayout.findViewById(R.id.valueListElementTextMain)).setTextAppearance(context, R.style.myTextViewStyleDarkBold);

        // sub text
        if (subText == null) {
            // With no sub text the top and bottom padding grow from 15 to 20 so a single-line row
            // keeps a similar height to a two-line row.
            mLinearLayout.findViewById(R.id.valueListElementTextSub).setVisibility(View.GONE);
            mLinearLayout.findViewById(R.id.RLValueListItem).setPadding(10, 20, 5, 20); // left, top, right, bottom
        } else {
            ((TextView) mLinearLayout.findViewById(R.id.valueListElementTextSub)).setText(subText);
            ((TextView) mLinearLayout.findViewById(R.id.valueListElementTextSub)).setTextAppearance(context, R.style.myTextViewStyleSmallDark);
            mLinearLayout.findViewById(R.id.RLValueListItem).setPadding(10, 15, 5, 15); // left, top, right, bottom
        }

        // image
        if (image != -1)
            ((ImageView) mLinearLayout.findViewById(R.id.valueImageType)).setImageResource(image);
        else
            mLinearLayout.findViewById(R.id.valueImageType).setVisibility(View.GONE);

        // value
        mLinearLayout.findViewById(R.id.listImageValue).setVisibility(View.GONE);

        return mLinearLayout;
    }

    /**
     * Same row as createListLayout, but every style and both images can be chosen. A -1 for
     * backgroundstyle keeps the layout background. A -1 for a text style falls back to the same
     * defaults createListLayout uses. A -1 for either image hides that image.
     */
    public static LinearLayout createExtendedListLayout(Context context, int backgroundstyle, String textMain, int textMainStyle, String subText, int subTextStyle, int image, int valueImage) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        LinearLayout mLinearLayout = (LinearLayout) mInflater.inflate(R.layout.value_list_item, null);

        // background
        if (backgroundstyle != -1)
            mLinearLayout.setBackgroundResource(backgroundstyle);

        // main text
        ((TextView) mLinearLayout.findViewById(R.id.valueListElementTextMain)).setText(textMain);
        ((TextView) mLinearLayout.findViewById(R.id.valueListElementTextMain)).setTextAppearance(context, textMainStyle == -1 ? R.style.myTextViewStyleDarkBold : textMainStyle);

        // sub text
        if (subText == null) {
            mLinearLayout.findViewById(R.id.valueListElementTextSub).setVisibility(View.GONE);
            mLinearLayout.findViewById(R.id.RLValueListItem).setPadding(10, 20, 5, 20); // left, top, right, bottom
        } else {
            ((TextView) mLinearLayout.findViewById(R.id.valueListElementTextSub)).setText(subText);
            ((TextView) mLinearLayout.findViewById(R.id.valueListElementTextSub)).setTextAppearance(context, subTextStyle == -1 ? R.style.myTextViewStyleSmallDark : subTextStyle);
            mLinearLayout.findViewById(R.id.RLValueListItem).setPadding(10, 15, 5, 15); // left, top, right, bottom
        }

        // image
        if (image != -1)
            ((ImageView) mLinearLayout.findViewById(R.id.valueImageType)).setImageResource(image);
        else
            mLinearLayout.findViewById(R.id.valueImageType).setVisibility(View.GONE);

        // value
        if (valueImage != -1)
            ((ImageView) mLinearLayout.findViewById(R.id.listImageValue)).setImageResource(valueImage);
        else
            mLinearLayout.findViewById(R.id.listImageValue).setVisibility(View.GONE);

        return mLinearLayout;
    }

    /**
     * Uses the accentColor resource as the divider colour.
     */
    public static LinearLayout createDividerLayout(Context context, int minheightdp) {
        return createDividerLayout(context, R.color.accentColor, minheightdp);
    }

    /**
     * The divider is an empty LinearLayout, so its height comes only from setMinimumHeight, which
     * receives minheightdp as given. A color of 0 skips the background, leaving an invisible
     * spacer.
     */
    public static LinearLayout createDividerLayout(Context context, int color, int minheightdp) {
        LinearLayout mLinearLayout = new LinearLayout(context);
        mLinearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mLinearLayout.setMinimumHeight(minheightdp);

        if (color != 0)
            mLinearLayout.setBackgroundColor(context.getResources().getColor(color));

        return mLinearLayout;
    }

    /**
     * Multiplies by the system display density and adds 0.5 before truncating to round to the
     * nearest integer. For example, 10 at density 2.0 gives 20.5, which becomes 20; 3 at density
     * 1.5 gives 5.0, which becomes 5.
     */
    public static int pxToDp(int px) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int dp = (int) ((px * displayMetrics.density) + 0.5f);
        return dp;
    }

    /**
     * Plain info row: white background, default dark text style, no icon and no animation.
     */
    public static LinearLayout createInfoView(Context context, String text) {
        return createInfoView(context, text, -1, -1, -1, false);
    }

    /**
     * Keeps the default dark text style and lets the caller choose the background, icon and
     * animation.
     */
    public static LinearLayout createInfoView(Context context, String text, int backgroundstyle, int imageid, boolean startAnimation) {
        return createInfoView(context, text, backgroundstyle, R.style.myTextViewStyleDark, imageid, startAnimation);
    }

    /**
     * Builds a centred horizontal row with an optional icon in front of the text. A -1 background
     * falls back to the White colour resource and a -1 text style falls back to
     * myTextViewStyleDark. With imageid -1 no icon is created, and startAnimation is then ignored.
     */
    public static LinearLayout createInfoView(Context context, String text, int backgroundstyle, int textstyle, int imageid, boolean startAnimation) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding(10, 15, 10, 15);
        if (backgroundstyle != -1) {
            layout.setBackgroundResource(backgroundstyle);
        } else {
            layout.setBackgroundResource(R.color.White);
        }
        layout.setGravity(Gravity.CENTER);

        TextView textView = new TextView(context);
        textView.setTextAppearance(context, textstyle != -1 ? textstyle : R.style.myTextViewStyleDark);
        textView.setText(text);

        if (imageid != -1) {
            ImageView iconView = new ImageView(context);
            iconView.setImageResource(imageid);
            // The rotate animation is set to repeat forever and attached to the icon, as
            // WaitDialog does to make its spinner turn.
            if (startAnimation) {
                Animation rotate = AnimationUtils.loadAnimation(context, R.anim.rotate);
                rotate.setRepeatCount(Animation.INFINITE);
                iconView.setAnimation(rotate);
            }
            layout.addView(iconView);
            // Left padding on the text is added only when an icon sits before it, to keep the two
            // apart.
            textView.setPadding(10, 0, 0, 0);
        }
        layout.addView(textView);
        return layout;
    }

    /**
     * Dialog fragment showing a header, a spinning info row and, optionally, a cancel button.
     * Configure it through newInstance and the setters before its view is created, because
     * onCreateView reads autoCloseTimer and hasExitOption only once.
     */
    public static class WaitDialog extends MomentDialogFragment {

        /**
         * Answers false to the base class's dialog-cache query for every WaitDialog.
         */
        @Override
        protected boolean addToDialogCache() {
            return false;
        }

        private String text;
        private DialogInterface.OnCancelListener onCancelListener;
        private Handler exitOptionHandler, autoCloseHandler;
        /**
         * Delay before the exit button is revealed: 60000 ms times 5, which is 300000 ms. The
         * field is static, so all instances share it.
         */
        private static long EXITOPTIONMILLIS = 60000 * 5;//5min
        /**
         * Milliseconds until the dialog closes itself. The default of 0 disables auto-close.
         */
        private long autoCloseTimer;
        private boolean hasExitOption;
        private IOnWaitDialogAutoClosedListener listener;

        /**
         * Create a new WaitDialog showing the given text.
         */
        public static WaitDialog newInstance(String text) {
            // Only text is saved and restored across recreation. The timer, listener, exit flag
            // and cancel listener go back to their defaults if the framework rebuilds the
            // fragment.
            WaitDialog f = new WaitDialog();

            f.text = text;
            return f;
        }

        public void setAutoCloseTimer(long millis) {
            this.autoCloseTimer = millis;
        }

        public void setListener(IOnWaitDialogAutoClosedListener listener) {
            this.listener = listener;
        }

        /**
         * After recreation the framework builds the fragment through its no-argument constructor,
         * so text is restored here from the bundle written in onSaveInstanceState.
         */
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (savedInstanceState != null) {
                text = savedInstanceState.getString("text");
            }
        }

        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {


            // The timer starts when the view is created, not when the dialog is shown. The
            // listener is notified before dismiss. Exceptions from either step, such as dismissing
            // after the fragment's state is saved, are caught and printed so they do not crash the
            // main thread.
            if (this.autoCloseTimer != 0) {
                this.autoCloseHandler = new Handler();
                this.autoCloseHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            if (listener != null) {
                                listener.onWaitDialogAutoClosed();
                            }
                            WaitDialog.this.dismiss();
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                }, this.autoCloseTimer);
            }

            LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.T_Wait), R.drawable.ic_information_white_48dp);

            // buttonsLayout stays null without an exit option, and generateDialogLayout then omits
            // the button bar.
            LinearLayout buttonsLayout = null;
            if (this.hasExitOption) {
                // The bar starts as GONE and a Handler reveals it after EXITOPTIONMILLIS. The
                // getView() null check covers a fragment whose view has been destroyed by then.
                buttonsLayout = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Cancel), R.drawable.ic_close_circle_blue_48dp, null, -1);
                buttonsLayout.setVisibility(View.GONE);

                this.exitOptionHandler = new Handler();
                this.exitOptionHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (getView() != null)
                            getView().findViewById(R.id.LLDialogButtons).setVisibility(View.VISIBLE);
                    }
                }, EXITOPTIONMILLIS);

                // The cancel button calls exitWhileLoggedIn on the application before dismissing
                // the dialog.
                buttonsLayout.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ((MomentApp) getActivity().getApplication()).exitWhileLoggedIn();
                        WaitDialog.this.dismiss();
                    }
                });
            }

            // The "..." suffix is appended on every view creation, so the saved text itself never
            // carries it.
            View infoView = ViewHelpers.createInfoView(getActivity(), text + "...", R.color.White, R.drawable.spinner1, true);

            // When shown as a dialog the vertical LinearLayout is used; when embedded in a layout
            // the RelativeLayout form is used.
            return generateDialogLayout(getActivity(), header, buttonsLayout, infoView, !getShowsDialog());
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString("text", text);
        }

        /**
         * Both Handlers are cleared here so that no auto-close or exit-button reveal runs after
         * dismissal. Each removal is guarded separately so a failure in one does not skip the
         * other.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            try {
                removeAutoCloseTimer();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            try {
                removeExitOptionTimer();
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            Log.i("DIALOG", "DIALOG DISMISSED AND REMOVED FROM APP CONTEXT!");
        }

        /**
         * Passing null to removeCallbacksAndMessages removes every pending callback and message on
         * this Handler. The null check covers dialogs whose timer was never started.
         */
        private void removeAutoCloseTimer() {
            if (this.autoCloseHandler != null) {
                this.autoCloseHandler.removeCallbacksAndMessages(null);
            }
        }

        private void removeExitOptionTimer() {
            if (this.exitOptionHandler != null) {
                this.exitOptionHandler.removeCallbacksAndMessages(null);
            }
        }

        /**
         * The caller's cancel listener runs before the base class handles the cancel.
         */
        @Override
        public void onCancel(DialogInterface dialog) {

            if (this.onCancelListener != null) {
                this.onCancelListener.onCancel(dialog);
            }

            super.onCancel(dialog);
        }

        public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
            this.onCancelListener = listener;
        }

        /**
         * Must be called before the view is created; there is no way to switch the option off
         * again.
         */
        public void setHasExitOption() {
            this.hasExitOption = true;
        }

    }

    /**
     * Notified when a WaitDialog closes because its auto-close timer ran out, just before it is
     * dismissed.
     */
    public interface IOnWaitDialogAutoClosedListener {
        public void onWaitDialogAutoClosed();
    }

    /**
     * Returns the revision attribute of the logentry node read from the svn.xml asset. The result
     * is an empty string when the asset is absent, the node is not found, or listing, parsing or
     * reading fails; those exceptions are printed, not thrown.
     */
    private static String getSVNRevision(Context context) {

        String SVN_REVISION = "";

        try {
            if (Arrays.asList(context.getAssets().list("")).contains("svn.xml")) {


                DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                // The reader is closed in the finally block even when parsing throws.
                InputStreamReader reader = new InputStreamReader(context.getAssets().open("svn.xml"));
                Document doc;
                try {
                    doc = db.parse(new InputSource(reader));
                } finally {
                    reader.close();
                }

                // normalize text representation
                doc.getDocumentElement().normalize();

                Element logEntryNode = XmlHelper.GetNode(doc, "logentry");
                if (logEntryNode != null) {
                    SVN_REVISION = logEntryNode.getAttribute("revision");
                }
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return SVN_REVISION;
    }

    /**
     * Returns the height in pixels reported by the default display's getSize.
     */
    public static int getMeasuredTotalDisplayHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return size.y;
    }

    /**
     * Wraps the single keyword in an array. A null keyword therefore reaches the loop instead of
     * taking the keywords == null branch.
     */
    public static void setTextViewHighlight(TextView textView, String text, String keyword) {
        setTextViewHighlight(textView, text, new String[]{keyword});
    }

    /**
     * Colours every occurrence of each keyword in the text with a fixed foreground colour.
     * Matching runs on a simplified copy of the text: NFD decomposition, removal of combining
     * diacritical marks, then lower-casing. Keywords are used as given, so callers must pass them
     * already simplified the same way. For example, text "Café" gives "cafe", and the keyword
     * "caf" colours indices 0 to 3 of the original text.
     */
    public static void setTextViewHighlight(TextView textView, String text, String[] keywords) {

        if (keywords == null) {
            textView.setText(text);
        } else {
            // simplify text the same way as given keywords
            String simplified = Normalizer.normalize(text, Normalizer.Form.NFD);
            simplified = simplified.replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();

            // Spans are placed on the original text, using indices found in the simplified copy.
            // They line up while both strings have the same length. The Math.min clamps keep
            // setSpan from receiving an index past the end of the text.
            Spannable WordToSpan = new SpannableString(text);

            for (String keyword : keywords) {
                // an empty keyword would match at the same index forever
                if (keyword.isEmpty()) {
                    continue;
                }
                int keywordIndex = simplified.indexOf(keyword);
                if (keywordIndex >= 0) {
                    while (keywordIndex >= 0) {
                        int startIndex = Math.min(keywordIndex, text.length());
                        int endIndex = Math.min(keywordIndex + keyword.length(), text.length());
                        WordToSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#ffa500")), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // Each new search starts at the end of the previous match, so overlapping
                        // matches are skipped: in "aaa" the keyword "aa" colours only indices 0 to
                        // 2.
                        keywordIndex = simplified.indexOf(keyword, endIndex);
                    }
                }
            }

            textView.setText(WordToSpan);
        }
    }

    /**
     * Inflates a map_option_item with an icon and a label. When the LARGE_OPTION_BUTTON preference
     * is true the icon's layout width and height are scaled by 1.5 and truncated to int, so 40
     * becomes 60.
     */
    public static View getOptionItem(ActMoment activity, int image, String text) {
        LinearLayout mLinearLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.map_option_item, null);

        // LARGE OPTION BUTTON
        if (PreferenceHelper.getBoolean(activity, "LARGE_OPTION_BUTTON", false)) {
            ViewGroup.LayoutParams layoutParams = mLinearLayout.findViewById(R.id.MapOptionImage).getLayoutParams();
            layoutParams.width *= 1.5;
            layoutParams.height *= 1.5;
            mLinearLayout.findViewById(R.id.MapOptionImage).setLayoutParams(layoutParams);
        }

        ((ImageView) mLinearLayout.findViewById(R.id.MapOptionImage)).setImageResource(image);
        ((TextView) mLinearLayout.findViewById(R.id.MapOptionText)).setText(text);

        setLongClickInfo(mLinearLayout, text, activity);

        return mLinearLayout;
    }

    /**
     * Inflates the imagebutton layout and sets only its image; no click listener is attached.
     */
    public static View getImageButton(ActMoment activity, int image) {
        LinearLayout mLinearLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.imagebutton, null);

        ((ImageView) mLinearLayout.findViewById(R.id.ImageButton)).setImageResource(image);

        return mLinearLayout;
    }

    public static void setLongClickInfo(View mLinearLayout, String text, final Context context) {
    }

    /**
     * Padding of 5 horizontally and 3 vertically is first passed through
     * MapHelper.getDpiFromPixel.
     */
    public static TextView getSimpleTextView(Context context, String text, int textStyle) {
        TextView textLabel = new TextView(context);
        textLabel.setText(text);

        textLabel.setTextAppearance(context, textStyle);
        textLabel.setPadding(MapHelper.getDpiFromPixel(context, 5), MapHelper.getDpiFromPixel(context, 3), MapHelper.getDpiFromPixel(context, 5), MapHelper.getDpiFromPixel(context, 3));
        return textLabel;
    }

    /**
     * The label shows the key followed by ": ". Only a positive imageResource sets the left image;
     * 0 or a negative value hides it.
     */
    public static View createSimpleKeyValueImageView(LayoutInflater inflater, String key, String value, int imageResource) {
        View view = inflater.inflate(R.layout.simpleobjectattribute, null, false);
        ObjectAttributeListAdapter.ViewHolderObjectAttribute viewHolderObjectAttribute = new ObjectAttributeListAdapter.ViewHolderObjectAttribute(view);
        String keyText = key + ": ";
        viewHolderObjectAttribute.label.setText(keyText);
        viewHolderObjectAttribute.value.setText(value);
        if (imageResource > 0) {
            viewHolderObjectAttribute.leftImage.setImageResource(imageResource);
        } else {
            viewHolderObjectAttribute.leftImage.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Styles the value as editable: bold text, a pencil icon drawn at its right, and the
     * buttons_main background on rightLL. No click handling is attached here, so the caller must
     * add the edit action.
     */
    public static View createSimpleKeyValueEditableView(LayoutInflater inflater, String key, String value, final Context context) {
        View view = inflater.inflate(R.layout.simpleobjectattribute, null, false);
        ObjectAttributeListAdapter.ViewHolderObjectAttribute viewHolderObjectAttribute = new ObjectAttributeListAdapter.ViewHolderObjectAttribute(view);
        String keyText = key + ": ";
        viewHolderObjectAttribute.label.setText(keyText);
        viewHolderObjectAttribute.value.setText(value);
        viewHolderObjectAttribute.value.setTextAppearance(context, R.style.myTextViewStyleBold);
        viewHolderObjectAttribute.value.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_pencil_white_24dp, 0);
        viewHolderObjectAttribute.value.setCompoundDrawablePadding(5);

        viewHolderObjectAttribute.rightLL.setBackgroundResource(R.drawable.buttons_main);
        viewHolderObjectAttribute.rightLL.setPadding(5, 0, 5, 0);

        return view;
    }

    /**
     * Walks the tree depth-first, setting the enabled state on the group, on each child and on
     * every nested group's children. A child group is visited both as a child and as the root of
     * the recursive call, which only sets the same state twice.
     */
    public static void disableEnableControls(boolean enable, ViewGroup vg) {

        vg.setEnabled(enable);

        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);

            child.setEnabled(enable);

            if (child instanceof ViewGroup) {
                disableEnableControls(enable, (ViewGroup) child);
            }
        }
    }

}
