/*
 * Lays out a list of QuickAction entries as rows inside a popup and places that popup next to an
 * anchor rectangle. The base widget's show passes its own action list to populateQuickActions when
 * the list has changed. That method strips back entries, inflates one row per action into the
 * gdi_quick_action_items container and keeps a weak reference to each row on its action. show then
 * calls onMeasureAndLayout, which measures the content, picks coordinates and an arrow position
 * for the current view mode and must end with setWidgetSpecs. One shared click handler maps a
 * clicked row back to its action index through those weak references.
 */
package cydania.g360.gui.controls;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cydania.g360.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class QuickActionBar extends QuickActionWidget {
	/**
	 * Container the rows are added to; it is looked up again whenever the content view is
	 * replaced.
	 */
	private ViewGroup mQuickActionItems;
	/**
	 * The same list object the base widget holds, so removals made here also change the widget's
	 * list, and click positions index into it.
	 */
	private List<QuickAction> mQuickActions;

	/**
	 * Shared by every clickable row; it searches the actions for the one whose stored view is the
	 * clicked view. A row with checkboxes and its own listener toggles in place and returns early,
	 * so the popup stays open. Any other matched row reports its index to the widget listener.
	 * Matching runs only when a widget listener is set, but the dismiss check below runs either
	 * way.
	 */
	private View.OnClickListener mClickHandlerInternal = new View.OnClickListener() {

		public void onClick(View view) {
			OnQuickActionClickListener listener = getOnQuickActionClickListener();

			if (listener != null) {
				int positionCount = mQuickActions.size();

				for (int i = 0; i < positionCount; i++) {

					QuickAction quickAction = mQuickActions.get(i);

					if (view == quickAction.mView.get()) {

						if (quickAction.hasCheckBoxes()
								&& quickAction.getListener() != null) {
							quickAction.setSelected(!quickAction.isSelected());
							CheckBox cb = (CheckBox) view
									.findViewById(R.id.QACheckBox);
							// When the checked state changes, setChecked fires the change listener
							// installed in populateQuickActions, which stores the same selection
							// again and forwards it to the action's own listener.
							cb.setChecked(quickAction.isSelected());
							return;
						}

						listener.onQuickActionClicked(QuickActionBar.this, i);
						break;
					}
				}
			}

			// Because && binds tighter than ||, a view tagged "DISMISS" closes the popup even when
			// dismiss-on-click is turned off.
			if (getDismissOnClick()
					|| view.getTag() != null
					&& view.getTag().equals(
							"DISMISS")) {
				dismiss();
			}
		}
	};

	public QuickActionBar(Context context) {
		super(context);

		Interpolator interpolator = new Interpolator() {
			public float getInterpolation(float t) {
				float shifted = t * 1.55f - 1.1f;
				return 1.2f - shifted * shifted;
			}
		};

		Animation rackAnimation = AnimationUtils.loadAnimation(context,
				R.anim.gd_rack);
		rackAnimation.setInterpolator(interpolator);

		// The layout must contain gdi_quick_action_items, otherwise mQuickActionItems is null and
		// adding rows fails.
		setContentView(R.layout.quick_action_bar);
		mQuickActionItems = (ViewGroup) getContentView().findViewById(
				R.id.gdi_quick_action_items);
	}

	/**
	 * sets a alternate bar - xml layout must include r.id.gdi_quick_action_items
	 * view group for children
	 * 
	 * @param layoutId
	 *            alternate bar - xml layout must include
	 *            r.id.gdi_quick_action_items view group for children
	 */
	public void setAlternateContentView(int layoutId) {
		// Rows held by the previous container stay there; the new container is filled only when
		// show repopulates, which happens only while the action list is marked dirty.
		setContentView(layoutId);
		mQuickActionItems = (ViewGroup) getContentView().findViewById(
				R.id.gdi_quick_action_items);
	}

	@Override
	protected void onMeasureAndLayout(Rect anchorRect, View anchorView,
			View contentView) {

		int popupX = 0, popupY = 0;
		boolean onTop = true;

		// UNSPECIFIED specs give the content's natural size, which every mode below uses for
		// placement.
		contentView.measure(android.view.View.MeasureSpec.makeMeasureSpec(0,
				android.view.View.MeasureSpec.UNSPECIFIED),
				android.view.View.MeasureSpec.makeMeasureSpec(0,
						android.view.View.MeasureSpec.UNSPECIFIED));

		if (this.getViewMode() == QuickActionBar.MODE_DROP_DOWN) {
			int rootHeight = contentView.getMeasuredHeight();
			int arrowOffY = getArrowOffsetY();

			// The popup goes above only when there is strictly more room above the anchor than
			// below it; a tie goes below. A positive arrow offset pulls the popup toward the
			// anchor in both cases.
			onTop = anchorRect.top > (this.getScreenHeight() - anchorRect.bottom) ? true
					: false;
			popupY = onTop ? anchorRect.top - rootHeight + arrowOffY
					: anchorRect.bottom - arrowOffY;
			// The popup starts centered with a center arrow, then falls back to left-aligned, then
			// right-aligned. Example: screen 480, content 200, offset 10, anchor 400 to 460 gives
			// x = 430 - 100 = 330 with a right edge of 540, too wide; then x = 410 with a right
			// edge of 610, still too wide; so x = 460 - 200 - 10 = 250 with the arrow on the
			// right.
			popupX = anchorRect.centerX() - (contentView.getMeasuredWidth() / 2);
			this.setArrowPosition(3);
			int rightEdge = popupX + contentView.getMeasuredWidth() + this.getmOffsetX();
			if (rightEdge > this.getScreenWidth() || popupX - this.getmOffsetX() < 0) {
				popupX = anchorRect.left + this.getmOffsetX();
				rightEdge = popupX + contentView.getMeasuredWidth();
				this.setArrowPosition(1);
			}
			if (rightEdge > this.getScreenWidth()) {
				popupX = anchorRect.right - contentView.getMeasuredWidth() - this.getmOffsetX();
				this.setArrowPosition(2);

			}
		} else if (this.getViewMode() == QuickActionBar.MODE_DROP_UP) {

			int rootHeight = contentView.getMeasuredHeight();
			int arrowOffY = getArrowOffsetY();
			onTop = true;
			// Always placed above the anchor; here the arrow offset is subtracted, so a positive
			// offset widens the gap.
			popupY = anchorRect.top - rootHeight - arrowOffY;
			popupX = anchorRect.centerX() - (contentView.getMeasuredWidth() / 2);
			this.setArrowPosition(3);
			int rightEdge = popupX + contentView.getMeasuredWidth() + this.getmOffsetX();
			if (rightEdge > this.getScreenWidth() || popupX - this.getmOffsetX() < 0) {
				popupX = anchorRect.left + this.getmOffsetX();
				rightEdge = popupX + contentView.getMeasuredWidth();
				this.setArrowPosition(1);
			}
			if (rightEdge > this.getScreenWidth()) {
				popupX = anchorRect.right - contentView.getMeasuredWidth() - this.getmOffsetX();
				this.setArrowPosition(2);

			}

		} else if (this.getViewMode() == QuickActionBar.MODE_POPUP_CENTER) {
			// Centers the popup in the outermost View ancestor of the anchor, e.g. a 480 by 800
			// root with 200 by 100 content gives x = 140, y = 350. Without such an ancestor both
			// sizes stay 0, and the popup gets negative coordinates of half its size.
			ViewParent rootView = getTopView(anchorView);

			int ah = 0;
			int aw = 0;

			if (rootView != null) {
				View realRootView = (View) rootView;
				aw = realRootView.getWidth();
				ah = realRootView.getHeight();
			}

			int wWidth = contentView.getMeasuredWidth();
			int wHeight = contentView.getMeasuredHeight();

			popupX = (aw - wWidth) / 2;
			popupY = (ah - wHeight) / 2;
		} else if (this.getViewMode() == QuickActionBar.MODE_RIGHT) {
			// Starts to the right of the anchor, level with its top, with a top arrow; both
			// overflow flags are computed from this first position.
			popupX = anchorRect.right;
			popupY = anchorRect.top;

			boolean onBottom = (popupY + contentView.getMeasuredHeight() + this.getmOffsetY()) > getScreenHeight() ? true
					: false;
			boolean onRight = (popupX + contentView.getMeasuredWidth() + this.getmOffsetX()) > getScreenWidth() ? true
					: false;

			// position is oK - position up
			this.setArrowPosition(4);
			if (onBottom) {
				// enough space on left side but not enough
				// space on top - position bottom
				popupY = anchorRect.bottom
						- contentView.getMeasuredHeight() - this.getmOffsetY();
				this.setArrowPosition(5);
			}
			// Example: screen height 800, content 700, anchor bottom 600 and offset 10 give y =
			// -110, so the popup is centered at y = 50 with a center arrow.
			if (popupY < 0) {
				// not enough space on top or bottom -
				// position centre
				popupY = (getScreenHeight() - contentView
						.getMeasuredHeight()) / 2;
				this.setArrowPosition(3);
			}
			// Horizontal overflow moves the popup to the left of the anchor and leaves onTop true;
			// otherwise onTop becomes false, which makes showArrow use the other arrow view.
			if (onRight) {
				popupX = anchorRect.left
						- contentView.getMeasuredWidth() - this.getmOffsetX();
			} else {
				onTop = false;
			}
		}

		setWidgetSpecs(popupY, popupX, onTop);

	}

	/**
	 * Walks up the parents and returns the last one that is a View. It stops at the first parent
	 * that is null or not a View, and returns null if the view's own parent fails that test.
	 */
	private ViewParent getTopView(View view) {
		ViewParent topView = null;
		ViewParent parent = null;
		boolean topReached = false;
		while (!topReached) {
			if (parent == null) {
				parent = view.getParent();
			} else {
				parent = parent.getParent();
			}
			if (parent != null && parent instanceof View) {
				topView = parent;
			} else {
				topReached = true;
			}
		}
		return topView;
	}

	@Override
	protected void populateQuickActions(List<QuickAction> quickActions) {
		mQuickActions = quickActions;
		// remove back action if available
		clearBackAction();
		// Runs after back entries are removed, so the last remaining action loses its separator.
		if (mQuickActions.size() > 0) {
			mQuickActions.get(mQuickActions.size() - 1).setShowSeperator(false);
		}

		LayoutInflater inflater = LayoutInflater.from(getContext());

		for (QuickAction quickAction : mQuickActions) {
			View itemView;
			// Custom views are added unchanged, with no click handler, styling or separator
			// handling from this method.
			if (quickAction.getCustomView() != null) {
				mQuickActionItems.addView(quickAction.getCustomView());
				quickAction.mView = new WeakReference<View>(
						quickAction.getCustomView());
			} else {
				// An action still carrying the back id gets no row and no view reference.
				if (!quickAction.getId().equals("id:back")) {
					// Rows come from quick_action_item, which must contain QAText, QAImage,
					// QuickActionSeparator, QACheckBox and QAImageDone. Info-style text is capped
					// at the screen width minus six horizontal offsets, e.g. 480 - 60 = 420.
					itemView = (LinearLayout) inflater.inflate(
							R.layout.quick_action_item, null);

					// title view
					if (quickAction.isInfoStyle()) {
						((TextView) itemView.findViewById(R.id.QAText))
								.setTextAppearance(getContext(),
										R.style.myTextViewStyleDark);
						((TextView) itemView.findViewById(R.id.QAText))
								.setMaxWidth(getScreenWidth()
										- this.getmOffsetX() * 6);
						((TextView) itemView.findViewById(R.id.QAText))
								.setPadding(5, 5, 5, 5);
					}

					// A background of 0 means none was set, so the row layout's own background
					// stays.
					if (quickAction.getBackGround() != 0) {
						itemView.setBackgroundResource(quickAction
								.getBackGround());
					}

					// set title
					((TextView) itemView.findViewById(R.id.QAText))
							.setText(quickAction.getmTitle());

					// set text style
					((TextView) itemView.findViewById(R.id.QAText))
							.setTextAppearance(getContext(),
									quickAction.getTextStyle());

					// image view
					if (quickAction.getmDrawable() == null) {
						itemView.findViewById(R.id.QAImage).setVisibility(
								View.GONE);
					} else {
						((ImageView) itemView.findViewById(R.id.QAImage))
								.setImageDrawable(quickAction.getmDrawable());
					}

					// show separator
					if (!quickAction.isShowSeperator()) {
						itemView.findViewById(R.id.QuickActionSeparator)
								.setVisibility(View.GONE);
					}

					// show checkboxes
					if (quickAction.hasCheckBoxes()) {
						itemView.findViewById(R.id.QACheckBox).setVisibility(
								View.VISIBLE);
						// The action is stored as the checkbox tag so the change listener below
						// can tell which action the checkbox belongs to.
						itemView.findViewById(R.id.QACheckBox).setTag(
								quickAction);

						if (quickAction.isSelected()) {
							((CheckBox) itemView.findViewById(R.id.QACheckBox))
									.setChecked(true);
						} else {
							((CheckBox) itemView.findViewById(R.id.QACheckBox))
									.setChecked(false);
						}

						((CheckBox) itemView.findViewById(R.id.QACheckBox))
								.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
									// Runs on user taps and on any setChecked call that changes
									// the state, including the one in the row click handler.
									public void onCheckedChanged(
											CompoundButton buttonView,
											boolean isChecked) {
										((QuickAction) buttonView.getTag())
												.setSelected(isChecked);
										if (((QuickAction) buttonView.getTag())
												.getListener() != null) {
											((QuickAction) buttonView.getTag())
													.getListener()
													.onCheckChanged(isChecked);
										}
									}
								});

					} else {
						itemView.findViewById(R.id.QACheckBox).setVisibility(
								View.GONE);
					}

					// show selected
					if (quickAction.isShowRightImage()) {
						itemView.findViewById(R.id.QAImageDone).setVisibility(
								View.VISIBLE);
						// Without a right image, the drawable defined in the row layout stays.
						if (quickAction.getRightImage() != null) {
							((ImageView) itemView.findViewById(R.id.QAImageDone))
									.setImageDrawable(quickAction
											.getRightImage());
						}
					}

					// clickable
					if (quickAction.isClickable()) {
						// Rows that are not clickable get no listener, so tapping them neither
						// notifies anyone nor dismisses the popup.
						itemView.setOnClickListener(mClickHandlerInternal);
					}

					mQuickActionItems.addView(itemView);
					// A weak reference lets the click handler match a row to its action without
					// the action keeping the row alive.
					quickAction.mView = new WeakReference<View>(itemView);
				}
			}
		}
	}

	/**
	 * Removes at most two actions: the first with id "id:back", then the first remaining one whose
	 * title equals the localized Menu_Back string.
	 */
	private void clearBackAction() {
		QuickAction backAction = this.getQuickActionById("id:back");
		if (backAction != null) {
			this.mQuickActions.remove(backAction);
		}
		backAction = this.getQuickActionByTitle(this.getContext().getString(
				R.string.Menu_Back));
		if (backAction != null) {
			this.mQuickActions.remove(backAction);
		}
	}

	@Override
	protected void onClearQuickActions() {
		super.onClearQuickActions();
		// Drops every row view so the rebuild that follows does not duplicate rows.
		mQuickActionItems.removeAllViews();
	}

}
