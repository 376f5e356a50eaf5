/*
 * Shows a list of Item values, and the right side of each row depends on the item: a number or
 * text edited in a text picker dialog, a switch, a selection background, or no click at all.
 * setLayoutForItem picks one of these modes for each row. In the switch and selection modes,
 * clicks go to handleItemClick, which flips the item's selected flag, clears the other items in
 * single-choice mode, redraws and reports to the IListActionListener. Dialog edits write straight
 * into the Item and then redraw. The itemImage and useSwitch setters take effect only at the next
 * redraw.
 */
package cydania.g360.listAdapters;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.favorites.MyFavorite;
import cydania.g360.data.value.Item;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.controls.Switch;
import cydania.g360.gui.dialog.PickerDialogHandler;
import cydania.g360.interfaces.IListActionListener;
import cydania.g360.util.ParserHelper;

import java.util.List;

public class ItemAdapter extends GenericEntityFilterAdapter<Item, ItemAdapter.ViewHolder> implements SectionIndexer {
    // viewHolder start
    public static class ViewHolder {
        TextView main;
        TextView sub;
        LinearLayout all;
        ImageView leftImage;
        ImageView rightImage;
        CheckBox check;

        LinearLayout actionContainer;
        Switch aSwitch;
        TextView rightText;

        /**
         * Looks up the row's child views once, so binding does not search the view tree again. The
         * row root must be a LinearLayout because it is cast to one.
         */
        public ViewHolder(View view) {
            super();
            all = (LinearLayout) view;
            main = (TextView) view.findViewById(R.id.valueListElementTextMain);
            sub = (TextView) view.findViewById(R.id.valueListElementTextSub);
            leftImage = (ImageView) view.findViewById(R.id.valueImageType);
            rightImage = (ImageView) view.findViewById(R.id.listImageValue);
            check = (CheckBox) view.findViewById(R.id.valueListCheckBox);

            actionContainer = (LinearLayout) view.findViewById(R.id.LLValueListItemRight);
            aSwitch = (Switch) view.findViewById(R.id.ValueListSwitch);
            rightText = (TextView) view.findViewById(R.id.valueListRightText);

            // A focusable CheckBox inside a ListView row takes focus from the row and blocks the
            // row's own clicks, so making it non-focusable keeps row clicks working.
            check.setFocusable(false);
        }
    }
    // viewholder end

    private boolean isMulti;
    /**
     * May be null. When it is null and neither an edit mode nor the switch applies, rows are made
     * not clickable.
     */
    private IListActionListener actionListener;

    /**
     * A drawable resource id. 0 means unset, and rows then fall back to the pencil icon.
     */
    private int itemImage;
    /**
     * When true, rows without a hidden int or hidden string show a switch instead of a selection
     * background.
     */
    private boolean useSwitch;

    /**
     * @param context      Context to use
     * @param items        list of {@link Item} to display
     * @param isMulti      is the List for multi- or single choice
     * @param actionlisten to listen for events
     */
    public ItemAdapter(Context context, List<Item> items, boolean isMulti, IListActionListener actionlisten) {
        super(context, R.layout.value_list_item, items, true);
        this.actionListener = actionlisten;
        this.isMulti = isMulti;
    }

    /**
     * Checks the modes in order and the first match wins: a hidden int of 0 or more, then a
     * non-null hidden string, then the switch, then plain selection. Every mode sets the
     * visibility of rightText, check and aSwitch, because a recycled row still shows whatever the
     * previous item left there.
     */
    @Override
    protected void setLayoutForItem(int position, Item item, ItemAdapter.ViewHolder holder) {
        // set main and sub text
        ViewHelpers.setTextViewHighlight(holder.main, item.getiValue(), getCurrentSearchTerms());
        // A null or empty description hides the sub line, so the row shows only the main text.
        if (item.getDescription() == null || item.getDescription().equals("")) {
            holder.sub.setVisibility(View.GONE);
        } else {
            // Only the sub text skips highlighting when there are no search terms; the main text
            // is always passed to the highlighter.
            if (getCurrentSearchTerms() != null)
                ViewHelpers.setTextViewHighlight(holder.sub, item.getDescription(), getCurrentSearchTerms());
            else
                holder.sub.setText(item.getDescription());

            holder.sub.setVisibility(View.VISIBLE);
        }

        // set left image
        if (item.isHiddenBool()) {
            // Hidden items take the clipboard icon ahead of the stop and itemImage choices.
            holder.leftImage.setImageResource(R.drawable.ic_clipboard_text_blue_48dp);
        } else {
            // A stopped item shows the grey close icon. Otherwise itemImage is used, or the pencil
            // when itemImage is still 0.
            holder.leftImage.setImageResource(
                    item.isStop()
                            ? R.drawable.ic_close_circle_grey_24dp
                            : itemImage == 0
                            ? R.drawable.ic_pencil_blue_24dp
                            : itemImage
            );
        }

        // No right image for a value!
        holder.rightImage.setVisibility(View.GONE);

        // The action area is shown in every mode. The tag_position tag set next is read back in
        // each click listener, so a recycled row always acts on the item it shows now, not the one
        // it was first bound to.
        holder.actionContainer.setVisibility(View.VISIBLE);
        // hiddenInt set: no selection, the number is edited in a text picker
        holder.all.setTag(R.id.tag_position, position);
        // A negative hidden int means none is set, so such items fall through to the later modes.
        if (item.getHiddenInt() >= 0) {
            holder.all.setBackgroundResource(R.drawable.selector_white);
            holder.rightText.setVisibility(View.VISIBLE);
            holder.check.setVisibility(View.GONE);
            holder.aSwitch.setVisibility(View.GONE);
            holder.rightText.setText(String.valueOf(item.getHiddenInt()));
            holder.all.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The tag is turned into a string and parsed, with 0 as the fallback position.
                    int pos = ParserHelper.parseInt(String.valueOf(v.getTag(R.id.tag_position)), 0);
                    // The item is fetched at click time and kept as current for the dialog
                    // callback, which may run after the row has been rebound to another item.
                    final Item current = ItemAdapter.this.getItem(pos);

                    PickerDialogHandler.TextPickerDialog d = PickerDialogHandler.TextPickerDialog.newInstance(new PickerDialogHandler.OnTextPickedListener() {

                        @Override
                        public void onTextPicked(String result) {
                            // Text that is not an int, for example an empty field, keeps the old value.
                            current.setHiddenInt(ParserHelper.parseInt(result, current.getHiddenInt()));
                            // The redraw puts the new number into rightText.
                            ItemAdapter.this.notifyDataSetChanged();
                        }
                    });
                    d.setInputMode(1);
                    // The dialog opens with the item's name as its header and the current number
                    // filled in.
                    d.setHeaderText(current.getiValue());
                    // The adapter's context must be an ActMoment, since the dialog is shown
                    // through it; any other context makes the cast fail on click.
                    d.setText(String.valueOf(current.getHiddenInt()));
                    ((ActMoment) getContext()).showDialogFragment(d, "textpicker");
                }
            });

            // hiddenString set: the text is edited in a text picker
        } else if (item.getHiddenString() != null) {
            // Works like the hidden int branch, but the picked text is stored unparsed, so an
            // empty result replaces the old string and the row stays in this mode.
            holder.all.setBackgroundResource(R.drawable.selector_white);
            holder.rightText.setVisibility(View.VISIBLE);
            holder.check.setVisibility(View.GONE);
            holder.aSwitch.setVisibility(View.GONE);
            holder.rightText.setText(item.getHiddenString());
            holder.all.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int pos = ParserHelper.parseInt(String.valueOf(v.getTag(R.id.tag_position)), 0);
                    final Item current = ItemAdapter.this.getItem(pos);
                    // TextPickerDialog
                    PickerDialogHandler.TextPickerDialog d = PickerDialogHandler.TextPickerDialog.newInstance(new PickerDialogHandler.OnTextPickedListener() {

                        @Override
                        public void onTextPicked(String result) {
                            current.setHiddenString(result);
                            ItemAdapter.this.notifyDataSetChanged();
                        }
                    });
                    d.setInputMode(0);
                    d.setHeaderText(current.getiValue());
                    d.setText(current.getHiddenString());
                    ((ActMoment) getContext()).showDialogFragment(d, "textpicker");
                }
            });
        } else if (useSwitch) {
            // In switch mode, the switch and the whole row both toggle the item through
            // handleItemClick. The switch carries its own position tag without a key, read back
            // with getTag(), apart from the row's tag_position.
            holder.rightText.setVisibility(View.GONE);
            holder.check.setVisibility(View.GONE);
            holder.aSwitch.setVisibility(View.VISIBLE);
            // The switch state is copied from the item on every bind, so it follows selection
            // changes after each redraw.
            holder.aSwitch.setChecked(item.isSelected());
            holder.aSwitch.setTag(position);
            holder.aSwitch.setTextAppearance(getContext(), R.style.myTextViewStyleOrangeBold);
            holder.aSwitch.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int pos = ParserHelper.parseInt(String.valueOf(v.getTag()), 0);
                    Item item = getItem(pos);
                    handleItemClick(item);
                }
            });
            holder.all.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int pos = ParserHelper.parseInt(String.valueOf(v.getTag(R.id.tag_position)), 0);
                    Item item = getItem(pos);
                    handleItemClick(item);
                }

            });
        } else {
            holder.rightText.setVisibility(View.GONE);
            holder.aSwitch.setVisibility(View.GONE);
            // With a listener, the row is clickable and the chosen selector marks selected items.
            if (actionListener != null) {
                holder.check.setVisibility(View.GONE);
                if (item.isSelected())
                    holder.all.setBackgroundResource(R.drawable.selector_chosen);
                else
                    holder.all.setBackgroundResource(R.drawable.selector_white);
                holder.all.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int pos = ParserHelper.parseInt(String.valueOf(v.getTag(R.id.tag_position)), 0);
                        Item item = getItem(pos);
                        handleItemClick(item);
                    }
                });
            } else {
                holder.check.setVisibility(View.GONE);
                holder.all.setBackgroundResource(R.drawable.selector_white);
                // The handler is removed and clickability turned off explicitly, because a
                // recycled row may still carry a listener from an earlier mode.
                holder.all.setOnClickListener(null);
                holder.all.setClickable(false);
            }
        }
    }// setLayoutForItem

    /**
     * Toggles the selection of the item and informs the listener.
     *
     * @param item the clicked item
     */
    private void handleItemClick(Item item) {
        // The old state is read before clearing, so in single-choice mode clicking the selected
        // item leaves nothing selected. With A selected, clicking B leaves only B selected;
        // clicking B again leaves none.
        boolean selected = item.isSelected();
        if (!isMulti) {
            for (int i = 0; i < getCount(); i++) {
                getItem(i).setSelected(false);
            }
        }
        item.setSelected(!selected);
        // The redraw runs before the listener, so backgrounds and switches already match the new
        // flags.
        notifyDataSetChanged();

        if (actionListener != null) {

            // In single-choice mode the clicked item's new state alone tells whether anything is
            // selected, since all other items were just cleared.
            if (!isMulti)
                actionListener.onListElementChosen(item.isSelected());
            else
                // return hasSelected flag, so listener can enable/disable
                actionListener.onListElementChosen(hasSelected());
        }
    }

    @Override
    protected ViewHolder getViewHolder(View view) {
        return new ViewHolder(view);
    }

    /**
     * Scans from the start and stops at the first selected item. An empty list gives false.
     */
    public boolean hasSelected() {
        boolean hasSelection = false;
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).isSelected()) {
                hasSelection = true;
                break;
            }
        }

        return hasSelection;
    }

    /**
     * @return -1 for none selected, else pos of selected element
     */
    public int getActPos() {
        // When several items are selected, as in multi-choice mode, only the lowest position is
        // returned.
        int pos = -1;
        for (int i = 0; i < this.getCount(); i++) {
            if (this.getItem(i).isSelected()) {
                pos = i;
                break;
            }

        }
        return pos;
    }

    /**
     * sort the list for available items for a topic
     *
     * @param topicValues whole list of values for a topic
     * @param favorites   list of {@link MyFavorite}'s to sort the values after that
     */
    public void sortByFavorites(List<Item> topicValues, List<MyFavorite> favorites) {
        // Replaces the adapter's content with items from topicValues, in the order of favorites.
        // Values without a matching favorite are dropped, favorites without a matching value are
        // skipped, and a favorite id listed twice adds its value twice. For values A, B, C and
        // favorites C, A, the list becomes C, A.
        clear();
        // sort values after favorites order
        for (MyFavorite favorite : favorites) {
            Item item = null;
            for (Item value : topicValues) {
                // Runs a linear search for each favorite, so the cost is the number of favorites
                // times the number of values; the first value with an equal id wins.
                if (value.getId().equals(favorite.getId())) {
                    item = value;
                    break;
                }
            }

            if (item != null) {
                this.add(item);
            }

        }
        notifyDataSetChanged();
    }

    /**
     * Takes effect at the next redraw. Passing 0 brings back the pencil icon.
     */
    public void setItemImage(int itemImage) {
        this.itemImage = itemImage;
    }

    /**
     * Also takes effect only at the next redraw.
     */
    public void setUseSwitch(boolean useSwitch) {
        this.useSwitch = useSwitch;
    }
}
