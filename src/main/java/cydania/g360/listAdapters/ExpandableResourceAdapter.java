/*
 * Lists resource groups as parents and resources as children for picking, in single or multiple
 * choice. Selection goes through onResourceSelected. When checkPinCode is set, an unselected
 * resource with a PIN code first opens a numeric password dialog, and onTextPicked compares the
 * entry against currentRes before setCheckedState flips the selection. search swaps the shown
 * groups for filtered copies and keeps the query so child rows can highlight it.
 */
package cydania.g360.listAdapters;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.resources.ResourceDescription;
import cydania.g360.data.resources.ResourceGroup;
import cydania.g360.data.resources.ResourceGuiRenderer;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.gui.dialog.PickerDialogHandler;
import cydania.g360.interfaces.IListActionListener;

import java.util.ArrayList;
import java.util.List;

public class ExpandableResourceAdapter extends BaseExpandableListAdapter implements PickerDialogHandler.OnTextPickedListener {

    /**
     * Defaults to false, so the adapter starts in single choice, where selecting one resource
     * clears all others.
     */
    private boolean isMultiChoise;
    private Context context;
    private List<ResourceGroup> groups;
    private ResourceDescription rd;
    private IListActionListener actionListener;

    private String currentSearchString;
    /**
     * While false, every child row hides its LLResourceState panel.
     */
    private boolean showResourceStateInfo = false;
    private boolean checkPinCode;
    /**
     * The resource waiting for a PIN entry; showPinCodePicker sets it and onTextPicked reads it.
     */
    private Resource currentRes;

    public ExpandableResourceAdapter(List<ResourceGroup> groups,
                                     Context context, ResourceDescription resDesc,
                                     IListActionListener actionListener, boolean checkPinCode) {
        this.context = context;
        this.groups = groups;
        this.rd = resDesc;
        this.actionListener = actionListener;
        this.checkPinCode = checkPinCode;
    }

    public void setMultiChoice(boolean isMultiChoise){
        this.isMultiChoise = isMultiChoise;
    }

    public void setShowResourceStateInfo(boolean showResourceStateInfo){
        this.showResourceStateInfo = showResourceStateInfo;
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    /**
     * Sums the resource counts of all groups, e.g. 2 + 5 gives 7; with no groups the result is 0.
     */
    public int getTotalChildCount(){
        int totalChildCount = 0;
        for(int i = 0; i<getGroupCount(); i++)
            totalChildCount += getChildrenCount(i);
        return totalChildCount;
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        return this.groups.get(groupPosition).getResources().size();
    }

    @Override
    public ResourceGroup getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    @Override
    public Resource getChild(int groupPosition, int childPosition) {
        return this.groups.get(groupPosition).getResources().get(childPosition);
    }

    /**
     * Ids are constant 0 and not stable, so rows are identified only by position.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        ViewHolderGroup holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.resource, parent, false);

            holder = new ViewHolderGroup();
            holder.main = (TextView) convertView.findViewById(R.id.ResourceMainText);
            holder.sub = (TextView) convertView.findViewById(R.id.ResourceSubText);
            holder.leftImage = (ImageView) convertView.findViewById(R.id.ResourceImage);
            convertView.setTag(holder);
        } else {

            holder = (ViewHolderGroup) convertView.getTag();

        }
        ResourceGroup group = getGroup(groupPosition);
        if(group != null){
            // The name path wins when present; the "name (count)" form, e.g. "Name (2)", is used
            // only when getNamePath is null.
            holder.main.setText(group.getNamePath() != null ? group.getNamePath() : (group.getName() + " (" + String.valueOf(group.getResources().size()) + ")") );
            holder.main.setTextAppearance(this.context, R.style.myTextViewStyleMainBold);
            holder.main.setPadding(80, 10, 10, 10);
            holder.sub.setVisibility(View.GONE);
            holder.leftImage.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.resource, parent, false);

            holder = new ViewHolder();
            // The cast requires the root of the resource layout to be a LinearLayout.
            holder.allLL = (LinearLayout) convertView;
            holder.main = (TextView) convertView.findViewById(R.id.ResourceMainText);
            holder.sub = (TextView) convertView.findViewById(R.id.ResourceSubText);
            holder.leftImage = (ImageView) convertView.findViewById(R.id.ResourceImage);
            holder.rightLL = (LinearLayout) convertView.findViewById(R.id.LLResourceOptions);
            holder.detailsLL = (LinearLayout) convertView.findViewById(R.id.LLResourceMainDetails);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Resource child = getChild(groupPosition, childPosition);

        // Name and description are set after this renderer call, so the search highlighting below
        // is what the row finally shows.
        ResourceGuiRenderer.renderResourceMainView(child, rd, holder.allLL, this.context, 1, false);
        if(!showResourceStateInfo) {
            holder.allLL.findViewById(R.id.LLResourceState)
                    .setVisibility(View.GONE);
        }

        // Highlighting is used only for a non-null, non-empty search string; otherwise the plain
        // name is shown.
        if(currentSearchString != null && !currentSearchString.equals(""))
            ViewHelpers.setTextViewHighlight(holder.main, child.getName(), currentSearchString);
        else
            holder.main.setText(child.getName());
        if(child.getDescription() != null && !child.getDescription().equals("")){
            if(currentSearchString != null && !currentSearchString.equals(""))
                ViewHelpers.setTextViewHighlight(holder.sub, child.getDescription(), currentSearchString);
            else
                holder.sub.setText(child.getDescription());
            holder.sub.setVisibility(View.VISIBLE);
        } else{
            holder.sub.setVisibility(View.GONE);
        }

        // The background is reset on every bind because recycled views would otherwise keep
        // another resource's selection colour.
        if(child.isSelected()) {
            convertView.setBackgroundResource(R.drawable.selector_chosen);
        }else{
            convertView.setBackgroundResource(R.drawable.selector_white);
        }


        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Goes straight to toggling when the resource is already selected (so deselecting never asks
     * for a PIN), when PIN checking is off, or when the PIN is null or empty.
     */
    public void onResourceSelected(Resource res){
        if(res.isSelected() || !checkPinCode || res.getPinCode() == null || res.getPinCode().equals("")){
            setCheckedState(res);
        } else{
            // Show Code Dialog
            showPinCodePicker(res);
        }
    }

    /**
     * Stores the resource first because the dialog answers asynchronously through onTextPicked;
     * the context must be a FragmentActivity for the cast to succeed.
     */
    private void showPinCodePicker(Resource res) {
        currentRes = res;
        PickerDialogHandler.TextPickerDialog dlg = PickerDialogHandler.TextPickerDialog.newInstance(this);
        dlg.setInputMode(InputType.TYPE_CLASS_NUMBER );
        dlg.setPasswordField(true);
        dlg.setHeaderIcon(R.drawable.ic_key_blue_48dp);
        dlg.setHeaderText(res.getName());
        dlg.setTextLabel(ActMoment.getCustomString(this.context, R.string.PINCODE));
        dlg.show(((FragmentActivity)context).getSupportFragmentManager(),
                "pincodedialog");
    }

    /**
     * Group rows use only these three views from the shared resource layout.
     */
    static class ViewHolderGroup {
        TextView main;
        TextView sub;
        ImageView leftImage;

    }

    static class ViewHolder {
        LinearLayout allLL;
        LinearLayout detailsLL;
        ImageView leftImage;
        TextView main;
        TextView sub;
        LinearLayout rightLL;
        CheckBox check;

        @SuppressWarnings("unused")
        int pos;
    }

    /**
     * The old state is read before the single-choice loop clears every resource, including res.
     * For example, tapping the already selected resource reads true, clears it, and sets it to
     * false; tapping an unselected one clears all others and sets it to true.
     */
    private void setCheckedState(Resource res) {
        boolean isChecked = res.isSelected();
        if(!isMultiChoise){
            for(int i=0; i<getGroupCount(); i++){
                for(int j=0; j<getChildrenCount(i); j++){
                    Resource tmp = getChild(i, j);
                    tmp.setSelected(false);
                }
            }
        }
        res.setSelected(!isChecked);
        notifyDataSetChanged();
        // In multi choice the listener learns whether anything is still selected; in single choice
        // it learns the new state of res.
        if(actionListener != null)
            if(isMultiChoise)
                actionListener.onListElementChosen(hasSelected());
            else
                actionListener.onListElementChosen(res.isSelected());

    }

    /**
     * Stops at the first selected resource; with no groups or no resources the result is false.
     */
    public boolean hasSelected(){
        for(int i=0; i<getGroupCount(); i++){
            for(int j=0; j<getChildrenCount(i); j++){
                Resource tmp = getChild(i, j);
                if(tmp.isSelected()) return true;
            }
        }
        return false;
    }

    @Override
    public void onTextPicked(String pincode) {
        // A null entry or one that is not exactly equal to the stored PIN refreshes the list so
        // the row stays unselected, then shows a red auto-closing wrong-PIN dialog.
        if(currentRes == null || pincode == null || !currentRes.getPinCode().equals(pincode)){
            notifyDataSetChanged();
            GeneralDialogs.AutoCloseDialog dlg = GeneralDialogs.AutoCloseDialog.newInstance(currentRes.getName(), R.drawable.ic_key_blue_48dp,
                    ActMoment.getCustomString(context, R.string.PINCODE_WRONG), 0);
            dlg.setBackGround(R.drawable.buttons_red);
            dlg.setWhiteColor();
            dlg.show(((FragmentActivity) this.context).getSupportFragmentManager(), "dialog_autoclose");
        } else{
            setCheckedState(currentRes);
        }
    }

    /**
     * Filters the list passed in rather than the currently shown groups, so each search starts
     * from the full data. Matching is case-insensitive on the name, e.g. "pu" matches "Pump". An
     * empty query matches every resource, because contains("") is true.
     */
    public void search(List<ResourceGroup> groups, String query) {
        this.currentSearchString = query;
        List<ResourceGroup> tmpGroups = new ArrayList<ResourceGroup>();
        for(ResourceGroup rg:groups){
            // Copies only rgt_id, name and id into the new group; the name path is not copied.
            ResourceGroup tmpRG = new ResourceGroup();
            tmpRG.setRgt_id(rg.getRgt_id());
            tmpRG.setName(rg.getName());
            tmpRG.setId(rg.getId());
            for(Resource res:rg.getResources()){
                if(res.getName().toUpperCase().contains(query.toUpperCase()))
                    tmpRG.addResource(res);
            }
            // Groups with no matching resource are dropped from the result.
            if(tmpRG.getResources() != null && tmpRG.getResources().size() > 0) tmpGroups.add(tmpRG);
        }

        this.groups = tmpGroups;
        this.notifyDataSetChanged();

    }

}
