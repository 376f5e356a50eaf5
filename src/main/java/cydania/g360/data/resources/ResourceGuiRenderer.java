/*
 * Draws resources into Android views. The static renderResourceMainView overloads fill a reused
 * ResourceViewHolder with the parent tree text, name, description and type icon. They can also add
 * a state badge from the state-machine model, the main address and an options area, each gated by
 * flags or preferences. When a ResourceDescription is given, an instance is built that walks an
 * XML layout through drawLayout, drawViewForLayout, drawSingleLine and drawSingleElement,
 * resolving $body placeholders against the resource's attributes. Without such a layout it falls
 * back to flat attribute lists. The isGroupMode and actGroupElement fields are set while a
 * repeating group is drawn and tell drawSingleElement which group instance to read.
 */
package cydania.g360.data.resources;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.data.state.StateDescription;
import cydania.g360.data.state.StateModel;
import cydania.g360.data.task.ObjectAttribute;
import cydania.g360.data.task.ObjectAttributeDesc;
import cydania.g360.data.task.TaskAddress;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.interfaces.IResourceClickListener;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.logic.datahandler.ResourceDataHandler.ResourceViewHolder;
import cydania.g360.logic.datahandler.ResourceDataHandler.ResourceViewHolder.ResourceStateViewHolder;
import cydania.g360.logic.datahandler.StateMachineHandler;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.ParserHelper;
import cydania.g360.util.XmlHelper;

import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Static methods fill existing holder views, while an instance carries one resource, its
 * description and an optional listener for the generic, description-driven views it builds.
 */
public class ResourceGuiRenderer {

	/**
	 * Resource whose attributes fill the layout placeholders, and the description that supplies
	 * layouts, attribute types and labels; rd must be non-null for drawLayout.
	 */
	private Resource r;
	private ResourceDescription rd;
	private Context context;
	private IResourceClickListener listener;
	
	/**
	 * True only while drawViewForLayout repeats a group marked multiple; it makes
	 * drawSingleElement split keys into group name and sub key.
	 */
	private boolean isGroupMode;
	/**
	 * Index of the group instance being drawn in group mode; reset to 0 before and after each
	 * repeating group.
	 */
	private int actGroupElement;
	
	/**
	 * Values for the optionsMode argument of renderResourceMainView; any other value leaves the
	 * options views as they were.
	 */
	public final static int MODE_NOOPTIONS = 0;
	public final static int MODE_CHECKBOX = 1;
	public final static int MODE_DETAILS = 2;
	

	/**
	 * Base for the view ids of left-aligned elements in a row: the first gets 1001, the next 1002,
	 * so the next element can use RIGHT_OF the previous id.
	 */
	public final static int ID_LEFT = 1000;
	
	private static final String TAG = ResourceGuiRenderer.class.getSimpleName();
	
	/**
	 * Select which layout of the ResourceDescription drawLayout uses, and which fallback it takes
	 * when that layout is absent.
	 */
	public final static int GENERIC_MODE_MAIN = 0;
	public final static int GENERIC_MODE_DETAILS = 1;
	public final static int GENERIC_MODE_MAP = 2;
	
	/**
	 * The listener may be null; click handlers check it, so clicks then do nothing
	 * (renderResourceMainView always passes null).
	 */
	public ResourceGuiRenderer(Context context, Resource r, ResourceDescription rd, IResourceClickListener listener){
		this.context = context;
		this.r = r;
		this.rd = rd;
		this.listener = listener;
	}
	
	/**
	 * Renders a main view for a given model.
	 * 
	 * @param r Resource
	 * @param rd ResourceDescription
	 * @param ll Layout which holds the resource views.
	 * @param context Context
	 * @param optionsMode Whether options should be shown.
	 * @param suppressAddress Whether address info should not be displayed.
	 * 
	 */
	public static void renderResourceMainView(Resource r, ResourceDescription rd, LinearLayout ll, 
			Context context, int optionsMode, boolean suppressAddress){
		// Uses black text and state info on, and discards whether a state was rendered.
		ResourceViewHolder vh = ResourceDataHandler.getResourceViewHolder(ll);
		renderResourceMainView(r, rd, vh, context, optionsMode, suppressAddress, Color.BLACK, true);
	}
	
	/**
	 * Renders a main view for a given model.
	 * 
	 * @param r Resource
	 * @param rd ResourceDescription
	 * @param vh ViewHolder which holds the resource views.
	 * @param context Context
	 * @param optionsMode Whether options should be shown.
	 * @param suppressAddress Whether address info should not be displayed.
	 * 
	 */
	public static boolean renderResourceMainView(Resource r, ResourceDescription rd, ResourceViewHolder vh,
			Context context,  int optionsMode, boolean suppressAddress){
		return renderResourceMainView(r, rd, vh, context, optionsMode, suppressAddress, Color.BLACK, true);
	}
	
	/**
	 * Renders a main view for a given model.
	 * 
	 * @param r Resource
	 * @param rd ResourceDescription
	 * @param vh ViewHolder which holds the resource views.
	 * @param context Context
	 * @param optionsMode Whether options should be shown.
	 * @param suppressAddress Whether address info should not be displayed.
	 * @param showStateInfo Whether state info should be rendered.
	 */
	public static boolean renderResourceMainView(Resource r, ResourceDescription rd, ResourceViewHolder vh,
			Context context,  int optionsMode, boolean suppressAddress, boolean showStateInfo){
		return renderResourceMainView(r, rd, vh, context, optionsMode, suppressAddress, Color.BLACK, showStateInfo);
	}
	
	/**
	 * Renders a main view for a given model.
	 * 
	 * @param r Resource
	 * @param rd ResourceDescription
	 * @param vh ViewHolder which holds the resource views.
	 * @param context Context
	 * @param optionsMode Whether options should be shown.
	 * @param suppressAddress Whether address info should not be displayed.
	 * @param textcolor Color used for Text.
	 * @param showStateInfo Whether state info should be rendered.
	 * @return Whether a state info was rendered or not.
	 * 
	 */
	public static boolean renderResourceMainView(Resource r, ResourceDescription rd, ResourceViewHolder vh, Context context, 
			 int optionsMode, boolean suppressAddress, int textcolor, boolean showStateInfo){
		// Set to true only when renderResourceStateInfo draws a real state; callers use it to
		// decide how sub-resource counts are shown.
		boolean stateRendered = false;
		
		
		// The tree string is computed lazily and stored on the resource, so later renders of the
		// same resource reuse it; resources without a parent oid are not computed here.
		if (r.getParent_oid() != null){
			if (r.getResourceTreeString() == null){
				//Only calculate the tree string here if it was not set yet. 
				r.calculateResourceTreeString();
			}
		}
		
		
		// Holders are recycled, so every optional view is set to either VISIBLE or GONE in each
		// branch to clear what a previous resource left behind.
		if(!TextUtils.isEmpty(r.getResourceTreeString())){
			vh.parentText.setVisibility(View.VISIBLE);
			vh.parentText.setText(r.getResourceTreeString());
			vh.parentText.setTextColor(textcolor);
		}
		else{
			vh.parentText.setVisibility(View.GONE);
		}
		
		//Show name and description of resource here
		vh.main.setText(r.getName());
		vh.main.setTextColor(textcolor);
		
		if(! TextUtils.isEmpty(r.getDescription())){
			vh.sub.setVisibility(View.VISIBLE);
			vh.sub.setText(r.getDescription());
			vh.sub.setTextColor(textcolor);
		}
		else{
			vh.sub.setVisibility(View.GONE);
		}
		
		vh.leftImage.setImageResource(r.getImageResourceForType());
		
		//Maybe show state info
		if(showStateInfo){
			// The state layout is hidden when state info is off, so a recycled row never shows a
			// stale badge.
			stateRendered = renderResourceStateInfo(r, vh.stateViewHolder, context); 
		}else{
			vh.stateViewHolder.stateLL.setVisibility(View.GONE);
		}
		
		//Maybe show Address info
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Address needs all three: not suppressed by the caller, the preference switched on
		// (default off) and a main address oid on the resource.
		if (!suppressAddress && prefs.getBoolean("RESOURCE_SHOWADDRESS_MAINVIEW", false) && r.getMainAddressOid() != null){
			vh.addressText.setVisibility(View.VISIBLE);
			//Address not loaded yet
			if (r.getMainAddressOid() != null && r.getMainAddress() == null){
				// The address is loaded from the DAO once and cached on the resource; if the
				// lookup gives nothing the address line is hidden below.
				r.setMainAddress(DaoFactory.getInstance().createResourceAddressDao().getById(r.getMainAddressOid()));
			}
			if(r.getMainAddress() != null){
				String mainAddressString = r.getMainAddress().getMainAdressString();
				String detailsString	= r.getMainAddress().getAddressDetailsString();
				// A space is added only before non-empty details, e.g. main "A" and details "B"
				// give "A B", while empty details give just "A".
				if (!detailsString.equals("")){detailsString = " " + detailsString;}
				vh.addressText.setText(mainAddressString + detailsString);
			}else{
				vh.addressText.setVisibility(View.GONE);
			}
		}else{
			vh.addressText.setVisibility(View.GONE);
		}
		

		
		//Maybe show Options (Checkbox or +)
		if(optionsMode == MODE_NOOPTIONS){
			vh.optionsLL.setVisibility(View.GONE);
		}
		else if(optionsMode == MODE_CHECKBOX){
			// Checkbox mode shows the options area but hides its action button and right image.
			vh.optionsLL.setVisibility(View.VISIBLE);
			vh.actionButton.setVisibility(View.GONE);
			vh.rightImage.setVisibility(View.GONE);
		}
		else if(optionsMode == MODE_DETAILS){
			// Details mode shows the options area only when the resource has details; the right
			// image's visibility is not changed in this branch.
			if (r.hasDetails()){
				vh.optionsLL.setVisibility(View.VISIBLE);
			}else{
				vh.optionsLL.setVisibility(View.GONE);
			}
			vh.actionButton.setVisibility(View.GONE);
		}
				
					
		//Maybe render ResourceDescription
		if (rd != null){
			vh.detailsLL.setVisibility(View.VISIBLE);
			// The details container is cleared first because the holder is reused; otherwise
			// generic views from earlier binds would pile up.
			vh.detailsLL.removeAllViews();
			// A new renderer with a null listener, so generic elements in the main list take no
			// click actions.
			ResourceGuiRenderer renderer = new ResourceGuiRenderer(context, r, rd, null);
			renderer.drawLayout(vh.detailsLL, GENERIC_MODE_MAIN);
		}else{
			vh.detailsLL.setVisibility(View.GONE);
		}
		
		
		
		return stateRendered;
	}
	
	/**
	 * Renders the main view for a given model including link, sub resource and type info.
	 * 
	 * @param r Resource
	 * @param rd ResourceDescription
	 * @param rg ResourceGroup of the given Resource.
	 * @param vh ViewHolder which holds the resource views.
	 * @param context Context
	 * @param optionsMode Whether options should be shown.
	 * @param suppressAddress Whether address info should not be displayed.
	 * @param subRes Sub resources of the given Resource.
	 * @param showSubRes 
	 */
	public static void renderResourceMainViewWithSubRes(Resource r, ResourceDescription rd, ResourceGroup rg, ResourceViewHolder vh, Context context, 
			 int optionsMode, boolean suppressAddress, List<Resource> subRes, boolean showSubRes){
		// The return value tells whether the parent's own state badge was drawn, which decides
		// below whether active children are shown apart from inactive ones.
		boolean stateRendered = renderResourceMainView(r, rd, vh, context, optionsMode, suppressAddress);
		
		//Maybe show LinkedResource info
		if (r.getCurrentLink() != null){
			// The link row is shown only when the current link resolves to a target resource;
			// otherwise it is hidden.
			Resource linkedResource = r.getCurrentLink().getTargetResource();
			if (linkedResource != null){
				vh.linkLL.setVisibility(View.VISIBLE);
				TextView TVResLink = (TextView) vh.linkLL.findViewById(R.id.ResourceLinkText);
				TVResLink.setText(linkedResource.getName());
			}else{
				vh.linkLL.setVisibility(View.GONE);
			}
		}else{
			vh.linkLL.setVisibility(View.GONE);
		}
		
		//Maybe show SubRes info
		if (subRes != null && subRes.size() > 0){
			// The total always counts every sub resource; the split into active, error and
			// inactive is only computed when the state machine preference is on, otherwise those
			// views are left untouched.
			vh.subResViewHolder.subResLL.setVisibility(View.VISIBLE);
			vh.subResViewHolder.totalRes.setText(String.valueOf(subRes.size()));
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (prefs.getBoolean("RESOURCE_STATEMACHINE_ACTIVE", false)){
				// Counting rules per child: a known state with recording type 8 counts as error;
				// type 1 counts as active when the child has no parent or the parent's state has
				// type 1; other states count in no bucket.
				int active = 0;
				int inactive = 0;
				int error = 0;
				for (Resource childRes : subRes){
					if (childRes.hasCurrentResourceState()){
						StateModel m = StateMachineHandler.getInstance().getResourceTypeModel(childRes.getResType());
						if (m != null && m.getStateDescriptionById(childRes.getCurrentResourceStateDescription()) != null
								 ){
							int recType = m.getStateDescriptionById(childRes.getCurrentResourceStateDescription()).getRecordingType();
							// Recording type 8 is counted before the parent check, so it counts as
							// error whatever the parent's state is.
							if ( recType == 8){
								error += 1;
								continue;
							}
							if (recType == 1){
								// For children with a parent, active also needs the parent's
								// current state to exist and its description to have recording
								// type 1.
								if (childRes.getParentRes() == null
								|| (childRes.getParentRes().getCurrentResourceState() != null
								&& m.getStateDescriptionById(childRes.getParentRes().getCurrentResourceStateDescription()).getRecordingType() == 1 
								)	
								){
									active += 1;
									continue;
								}
							}
						}
						//Only resources without a current state count as inactive
						continue;
					}
					// Example: four children, one with type 8, one with type 1 and no parent, one
					// with another type, one with no state give error 1, active 1, inactive 1,
					// while the total stays 4.
					inactive += 1;
				}
				
				// With neither active nor error children the whole block is hidden, even though
				// the total was set.
				if (active == 0 && error == 0){
					vh.subResViewHolder.subResLL.setVisibility(View.GONE);
				}
				// Active children get their own count only when the parent's badge was drawn.
				if (active > 0 && stateRendered){
					vh.subResViewHolder.activeRes.setVisibility(View.VISIBLE);
					vh.subResViewHolder.activeRes.setText(String.valueOf(active));
				}else{
					vh.subResViewHolder.activeRes.setVisibility(View.GONE);
				}
				if (error > 0){
					vh.subResViewHolder.errorRes.setVisibility(View.VISIBLE);
					vh.subResViewHolder.errorRes.setText(String.valueOf(error));
				}else{
					vh.subResViewHolder.errorRes.setVisibility(View.GONE);
				}
				// Without a parent badge, active children are folded into the inactive count:
				// active 2 and inactive 1 show inactive 3.
				if (!stateRendered || inactive > 0){
					vh.subResViewHolder.inactiveRes.setVisibility(View.VISIBLE);
					if(stateRendered){
						vh.subResViewHolder.inactiveRes.setText(String.valueOf(inactive));
					}else{
						vh.subResViewHolder.inactiveRes.setText(String.valueOf(inactive + active));
					}
				}else{
					vh.subResViewHolder.inactiveRes.setVisibility(View.GONE);
				}
			
			}
			
		
		}else{
			vh.subResViewHolder.subResLL.setVisibility(View.GONE);
		}
		
		//Maybe show ResType info
		if (rg != null){
			// The type row shows the localized type label followed by the group's name, e.g.
			// "<label>: <group name>".
			vh.typeLL.setVisibility(View.VISIBLE);
			TextView TVResType = (TextView) vh.typeLL.findViewById(R.id.TVResType);
			TVResType.setText(ActMoment.getCustomString(context,R.string.RES_TYPE) + ": " + rg.getName());
		}else{
			vh.typeLL.setVisibility(View.GONE);
		}

		
		
	}
	
	/**
	 * Renders the ResourceState which is associated with the given Resource.
	 * 
	 * @param r Resource
	 * @param vh ViewHolder which holds the resource state views.
	 * @param context Context
	 * @return Whether an ResourceState info was rendered or not.
	 */
	public static boolean renderResourceStateInfo(Resource r, ResourceStateViewHolder vh, Context context){
		// Returns true only when a real state is drawn; the grey "not started" fallback returns
		// false.
		boolean stateRendered = false;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Nothing is drawn unless the state machine preference is on (default off); the layout is
		// then hidden.
		if (prefs.getBoolean("RESOURCE_STATEMACHINE_ACTIVE", false)){
			StateModel m = null;
			// The model is only looked up when the resource has a current state, so a resource
			// without one leaves m null and the state layout is hidden.
			if (r.hasCurrentResourceState()){
				m = StateMachineHandler.getInstance().getResourceTypeModel(r.getResType());
			}
			
			if (m != null){		
				//Show StateLayout and render State properly
				vh.stateLL.setVisibility(View.VISIBLE);
				
				// The grey fallback below is used when the state id has no description in the
				// model or when the parent condition fails.
				if (r.hasCurrentResourceState() && m.getStateDescriptionById(r.getCurrentResourceStateDescription()) != null){
					int recType = m.getStateDescriptionById(r.getCurrentResourceStateDescription()).getRecordingType();
					// A description with recording type 8 is always shown; any other is shown only
					// when there is no parent or the parent's state has recording type 1.
					if ( recType == 8
							|| r.getParentRes() == null
							|| (r.getParentRes().hasCurrentResourceState()
							&& m.getStateDescriptionById(r.getParentRes().getCurrentResourceStateDescription()).getRecordingType() == 1 
							)	
					){		
						vh.stateLL.setBackgroundResource(StateDescription.getBackGroundColorRoundForRecordingType(recType));
						vh.stateImage.setImageResource(StateDescription.getIconWhiteForRecordingType(recType));
						vh.stateText.setText(m.getStateDescriptionById(r.getCurrentResourceStateDescription()).getName());		
                                        stateRendered = true;
					}
				}
				// "Not started" view: grey round background, pause icon and the localized
				// not-started text.
				if (stateRendered == false){												//Otherwise show the state as not started
					vh.stateLL.setBackgroundResource(R.drawable.bg_grey_round);
					vh.stateImage.setImageResource(R.drawable.ic_pause_circle_white_24dp);
					vh.stateText.setText(ActMoment.getCustomString(context,R.string.OVTIME_NOTSTARTED));
				}
			}
			else{																			//No StateModel specified - Skip rendering StateLayout
				vh.stateLL.setVisibility(View.GONE);
			}
		}
		else{																				//StateMachine not active - Skip rendering StateLayout
			vh.stateLL.setVisibility(View.GONE);
		}
		
		return stateRendered;
	}
	
	/**
	 * Turns a style string of KEY=VALUE pairs separated by ';' into a map, e.g.
	 * "TEXTSIZE=Small;TEXTSTYLE=Bold" gives TEXTSIZE to Small and TEXTSTYLE to Bold.
	 */
	private static HashMap<String, String> initElementStyle(String elementStyle){
		HashMap<String, String> map = new HashMap<String, String>();
		// A string without ';' is one pair handled in the else branch; in both branches a segment
		// without '=' makes substring throw StringIndexOutOfBoundsException.
		if (elementStyle.contains(";")){
			Vector<String> vecStyles = StringHelpers.splitString(elementStyle, ';');
			for (int i=0; i<vecStyles.size(); i++){
				// Key is the text before the first '=', value everything after it, so a value may
				// itself contain '='; a repeated key keeps the last value.
				String styleKey = vecStyles.elementAt(i).substring(0, vecStyles.elementAt(i).indexOf('='));
				String styleValue = vecStyles.elementAt(i).substring(vecStyles.elementAt(i).indexOf('=') + 1);
				map.put(styleKey, styleValue);
			}
		}
		else{
			String styleKey = elementStyle.substring(0, elementStyle.indexOf('='));
			String styleValue = elementStyle.substring(elementStyle.indexOf('=') + 1);
			map.put(styleKey, styleValue);
		}
		return map;
	}
	
	/**
	 * Splits element content into literal text and placeholder tokens; placeholders keep their
	 * leading '$' and lose the closing one. Returns null for null or empty input.
	 */
	private static List<String> parseContent(String contents){
		if (contents==null || contents.equals("")){
			return null;
		}
		else{
                   List<String> elements = new ArrayList<String>();
			int i_last_pos = 0;
			String sub = contents;
			// Example "Tel: $body.phone$ x": first "Tel: " is cut off before the '$', then
			// "body.phone" up to the closing '$' gives "$body.phone", then " x" is left, so the
			// result is ["Tel: ", "$body.phone", " x"].
			while (sub.length() > 0){
				if (sub.startsWith("$")){
					sub = sub.substring(1);
					// A '$' with no closing '$' gives index -1 here, and the substring below
					// throws.
					i_last_pos = sub.indexOf('$');
					elements.add("$" + sub.substring(0, i_last_pos));
					sub = sub.substring(i_last_pos + 1);
				}	
				else{
					String endSub="";
					// Literal text runs up to the next '$', or to the end of the string when none
					// is left.
					if (sub.indexOf('$') != -1){
						endSub = sub.substring(sub.indexOf('$'));
						sub = sub.substring(0, sub.indexOf('$'));
					} else {
						endSub = "";
					}
					elements.add(sub);
					sub = endSub;
				}
			}
			return elements;
		}
	}
	
	/**
	 * Draws layout for current resource in given linear layout.
	 * @param parent Layout the rendered views are added to.
	 * @param mode value of mode specifies which view mode is requested.
	 */
	public void drawLayout(LinearLayout parent, int mode){
		// Main mode reads the description's task layout, details mode its details layout, map mode
		// its map layout; an unknown mode draws nothing.
		kXMLElement xml_layout;
		
		switch(mode){
		case GENERIC_MODE_MAIN:
			if (rd.hasMainLayout()){
				xml_layout = rd.getTaskLayout();
			}else{
				xml_layout = null;
			}
			break;
		case GENERIC_MODE_DETAILS:
			if (rd.hasDetailsLayout()){
				xml_layout = rd.getDetailsLayout();
			}else{
				xml_layout = null;
			}
			break;
		case GENERIC_MODE_MAP:
			if (rd.hasMapLayout()){
				xml_layout = rd.getTaskMapLayout();
			}else{
				xml_layout = null;
			}
			break;
		default:
			xml_layout = null;
			break;
		}
		
		
		// With no layout, details mode lists every attribute with a value and map mode lists only
		// attributes marked show-in-main; main mode draws nothing.
		if (xml_layout != null){
			drawViewForLayout(parent, xml_layout);
		} else{
			//no layout specified fetch all elements
			//Details use all nodes, main view only the nodes specified in a layout.
			if (mode == GENERIC_MODE_DETAILS){
				drawAllElements(parent);
			}
			else if (mode == GENERIC_MODE_MAP){
				//nothing to render here without mapLayout, only if at least one attribute has isShowInMain
				drawMainElements(parent);
			}
		}
		
	}

	/**
	 * Flat listing for details mode: each non-empty group gets a bold header followed by all of
	 * its children, while other attributes are drawn only when their value is non-empty.
	 */
	private void drawAllElements(LinearLayout parent) {
		List<ObjectAttribute> attr = r.getAllBodyValues();
		if (attr != null && attr.size() > 0){
			for (ObjectAttribute a : attr){
				if (a.isGroup() && !EntityHelper.listIsNullOrEmpty(a.getGroupAttributes())){
					View child = drawGroupElement(a);
					parent.addView(child);
					for (ObjectAttribute ga : a.getGroupAttributes()){
						// Group children are drawn whatever their value, and their description is
						// looked up under "group.name" through the group name passed in.
						View Gchild = drawAttribute(ga, a.getName());
						parent.addView(Gchild);
					}
				}
				else if (a.getValue() != null && !a.getValue().equals("")){
					View child = drawAttribute(a, null);
					parent.addView(child);
				} 
			}
		}
	}
	
	/**
	 * Like drawAllElements but keeps only attributes whose description is marked show-in-main, and
	 * draws no group headers.
	 */
	private void drawMainElements(LinearLayout parent) {
		List<ObjectAttribute> attr = r.getAllBodyValues();
		if (attr != null && attr.size() > 0){
			for (ObjectAttribute a : attr){
				if (a.isGroup() && a.getGroupAttributes() != null){
					for (ObjectAttribute ga : a.getGroupAttributes()){
						// Group children are looked up by their bare name here, not with the group
						// prefix that drawAttribute uses.
						if (rd.getTaskAttributeDesc(ga.getName()) != null && rd.getTaskAttributeDesc(ga.getName()).isShowInMain()){
							View Gchild = drawAttribute(ga, a.getName());
							parent.addView(Gchild);	
						}
					}
				}
				else if (rd.getTaskAttributeDesc(a.getName()) != null && rd.getTaskAttributeDesc(a.getName()).isShowInMain()){
					View child = drawAttribute(a, null);
					parent.addView(child);
				} 
			}
		}
	}
	
	/**
	 * Walks the top-level children of a layout; only line, alt, group and div tags are drawn, and
	 * any other tag is skipped.
	 */
	private void drawViewForLayout(LinearLayout parent, kXMLElement layout){
		
		Vector<kXMLElement> vecChildren = layout.getChildren();
		for (int i=0; i<vecChildren.size(); i++){
			kXMLElement tmpLine = vecChildren.elementAt(i);

			// A line's children are the elements laid out side by side in one row.
			if (tmpLine.getTagName().equals("line")){
				drawSingleLine(parent, tmpLine.getChildren());
			}
			else if (tmpLine.getTagName().equals("alt")){
				// A key written as "$body.status$" is reduced to "status"; any other key is used
				// as written.
				String key = tmpLine.getProperty("conditionKey");		
				if (key.startsWith("$body")){
					key = key.substring(key.indexOf(".") + 1);
					if (key.endsWith("$")){
						key = key.substring(0, key.length() - 1);
					}
				}
				ObjectAttribute td_a = r.getTaskAttribute(key);					
				String value = td_a.getValue();
				// Picks the alternative whose conditionValue equals the attribute's current value,
				// falling back to the one marked "$default$"; its children form one line.
				kXMLElement alt = tmpLine.get_kXMLNodeByProperty("conditionValue", value);
				if (alt == null){
					alt = tmpLine.get_kXMLNodeByProperty("conditionValue", "$default$");
				}
				
				drawSingleLine(parent, alt.getChildren());						
			}
			else if (tmpLine.getTagName().equals("group")){
				// A multiple group repeats all its child lines once per instance of the named
				// group attribute, e.g. three instances draw every line three times.
				if (XmlHelper.getBoolProperty(tmpLine, "multiple")){
					isGroupMode = true;
					String groupKey = tmpLine.getProperty("name");
					
					int groupCount = r.getMultipleGroupAttribute(groupKey).size();
					// Set before the loop so drawSingleElement reads instance 0 first; it is
					// raised after each pass and reset with isGroupMode afterwards so later lines
					// are drawn normally.
					actGroupElement = 0; //Set actual element to first
					for (int g=0; g < groupCount; g++){
						Vector<kXMLElement> lines = tmpLine.getChildren();
						for (kXMLElement altLine : lines){
							drawSingleLine(parent, altLine.getChildren());
						}
						actGroupElement++;
					}
					//finished groupMode and normal calculation of childnodes
					isGroupMode = false;
					actGroupElement = 0;
				}
				else{
					//Render Group instance
					LinearLayout groupLayout = drawSingleElement(tmpLine, true);
					// A plain group becomes a vertical full-width container: drawSingleElement
					// with the group flag puts the group's label or name first, then its lines are
					// drawn inside it.
					if (groupLayout != null){
						groupLayout.setPadding(3, 3, 3, 3);
						groupLayout.setOrientation(LinearLayout.VERTICAL);
						groupLayout.setGravity(Gravity.LEFT);
						// Only BACKCOLOR is read from the group style here; Color.parseColor
						// throws IllegalArgumentException on a value it cannot parse.
						if (tmpLine.getProperty("style") != null){
							HashMap<String, String> mapElementStyle = initElementStyle(tmpLine.getProperty("style"));
							if (mapElementStyle != null && mapElementStyle.get("BACKCOLOR") != null){
								int backScolor = Color.parseColor(mapElementStyle.get("BACKCOLOR"));
								groupLayout.setBackgroundColor(backScolor);
							}
						
						}
						
						Vector<kXMLElement> lines = tmpLine.getChildren();
						for (kXMLElement altLine : lines){
							drawSingleLine(groupLayout, altLine.getChildren());						
						}
				
						parent.addView(groupLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					}
				}
			}
			else if (tmpLine.getTagName().equals("div")){
				// A divider takes its color from the color property when present, with thickness 2
				// and side margins of 5.
				int backScolor;
				if (tmpLine.getProperty("color") != null){
					backScolor = Color.parseColor(tmpLine.getProperty("color"));
				}
				else{
					backScolor = R.color.White;
				}
				LinearLayout divider = ViewHelpers.createDividerLayout(context, backScolor, 2);
				LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				dividerParams.setMargins(5, 0, 5, 0);
				divider.setLayoutParams(dividerParams);
				parent.addView(divider);
			}
		}
	}
	
	/*
	 * Draws a single Line of the TaskLayout
	 */
	private void drawSingleLine(LinearLayout parent, Vector<kXMLElement> lineElements){
		
		// Each line becomes its own RelativeLayout row, so left-aligned ids restart at 1001 in
		// every row.
		RelativeLayout row = new RelativeLayout(context);
		row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// The row is added before it is filled; if nothing gets placed in it, it is hidden at the
		// end.
		parent.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		int lastLeftId = 0;
		int i_test = 0;
		for (i_test=0; i_test<lineElements.size(); i_test++){	
			kXMLElement altElement = lineElements.elementAt(i_test);
			kXMLElement element = altElement; 
			
			// Alternatives inside a line are resolved the same way as top-level alt tags, but here
			// the chosen node itself is the element that gets drawn.
			if (altElement.getTagName().equals("alt")){
				String key = altElement.getProperty("conditionKey");		
				if (key.startsWith("$body")){
					key = key.substring(key.indexOf(".") + 1);
					if (key.endsWith("$")){
						key = key.substring(0, key.length() - 1);
					}
				}
				ObjectAttribute td_a = r.getTaskAttribute(key);					
				String value = td_a.getValue();
				kXMLElement alt = altElement.get_kXMLNodeByProperty("conditionValue", value);
				if (alt == null){
					alt = altElement.get_kXMLNodeByProperty("conditionValue", "$default$");
				}
				element = alt;
			}

			
			LinearLayout linearElement;
			// A null result (unknown attribute or an error while drawing) skips the element; the
			// row still gets its other elements.
			if ((linearElement = drawSingleElement(element, false)) != null){
				String align = element.getProperty("align");

				linearElement.setPadding(3, 3, 3, 3);
				
				// Elements with no align value, an unknown align value or no child views are never
				// added to the row.
				if (linearElement.getChildCount() > 0 && align != null){
					switch(align){
					case "left":
						
						RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						// Left elements form a chain: the first is pinned to the parent's left,
						// each later one sits RIGHT_OF the previous one by its id.
						if (lastLeftId == 0){
							lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						}else{
							lParams.addRule(RelativeLayout.RIGHT_OF, ID_LEFT + lastLeftId);
						}
						lastLeftId += 1;
						linearElement.setId(lastLeftId + ID_LEFT);
						lParams.addRule(RelativeLayout.CENTER_VERTICAL);
						row.addView(linearElement, lParams);
						break;
					case "right":
						RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						// A right element placed after left ones sits RIGHT_OF the last left
						// element with right gravity, so its content ends at the row's right edge.
						if (lastLeftId != 0){
							linearElement.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
							linearElement.setGravity(Gravity.RIGHT);
							rParams.addRule(RelativeLayout.RIGHT_OF, ID_LEFT + lastLeftId);
						}
						rParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						rParams.addRule(RelativeLayout.CENTER_VERTICAL);
						row.addView(linearElement, rParams);
						break;
					case "middle":
					case "center":
						RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						mParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
						mParams.addRule(RelativeLayout.CENTER_VERTICAL);
						row.addView(linearElement, mParams);
						break;
					}			
				}
			}					
		}
		
		// Rows with no placed element are set to GONE, so empty lines take no height.
		if (row.getChildCount() == 0){
			row.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Builds one element as a horizontal layout, one token at a time: each literal or resolved
	 * placeholder may add a label, an icon and a value view. Returns null when an attribute has no
	 * description or any exception occurs.
	 */
	private LinearLayout drawSingleElement(kXMLElement element, boolean isElementGroup){
		try{
			LinearLayout contentLayout = new LinearLayout(context);
			if (isElementGroup){
				contentLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}else{
				contentLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}
			contentLayout.setGravity(Gravity.CENTER_VERTICAL);
			contentLayout.setOrientation(LinearLayout.HORIZONTAL);	
			
			List<String> content = new ArrayList<String>();
			// A group container gets the single token "$group$", which the "group" branch below
			// turns into the group's label, or its name when the label is empty.
			if (isElementGroup){
				content.add("$group$");
			}
			else{	
				content = parseContent(element.getContents().trim());
			}
			
			ObjectAttributeDesc a_desc = null;
			boolean b_isAttribute = false;
			boolean b_justCount = false;
			ObjectAttribute resAttr = null;
			boolean b_addressIconAdded = false;
			TaskAddress pickedTaskAddress = null;
			
			// With count set, a body placeholder shows how many attribute nodes in the body carry
			// that name instead of a value.
			b_justCount = XmlHelper.getBoolProperty(element, "count");
			// a_desc, b_isAttribute, pickedTaskAddress and b_addressIconAdded keep their values
			// from earlier tokens, so a literal after an attribute still sees that attribute's
			// description.
			for (String e : content){	
				int i_type = -1;
				String s_value = "";
				String s_valueTitle = "";
				String s_label = "";
				
				if (e.startsWith("$")){
					e = e.substring(1);
					b_isAttribute = true;
					//Case Text is within Resource Body
					if (e.startsWith("body")){
						// "body.name" becomes "name"; in group mode "grp.field" is then split into
						// groupKey "grp" and subKey "field".
						e = e.substring(e.indexOf('.') + 1);

						//Store groupName and groupKey for groupTD lookup
						String groupKey = "";
						String subKey = "";
						if (isGroupMode){
							groupKey = e.substring(0, e.indexOf('.'));
							subKey 	= e.substring(e.indexOf('.') + 1, e.length());
						}
						if (b_justCount){ 
							s_value += String.valueOf(r.getBody().get_kXMLNode("attributes").get_AllkXMLNodeByProperty("name", e).size());
							i_type = -1;
							s_label = "";
						}
						else{
							// An attribute missing from the description drops the whole element,
							// not only this token.
							a_desc = rd.getTaskAttributeDesc(e);
							if (a_desc == null){ //Attribute not defined in ResourceDescription							
								return null;
							}
							i_type = a_desc.getType();
							s_label = a_desc.getLabel((ActMoment) context);
							
							//If Type is Address and no attribute has been specified, we have to take the address!
							if ((a_desc.getType() == 9 
									|| a_desc.getType() == 13) && !e.endsWith(a_desc.getName())){
								// When the key holds more than the description's name, e.g.
								// "addr.street" for an address description named "addr", it is
								// split into key "addr" and subKey "street".
								subKey 	= e.substring(e.indexOf('.') + 1, e.length());
								if (e.contains(".")){
									e = e.substring(0, e.indexOf('.'));
								}
							}							
							// In group mode the value comes from the child attribute of the
							// current group instance; otherwise from the resource's own attribute.
							if (isGroupMode){
								ObjectAttribute grAttr = r.getMultipleGroupAttribute(groupKey).get(actGroupElement);
								resAttr = grAttr.getGroupChildAttr(subKey);
							}else{
								resAttr = r.getTaskAttribute(e);
							}
							//Outside group mode a sub key is resolved from the address below
							if (resAttr == null || resAttr.getValue(a_desc.getType(), context) == null || (!isGroupMode && !subKey.equals(""))){
								s_value = "";
							}
							else{
								s_value = resAttr.getValue(a_desc.getType(), context);
							}
		
                                                            // For address types (9, 13) the parsed address
                                                            // supplies the text; type 13 also shows the raw
                                                            // value as a title above the text.
                                                            if (a_desc.getType() == 9 || 
									a_desc.getType() == 13){
								pickedTaskAddress = resAttr.parseAddress();
								if (a_desc.getType() == 13){
									s_valueTitle = resAttr.getValue();
								}
								if (pickedTaskAddress != null){
									// Without a sub key the address info is preferred, then the
									// raw value; with a sub key the value and label for that key
									// come from the parsed address.
									if (subKey.equals("") || subKey.equals(e)){ 
										if (!TextUtils.isEmpty(pickedTaskAddress.getAddressInfo())){
											s_value = pickedTaskAddress.getAddressInfo();
										}else if (!TextUtils.isEmpty(resAttr.getValue())){
											s_value = resAttr.getValue();
								} 
									}else if (!subKey.equals("") && !subKey.equals(e) && pickedTaskAddress != null){
										// s_value is empty at this point because a sub key outside
										// group mode cleared it above, so this sets the sub-field
										// value.
										s_value += pickedTaskAddress.getValueForKey(subKey); 
										s_label = pickedTaskAddress.getLabelForKey(subKey); 
									}
									if(s_value.contains("\u00d6sterreich")){
										s_value = s_value.replace("\u00d6sterreich", "A");
								}
							}
						}
						// Type 4 values are parsed as booleans and shown as "Ja" or "Nein".
						if (a_desc != null && a_desc.getType() == 4){
							s_value =  ParserHelper.parseBoolean(s_value) ? "Ja" : "Nein";
						}
						}
						// Missing values become the localized no-data text, which the check below
						// uses to leave such tokens out entirely.
						if (s_value == null || s_value.equals("")){
							s_value = ActMoment.getCustomString(context, R.string.T_TDNoData);
						}
					}	
					else if(e.startsWith("group")){
						// Group headers show the element's label property, or its name when the
						// label is empty.
						s_value = XmlHelper.getStringProperty(element, "label");
						if (TextUtils.isEmpty(s_value)){
							s_value = XmlHelper.getStringProperty(element, "name");
						}
					}
				}
				else{
					b_isAttribute = false;
					// s_value starts empty for each token, so a literal token shows exactly its
					// own text with no type and no label.
					s_value += e;
					i_type = -1;
					s_label = "";
				}
				
				HashMap<String, String> mapElementStyle = null;
				boolean useLabels = false;
				// The style is parsed again for each token; SHOWLABEL only applies to attribute
				// tokens.
				if (element.getProperty("style") != null){
					mapElementStyle = initElementStyle(element.getProperty("style"));
					//check whether elementStyle contains property SHOWLABEL
					if (mapElementStyle != null && mapElementStyle.size() > 0 && b_isAttribute && ParserHelper.parseBoolean(mapElementStyle.get("SHOWLABEL"), false)){
						// Labels are only drawn for attribute tokens whose style has SHOWLABEL set
						// to true.
						useLabels = true;
					}
				}
				// Tokens whose value equals the no-data text are never drawn, and with labels on,
				// a token with an empty label is dropped as well.
				if ((useLabels && !s_label.equals("") && !s_value.equals(ActMoment.getCustomString(context,R.string.T_TDNoData)))
					|| (!useLabels && !s_value.equals(ActMoment.getCustomString(context,R.string.T_TDNoData)))){
					if (useLabels && !s_label.equals("")){
						//Set label style according to style
						TextView tvLabel = new TextView(context);
						tvLabel.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
						tvLabel.setText(s_label + ": ");
						setElementStyle(tvLabel, mapElementStyle, 1, true);
						tvLabel.setTypeface(Typeface.DEFAULT_BOLD);
						contentLayout.addView(tvLabel);
					}
					// The tag set below for phone, e-mail and address values is what the click
					// handler later reads from the element.
					TextView tvValue = new TextView(context);
					tvValue.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					String tag = null;
					// Phone values (11) get a phone icon in front and use the value as tag.
					if (i_type == 11){
						LinearLayout imageLayout = new LinearLayout(context);
						imageLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
						imageLayout.setGravity(Gravity.CENTER_VERTICAL);
						//Insert PhoneIcon and phoneNumbers as link:
						ImageView imgPhone = new ImageView(context);
						imgPhone.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
						imgPhone.setImageResource(R.drawable.phone);
						imageLayout.addView(imgPhone);
						contentLayout.addView(imageLayout);
						tag = s_value;
					}
					else if (i_type == 10){					
						// E-mail values (10) get a message icon with right padding and use the
						// value as tag.
						LinearLayout imageLayout = new LinearLayout(context);
						imageLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
						imageLayout.setGravity(Gravity.CENTER_VERTICAL);
						//Insert MessageIcon and messageNumbers as link:
						ImageView imgMessenger = new ImageView(context);
						imgMessenger.setPadding(0, 0, 5, 0);
						imgMessenger.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
						imgMessenger.setImageResource(R.drawable.icon_message_orange);
						imageLayout.addView(imgMessenger);
						contentLayout.addView(imageLayout);
						tag = s_value;
					}
					else if (i_type == 9 || i_type == 13){
						// Address types are linked by default; only a SHOWLINK value that parses
						// as false turns the link off.
						boolean linkAddress = false;
						String elementShowValue = null;
						if (mapElementStyle != null){
							elementShowValue = mapElementStyle.get("SHOWLINK");
						}
						if (!TextUtils.isEmpty(elementShowValue)){
							if (!ParserHelper.parseBoolean(elementShowValue)){ //Don't show as link
								linkAddress = false;
							}else{
								linkAddress = true;
							}
						}else{
							linkAddress = true;
						}
						
						if (linkAddress){ //Show as link
								// An address is only linked when it is geocoded and has text;
								// otherwise tag stays null and clicking the element does nothing.
								if (pickedTaskAddress != null && pickedTaskAddress.isGeocoded() && !s_value.equals("")){
									if (!b_addressIconAdded){
										LinearLayout imageLayout = new LinearLayout(context);
										imageLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
										imageLayout.setGravity(Gravity.CENTER_VERTICAL);
										//Insert AddressIcon and linkLabel
										ImageView imgAddress = new ImageView(context);
										imgAddress.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
										imgAddress.setImageResource(R.drawable.address);
										imageLayout.addView(imgAddress);
										contentLayout.addView(imageLayout);
									}
									// Tag format is "text;longitude;latitude", split on ';' by the
									// address click handler. The icon is added only once per
									// element, even when several address tokens link.
									tag = s_value + ";" + pickedTaskAddress.getLongitude() + ";" + pickedTaskAddress.getLatitude();
									if (!b_addressIconAdded){
										b_addressIconAdded = true;
									}
								}
							}					
						}
		
					//If an element style is specified, prefer other styles and skip default
					setElementStyle(tvValue, mapElementStyle, i_type, false);
					
					// Style goes on before the text; with no style map setElementStyle only logs a
					// warning and the view keeps its default look.
					tvValue.setText(s_value);
					tvValue.setPadding(0, 0, 0, 0);

					//Create new linear layout and add it to parent
					if(!s_valueTitle.equals("")){					
						// With a title (type 13), title and value are stacked vertically in their
						// own layout.
						LinearLayout ll = new LinearLayout(context);
						ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
						ll.setOrientation(LinearLayout.VERTICAL);
						TextView tvValueTitle = new TextView(context);
						tvValueTitle.setTextAppearance(context, R.style.myTextViewStyleDarkBold);
						tvValueTitle.setText(s_valueTitle);	
						//Add Title
						ll.addView(tvValueTitle);
						//Add value
						ll.addView(tvValue);
						//Add Linearlayout to parent
						contentLayout.addView(ll);
					}
					else{
						//No title specified
						contentLayout.addView(tvValue);
					}
					
					// The handler is attached to the whole element, so every token in it shares
					// one click action and the tag of the last tagged token.
					if (a_desc != null && isClickable(a_desc)){
						setOnResourceClickHandler(contentLayout, a_desc, tag);
					}
				
				}
					
			}
				
				

			return contentLayout;
		}
		catch (Exception ex){
			// Any failure, such as an unparsable color or a null content list, is printed and
			// turns the element into null, which callers skip.
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Address (9), geo coordinate (13), e-mail (10) and phone (11) attributes can be clicked.
	 */
	public boolean isClickable(ObjectAttributeDesc desc) {
		return desc.getType() == 13
				|| desc.getType() == 9
				|| desc.getType() == 10
				|| desc.getType() == 11;
	}

	/**
	 * The tag is read at click time from the view, so it reflects the last setTag on this element.
	 */
	private void setOnResourceClickHandler(LinearLayout v, ObjectAttributeDesc a_desc, String tag){
		v.setBackgroundResource(R.drawable.selector_trans);
		v.setTag(tag);
		if (a_desc.getType() == 11){
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (listener != null){
						listener.onPhoneNumberClick(String.valueOf(v.getTag()), v);
					}
				}
			});
		}else if (a_desc.getType() == 10){
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (listener != null){
						listener.onMailClick(String.valueOf(v.getTag()), v);
					}
				}
			});		
		}else if (a_desc.getType() == 9 || a_desc.getType() == 13){
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Address clicks need a listener, a tag and map support on the device; the
					// tag's second and third parts are parsed as longitude and latitude.
					if (listener != null && v.getTag() != null && MomentApp.checkMapsSupport(context)){
						String[] tagValues = String.valueOf(v.getTag()).split(";");
						String addressInfo = tagValues[0];
						double longitude = Double.valueOf(tagValues[1]);
						double latitude	 = Double.valueOf(tagValues[2]);
						listener.onAddressClick(addressInfo, longitude, latitude, v);
					}
				}
			});
		}
	}
	
	
	
	/**
	 * setTextAppearance(Context, int) is deprecated on newer API levels, hence the suppression.
	 */
	@SuppressWarnings("deprecation")
	private void setElementStyle(TextView view, HashMap<String, String> mapElementStyle, int type, boolean isLabel){		
		//Second Parameter may be null
		if (mapElementStyle == null){
			// No style map keeps the view's default appearance.
			Log.w(TAG, "No styles provided for Element.");
		}
		else{
			// First one base appearance is chosen, then TEXTSTYLE, BACKCOLOR, TEXTCOLOR and label
			// settings are applied on top, because a text appearance may itself set color and
			// typeface.
			String elementShowLink = mapElementStyle.get("SHOWLINK");
			String elementTextSize = mapElementStyle.get("TEXTSIZE");
			String elementStyle	= mapElementStyle.get("TEXTSTYLE");
			
			// Phone values use the phone style unless SHOWLINK parses as false; address and e-mail
			// values use their link styles when SHOWLINK is empty or true.
			if (!isLabel && type == 11){
				if (!TextUtils.isEmpty(elementShowLink) && !ParserHelper.parseBoolean(elementShowLink)){ //shown by user as NO link
					view.setTextAppearance(context,R.style.myTextViewStyleDark);
				}else{
					view.setTextAppearance(context,R.style.myTextViewStylePhone);
				}
			} 
			else if (!isLabel && (type == 9 || type == 13)
					&& (TextUtils.isEmpty(elementShowLink) || ParserHelper.parseBoolean(elementShowLink))){ //shown by user as YES link
				// Only the exact value "Small" picks the small address style; any other TEXTSIZE
				// uses the normal address style.
				if (!TextUtils.isEmpty(elementTextSize) && elementTextSize.equals("Small")){
					view.setTextAppearance(context, R.style.myTextViewStyleAddressSmall);
				}else{
					view.setTextAppearance(context,R.style.myTextViewStyleAddress);
				}
			}
			else if (!isLabel && type == 10
					&& (TextUtils.isEmpty(elementShowLink) || ParserHelper.parseBoolean(elementShowLink))){ //shown by user as YES link
				view.setTextAppearance(context,R.style.myTextViewStyleEmail);
			} 
			else{
				// Everything else, including labels (drawn with type 1), gets its size from
				// TEXTSIZE, or the default dark style when none is given.
				if (!TextUtils.isEmpty(elementTextSize) ){ // Text Size	
					setTextSize(view, elementTextSize);
				}else{	
					view.setTextAppearance(context, R.style.myTextViewStyleDark);
				}
			}
			//styled Bold, Cursiv and backColor
			if (!TextUtils.isEmpty(elementStyle)){
				setTextStyle(view, elementStyle);
			}
			
			// Both colors go through Color.parseColor, which throws IllegalArgumentException on
			// unknown values; drawSingleElement catches that and drops the element.
			String colors = mapElementStyle.get("BACKCOLOR");
			if (!TextUtils.isEmpty(colors)){
				view.setBackgroundColor(Color.parseColor(colors));
			}
			colors = mapElementStyle.get("TEXTCOLOR");
			if (!TextUtils.isEmpty(colors)){
				view.setTextColor(Color.parseColor(colors));
			}
			//styled Labels, Label-Text Size and Label-Text Color
			if (isLabel){
				// For labels, LABELCOLOR replaces TEXTCOLOR, and LABELSTYLE and LABELSIZE are
				// applied after the text settings.
				String labelStyle = mapElementStyle.get("LABELCOLOR");
				if (!TextUtils.isEmpty(labelStyle)){
					view.setTextColor(Color.parseColor(labelStyle));
				}
			
				labelStyle = mapElementStyle.get("LABELSTYLE");			
				setTextStyle(view, labelStyle);
			
				labelStyle = mapElementStyle.get("LABELSIZE");
				if (!TextUtils.isEmpty(labelStyle)){
					setTextSize(view, labelStyle);
				}
			}
		}
	}

	/**
	 * Null or empty style leaves the typeface unchanged; "Bold" and "Cursiv" map to bold and
	 * italic, any other text resets to normal.
	 */
	private void setTextStyle(TextView view, String elementStyle) {
		if (!TextUtils.isEmpty(elementStyle)){
			switch (elementStyle){
			case "Bold":
				view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
				break;
			case "Cursiv":
				view.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
				break;
			default:
				view.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
				break;
			}
		}
	}

	private void setTextSize(TextView view, String elementTextSize) {
		// Only "Small", "Big" and "Normal" change the appearance; other values do nothing. A null
		// value would throw in the switch, so callers check for empty first.
		switch(elementTextSize){
		case "Small":
			view.setTextAppearance(context,R.style.myTextViewStyleSmallDark);
			break;
		case "Big":
			view.setTextAppearance(context,R.style.myTextViewStyleLargeDark);
			break;
		case "Normal":
			view.setTextAppearance(context,R.style.myTextViewStyleDark);
			break;
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/// Classic view draw mode
	private LinearLayout drawGroupElement(ObjectAttribute a){
		// Header for a group in the flat listing: the group's name in bold, padded by 5.
		LinearLayout child = new LinearLayout(context);
		child.setPadding(5, 5, 5, 5);
		TextView tvName = new TextView(context);
		tvName.setTextAppearance(context, R.style.myTextViewStyleDarkBold);
		tvName.setText(a.getName());	
		child.addView(tvName);
		return child;
	}
	
	
	/**
	 * Draws one attribute as "label: value" in a row. The description is looked up as "group.name"
	 * when a group key is given, otherwise by the attribute's own name.
	 */
	private LinearLayout drawAttribute(ObjectAttribute a, String groupKey){

		//Resolve Attribute Name
		ObjectAttributeDesc a_desc = rd.getTaskAttributeDesc((groupKey != null) ? groupKey + "." + a.getName() : a.getName());

		LinearLayout child = new LinearLayout(context);
		child.setOrientation(LinearLayout.HORIZONTAL);
		child.setPadding(5, 5, 5, 5);
		TextView tvName = new TextView(context);
		tvName.setTextAppearance(context, R.style.myTextViewStyleDark);
		tvName.setText(a_desc.getLabel((ActMoment) context) + ": ");
		TextView tvValue = new TextView(context);
		// Phone (11) and e-mail (10) values are drawn button-like with the raw value as tag and
		// forward clicks to the listener when one is set.
		if (a_desc.getType() == 11){	
			tvValue.setTextAppearance(context, R.style.myTextViewStyle);
			tvValue.setPadding(3, 2, 3, 2);
			tvValue.setTag(a.getValue());
			tvValue.setBackgroundResource(R.drawable.buttons_main);
			tvValue.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (listener != null){
						listener.onPhoneNumberClick(String.valueOf(v.getTag()), v);
					}
				}
			});
		}
		else if (a_desc.getType() == 10){
			tvValue.setTextAppearance(context, R.style.myTextViewStyle);	
			tvValue.setTag(a.getValue());
			tvValue.setPadding(3, 2, 3, 2);
			tvValue.setBackgroundResource(R.drawable.buttons_main);
			tvValue.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (listener != null){
						listener.onMailClick(String.valueOf(v.getTag()), v);
					}
				}
			});
		}
		
		else{
			tvValue.setTextAppearance(context, R.style.myTextViewStyleDarkBold);
		}
		// The shown text comes from the attribute's typed value, while the click tag above uses
		// the raw value.
		tvValue.setText(a.getValue(a_desc.getType(), context));
		
		child.addView(tvName);
		child.addView(tvValue);
		return child;
	}
	
}
