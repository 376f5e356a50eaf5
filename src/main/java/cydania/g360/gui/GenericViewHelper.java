/*
 * Builds Android view rows for a list of described object attributes and wires up their click
 * behavior. renderAttributes walks the descriptions, either flat or per layout group by recursing
 * once into a fresh container. For each description it gathers the matching attributes through
 * getObjectAttributeByAttributeDesc and inflates either a resource card or a plain attribute row,
 * whose layout needAlternativeLayout picks. renderSingleAttribute fills a
 * ViewHolderObjectAttribute according to the description's type, handing choice sliders to
 * showSlider and clickable values to setClickableTextStyle and setOnResourceClickHandler. Click
 * handlers carry their payload in the view tag and report to an IResourceClickListener. Resources
 * are looked up through the ResourceDataHandler singleton both while rendering and at click time.
 */
package cydania.g360.gui;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.resources.ResourceGuiRenderer;
import cydania.g360.data.task.LayoutGroup;
import cydania.g360.data.task.ObjectAttribute;
import cydania.g360.data.task.ObjectAttributeDesc;
import cydania.g360.data.task.TaskAddress;
import cydania.g360.data.value.Item;
import cydania.g360.interfaces.IResourceClickListener;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.EntityHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Class to help with generic object display and associated tasks.
 */
public class GenericViewHelper {
	
	/**
	 * Threshold on the combined length of label plus value, so 50 characters or more switch a row
	 * to the alternative layout.
	 */
	public static final int TEXTCHARCOUNTFORLINEBREAK = 50;
	
	/**
	 * Renders the given attributes into the base view, grouped by layout groups if there are any.
	 * 
	 * @param layoutResource layout used for group headers and group attributes
	 * @param cb callback for clicks on clickable attributes
	 * @param layoutMode 1 to also add the header of each layout group
	 */
	public static void renderAttributes(List<ObjectAttributeDesc> objectDescriptions, 
										List<ObjectAttribute> objectAttributes, 
										List<LayoutGroup> layoutGroups, 
										LinearLayout baseView, 
										Context context, 
										LayoutInflater inflater, 
										int layoutResource, 
										IResourceClickListener cb,
										int layoutMode) {
		
		// Clearing first means a repeated call replaces the previous rows instead of appending to
		// them; recursive calls pass a new empty container, so the clear does nothing there.
		baseView.removeAllViews();
			//if there are no layoutGroupings, just throw everything in there.
			if(EntityHelper.listIsNullOrEmpty(layoutGroups)) {
				// Flat branch: rows appear in the order of objectDescriptions, and within a
				// description in the order of the attribute list.
				for (ObjectAttributeDesc objectDescription : objectDescriptions) {
					
					//get object description + value to display
					List<ObjectAttribute> displayObjectAttributes = getObjectAttributeByAttributeDesc(objectDescription, objectAttributes);
					
					// A description with no matching attribute produces no row at all.
					if(!EntityHelper.listIsNullOrEmpty(displayObjectAttributes)) {
						for (ObjectAttribute displayObjectAttribute : displayObjectAttributes) {
							if (displayObjectAttribute != null) {
								// Group attributes are rendered even without a value of their own,
								// while every other attribute needs a value for the description's
								// type.
								if (objectDescription.isGroup() || displayObjectAttribute.hasValue(objectDescription.getType())) {
									//groups show their own header followed by their child attributes
									if (objectDescription.isGroup()) {
										// The group header is inflated from layoutResource and
										// wrapped in a ViewHolderObjectAttribute, so that layout
										// must contain the same view ids as the simple attribute
										// layouts.
										View v = inflater.inflate(layoutResource, null, false);
										ViewHolderObjectAttribute vh = new ViewHolderObjectAttribute(v);
										GenericViewHelper.renderSingleAttribute(vh, displayObjectAttribute,
												objectDescription, context, cb);
										baseView.addView(v);
										
										// Children are added straight into baseView after the
										// header, not nested under it, and only the children
										// listed by the description are shown, in that
										// description's order.
										for(ObjectAttributeDesc groupAttributeDesc : objectDescription.getGroupAttributes()){
											ObjectAttribute groupAttribute = displayObjectAttribute.getGroupChildAttr(groupAttributeDesc.getName());
											if(groupAttribute != null && groupAttribute.hasValue(groupAttributeDesc.getType())) {
												// For a resource reference the key is parsed with
												// UUID.fromString, which throws
												// IllegalArgumentException on text that is not a
												// UUID; a resource not currently loaded falls
												// through to the plain row below.
												boolean resourceAttribute = false;
												// resource reference
												if(groupAttributeDesc.getType() == 13) {
													Resource r = ResourceDataHandler.getInstance().getResourceInAllLoadedResources(UUID.fromString(groupAttribute.getKey()));
													if(r != null) {
														resourceAttribute = true;
														View vr = inflater.inflate(R.layout.resource, null);
														ResourceGuiRenderer.renderResourceMainView(r, ResourceDataHandler.getInstance().getResourceDescriptionForType(r.getType()), ResourceDataHandler.getResourceViewHolder(vr), context, 0, false);
														baseView.addView(vr);
														setOnResourceClickHandler(vr, groupAttributeDesc, r.getId().toString(), cb, context);
													}
												}
												
												// Plain row for everything that did not become a
												// resource card.
												if(!resourceAttribute) {
													int attributeLayout;
													// Long label plus value text picks
													// simpleobjectattribute_alt, otherwise
													// simpleobjectattribute is used.
													if(GenericViewHelper.needAlternativeLayout(groupAttribute, groupAttributeDesc, context)){
														attributeLayout = R.layout.simpleobjectattribute_alt;
													}
													else {
														attributeLayout = R.layout.simpleobjectattribute;
													}
													v = inflater.inflate(attributeLayout, null, false);
													vh = new ViewHolderObjectAttribute(v);
													GenericViewHelper.renderSingleAttribute(vh, groupAttribute,
															groupAttributeDesc, context, cb);
													baseView.addView(v);
												}
											}
										}
									} else {
										if(displayObjectAttribute.hasValue(objectDescription.getType())) {
											// Same resource-card or plain-row choice as in the
											// group branch, applied to a top-level attribute.
											boolean resourceAttribute = false;
											// resource reference
											if(objectDescription.getType() == 13) {
												Resource r = ResourceDataHandler.getInstance().getResourceInAllLoadedResources(UUID.fromString(displayObjectAttribute.getKey()));
												if(r != null) {
													resourceAttribute = true;
													View vr = inflater.inflate(R.layout.resource, null);
													// The whole inflated card becomes clickable, with
													// the resource id as its tag.
													setOnResourceClickHandler(vr, objectDescription, r.getId().toString(), cb, context);
													ResourceGuiRenderer.renderResourceMainView(r, ResourceDataHandler.getInstance().getResourceDescriptionForType(r.getType()), ResourceDataHandler.getResourceViewHolder(vr), context, 0, false);
													baseView.addView(vr);
												}
											}
											if(!resourceAttribute) {
												int attributeLayout;
												if(GenericViewHelper.needAlternativeLayout(displayObjectAttribute, objectDescription, context)){
													attributeLayout = R.layout.simpleobjectattribute_alt;
												}
												else {
													attributeLayout = R.layout.simpleobjectattribute;
												}
												View v = inflater.inflate(attributeLayout, null, false);
												ViewHolderObjectAttribute vh = new ViewHolderObjectAttribute(v);
												GenericViewHelper.renderSingleAttribute(vh, displayObjectAttribute,
														objectDescription, context, cb);
												baseView.addView(v);
											}
										}
									}
								}
							}
						}
					}
				}
			} else {
				//if there are layoutGroupings, display them nicely
				for (LayoutGroup layoutGroup : layoutGroups) {
					// Only the descriptions assigned to this layout group are rendered under its
					// header.
					List<ObjectAttributeDesc> descriptions = ObjectAttributeDesc.getAttributeDescByLayoutGroup(layoutGroup, objectDescriptions);
					if(!EntityHelper.listIsNullOrEmpty(descriptions)) {
						//create header from the given layout resource.
						View header = inflater.inflate(layoutResource, null, false);
						// The header content comes from the layout group itself, not from any
						// attribute.
						LayoutGroup.renderObjectAttribute(header, layoutGroup, context);
						
						//display objects for just this layout group.. recursion!
						LinearLayout layoutGroupBaseView = new LinearLayout(context);
						layoutGroupBaseView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						layoutGroupBaseView.setOrientation(LinearLayout.VERTICAL);
						// Passing null layout groups forces the recursive call into the flat
						// branch, so the recursion is exactly one level deep; rendering into a
						// detached container lets the code test for emptiness before adding
						// anything.
						GenericViewHelper.renderAttributes(descriptions, objectAttributes, null, layoutGroupBaseView, context, inflater, layoutResource, cb, layoutMode);
						// A layout group whose attributes all lack values adds neither a header
						// nor an empty container.
						if (layoutGroupBaseView.getChildCount() > 0) {
							// Headers of named layout groups appear only when layoutMode is 1.
							if(layoutMode == 1)
								baseView.addView(header);
							baseView.addView(layoutGroupBaseView);
						}
					}
				}
				//and then, add any left over, without a layout group added.
				List<ObjectAttributeDesc> descriptions = ObjectAttributeDesc.getAttributeDescByLayoutGroup(null, objectDescriptions);
				// Descriptions with a null layout group are collected here and shown under a
				// header titled with the MODULE_GENERAL string.
				if(!EntityHelper.listIsNullOrEmpty(descriptions)) {
					//create header as normal simple object attribute.
					View header = inflater.inflate(R.layout.simpleobjectattribute, null, false);
					// This header is always inflated from simpleobjectattribute, whatever
					// layoutResource is.
					LayoutGroup.renderObjectAttribute(header, new LayoutGroup(null, ActMoment.getCustomString(context, R.string.MODULE_GENERAL)), context);
					
					//display objects for just this layout group.. recursion!
					LinearLayout layoutGroupBaseView = new LinearLayout(context);
					layoutGroupBaseView.setOrientation(LinearLayout.VERTICAL);
					layoutGroupBaseView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					GenericViewHelper.renderAttributes(descriptions, objectAttributes, null, layoutGroupBaseView, context, inflater, layoutResource, cb, layoutMode);
					if (layoutGroupBaseView.getChildCount() > 0) {
						// Unlike the named groups, this header is added regardless of layoutMode.
						baseView.addView(header);
						baseView.addView(layoutGroupBaseView);
					}
				}
			}
		
	}
	

	/**
	 * Type 16 never uses the alternative layout; otherwise the label and raw value are
	 * concatenated and measured, so a 20-character label with a 30-character value gives 50 and
	 * picks the alternative layout, while 49 keeps the normal one.
	 */
	public static boolean needAlternativeLayout(ObjectAttribute attr, ObjectAttributeDesc desc, Context context) {
		if (desc.getType() == 16) {
			return false;
		}
		else {
			return (desc.getLabel(context) + attr.getValue()).length() >= TEXTCHARCOUNTFORLINEBREAK;
		}
	}
	
	/**
	 * Caches the child views of one inflated attribute row so renderSingleAttribute and showSlider
	 * can switch their visibility, style and content.
	 */
	private static class ViewHolderObjectAttribute {

		LinearLayout valueLL;
		TextView value;
		TextView label;
		ImageView image;
		LinearLayout sliderControl;
		Slider slider1, slider2, slider3, slider4, slider5;

		ViewHolderObjectAttribute(View v) {
			valueLL = (LinearLayout) v.findViewById(R.id.LLSimpleObjectRight);
			value = (TextView) v.findViewById(R.id.SimpleOAText);
			label = (TextView) v.findViewById(R.id.SimpleOALabel);
			image = (ImageView) v.findViewById(R.id.SimpleOAIcon);
			// The slider lookups below go through sliderControl, so every layout wrapped in this
			// holder must contain LLSliderControl and the five LLSlider children.
			sliderControl = (LinearLayout) v.findViewById(R.id.LLSliderControl);

			// Five fixed slider slots: slider1 and slider5 are the rounded ends, and slider2 to
			// slider4 are the optional middle positions filled by showSlider.
			slider1 = new Slider(
					sliderControl.findViewById(R.id.LLSlider1));
			slider2 = new Slider(
					sliderControl.findViewById(R.id.LLSlider2));
			slider3 = new Slider(
					sliderControl.findViewById(R.id.LLSlider3));
			slider4 = new Slider(
					sliderControl.findViewById(R.id.LLSlider4));
			slider5 = new Slider(
					sliderControl.findViewById(R.id.LLSlider5));
		}

		/**
		 * Wraps one slider slot, its icon and its caption; the tag is stored on the slot's layout.
		 */
		class Slider {
			LinearLayout layout;
			ImageView image;
			TextView text;

			Slider(View v) {
				layout = (LinearLayout) v;
				image = (ImageView) v.findViewById(R.id.SliderImage);
				text = (TextView) v.findViewById(R.id.SliderText);
			}

			/**
			 * Reads the tag stored on the slot's layout view.
			 */
			Object getTag() {
				return layout.getTag();
			}

			void setTag(Object tag) {
				layout.setTag(tag);
			}
		}
	}

	/**
	 * 
	 * Renders a single Attribute of a given Object
	 * 
	 * @param cb callback function.
	 */
	public static void renderSingleAttribute(ViewHolderObjectAttribute viewHolder, ObjectAttribute objectAttribute, ObjectAttributeDesc objectDescription, Context context, IResourceClickListener cb) {
		
		// A missing attribute or description leaves the inflated row untouched.
		if (objectAttribute == null || objectDescription == null) {
			return;
		}
		
		// The baseline is set first: slider and icon hidden, value shown, no background. Each
		// branch below only turns on what it needs.
		viewHolder.sliderControl.setVisibility(View.GONE);
		viewHolder.image.setVisibility(View.GONE);
		viewHolder.value.setVisibility(View.VISIBLE);

		viewHolder.valueLL.setBackground(null);

		// Default value style; choice-list colors, clickable types and non-clickable important
		// values override it later.
		viewHolder.value.setTextAppearance(context, R.style.myTextViewStyleDarkBold);
		
		// A group row shows only a title, the description's label or else its name, and hides the
		// label view.
		if (objectAttribute.isGroup()) {
			// Display the group...
			viewHolder.value.setText((!TextUtils.isEmpty(objectDescription.getLabel())?objectDescription.getLabel():objectDescription.getName()));
			viewHolder.label.setVisibility(View.GONE);
		}
		else {
			// type 18 with items is shown as a slider
			if (objectDescription.getType() == 18
					&& !EntityHelper.listIsNullOrEmpty(objectDescription.getItems())) {

				// Slider rendering happens only for type 18 descriptions that have items; the text
				// value is hidden because the chosen item is shown by highlighting.
				viewHolder.sliderControl.setVisibility(View.VISIBLE);
				viewHolder.label.setVisibility(View.VISIBLE);

				viewHolder.label.setTextAppearance(context, (objectDescription.isImportant() ? R.style.myTextViewStyleRed
								: R.style.myTextViewStyleDark));

				viewHolder.label.setText(objectDescription.getLabel(context));
				
				// The chosen item comes from the attribute's item reference; showSlider sorts the
				// description's own item list in place.
				showSlider(viewHolder, objectDescription.getItems(), objectAttribute.getItemRef(objectDescription));
				// The plain value text is hidden because the slider shows the choice instead.
				viewHolder.value.setVisibility(View.GONE);

			} else {

				// if the object is a ChoiceList item, the value of the described object, should be matched to the ItemRef.
				if (objectDescription.getType() == 15
						|| objectDescription.getType() == 21) {
					// Choice-list rows show the label, the resolved text value and, when the
					// referenced item provides them, its icon and background color.
					viewHolder.label.setVisibility(View.VISIBLE);
					viewHolder.label.setTextAppearance(context, (objectDescription.isImportant() ? R.style.myTextViewStyleRed
									: R.style.myTextViewStyleDark));
					viewHolder.label.setText(objectDescription.getLabel(context));

					String value = objectAttribute.getValue(objectDescription.getType(), objectDescription, context);
					viewHolder.value.setText(value);
					// An empty resolved value hides the value view instead of showing a blank
					// line.
					viewHolder.value.setVisibility((TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE));

					// The icon and color come from the item the attribute refers to; with no
					// matching item the row keeps the baseline with no icon and no background.
					Item item = objectAttribute.getItemRef(objectDescription);
					if (item != null && item.getIcon() != null) {
						viewHolder.image.setVisibility(View.VISIBLE);
						viewHolder.image.setImageBitmap(item.getIcon());
					}
					if(item != null && !TextUtils.isEmpty(item.getColor())) {
						// Color.parseColor throws IllegalArgumentException for an unparseable
						// color string; with a colored background the value switches to the bold
						// style.
						viewHolder.valueLL.setBackgroundColor(Color.parseColor(item.getColor()));
						viewHolder.value.setTextAppearance(context, R.style.myTextViewStyleBold);

					}
				} else {

					// date
					if (objectDescription.getType() == 5) {
						// The date value is treated as a UTC date-time string and shown converted
						// to local time.
						viewHolder.value.setText(DateHelpers.getLocalDateTimeStringFromUtcDateTimeString(objectAttribute.getValue(objectDescription.getType(), objectDescription, context)));
					} else {
						if (objectDescription.getType() == 16) {
							// Type 16 shows an empty value, which fits needAlternativeLayout never
							// choosing the long layout for it.
							viewHolder.value.setText("");
						} else {
							viewHolder.value.setText(objectAttribute.getValue(objectDescription.getType(), objectDescription, context));
						}
					}
					viewHolder.label.setVisibility(View.VISIBLE);

					viewHolder.label.setTextAppearance(context, (objectDescription.isImportant() ? R.style.myTextViewStyleRed
									: R.style.myTextViewStyleDark));

					// Clickable descriptions get a type icon and link styling; whether they react
					// to taps also depends on the callback and on setOnResourceClickHandler.
					if (objectDescription.isClickable()) {

						viewHolder.image.setVisibility(View.VISIBLE);
						// The type's default icon is used, and for a resource reference it is
						// replaced by the icon of the loaded resource's type when that resource is
						// found.
						viewHolder.image.setImageResource(objectDescription.getIconForType());
						// resource reference
						if(objectDescription.getType() == 13) {
							Resource r = ResourceDataHandler.getInstance().getResourceInAllLoadedResources(UUID.fromString(objectAttribute.getKey()));
							if( r != null) {
								viewHolder.image.setImageResource(r.getImageResourceForType());
							}
						}

						// For type 14 this also replaces the text set above with the attribute's
						// raw value, underlined.
						setClickableTextStyle(viewHolder.value, objectAttribute, objectDescription, context);
						
						// Without a callback the value is styled as clickable but gets no click
						// handler.
						if(cb != null) {
							// address
							if(objectDescription.getType() == 9) {
								// Address rows hide the icon, and only geocoded addresses become
								// clickable.
								viewHolder.image.setVisibility(View.GONE);
								TaskAddress a = objectAttribute.parseAddress();
								if(a != null && a.isGeocoded()) {
									// The tag is built as value;longitude;latitude, for example
									// "Street 1;8.5;47.3", and the address click handler splits it
									// again on ';'.
									String address = objectAttribute.getValue() + ";" + a.getLongitude() + ";" + a.getLatitude();
									GenericViewHelper.setOnResourceClickHandler(viewHolder.value, objectDescription, address, cb, context);
								}
							} else if(objectDescription.getType() == 10
									|| objectDescription.getType() == 11
									|| objectDescription.getType() == 14) {
								// Mail, phone and URL rows pass the raw value as the tag.
								GenericViewHelper.setOnResourceClickHandler(viewHolder.value, objectDescription, objectAttribute.getValue(), cb, context);
							} else if(objectDescription.getType() == 13) {
								// The attribute key is stored as the resource id and looked up
								// again when the row is clicked.
								String resourceId = objectAttribute.getKey();
								GenericViewHelper.setOnResourceClickHandler(viewHolder.value, objectDescription, resourceId, cb, context);
							}
						}
					} else {
						// Non-clickable values are bold, and red when the description is marked
						// important.
						viewHolder.value.setTextAppearance(context, objectDescription.isImportant() ? R.style.myTextViewStyleRedBold
										: R.style.myTextViewStyleDarkBold);
					}

					// The label text is set last, after its visibility and style were fixed above.
					viewHolder.label.setText(objectDescription.getLabel(context));
				}
			}
		}

	}



	


	/**
	 * Sets the text to be styled in certain ways for certain types, as well as the text being lined and colored, since it may be clickable
	 */
	public static void setClickableTextStyle(TextView textView, ObjectAttribute oa, ObjectAttributeDesc od, Context context) {
		// 14: url, 10/11: mail/phone, 9: address, 13: resource reference
		if(od.getType() == 14){
			// The underline span covers the whole value, from 0 to its length.
			SpannableString underlined = new SpannableString(oa.getValue());
			underlined.setSpan(new UnderlineSpan(), 0, underlined.length(), 0);
			textView.setText(underlined);
			textView.setTextAppearance(context, R.style.myTextViewStyleMainBold);
		} else if((od.getType() == 10 
					|| od.getType() == 11)) {
			textView.setTextAppearance(context, R.style.myTextViewStyleMainBold);
		} else if(od.getType() == 9) {
			// Types other than 9, 10, 11, 13 and 14 leave the text view's style unchanged.
			textView.setTextAppearance(context, R.style.myTextViewStyleGreenBold);
		} else if(od.getType() == 13) {
			textView.setTextAppearance(context, R.style.myTextViewStyleMainBold);
		}
	}
	
	
	/**
	 * Set an onclick handler on a resource, for the given type.
	 */
	public static void setOnResourceClickHandler(View v, ObjectAttributeDesc od, final String value, final IResourceClickListener cb, final Context context) {
		// A null value leaves the view untouched, so it stays non-clickable.
		if (value == null) {
			return;
		}
		// ensure this feature is enabled
		if (!MomentApp.getBooleanSetting("TASKLIST_ALLOWRESOURCECLICK", context)) {
			return;
		}
		// Reached only with a non-null value and the TASKLIST_ALLOWRESOURCECLICK setting enabled.
		v.setBackgroundResource(R.drawable.selector_trans);
		// The listeners read the payload back from the clicked view's tag at click time, not from
		// the captured value.
		v.setTag(value);
		// Dispatch by type; any type other than 9, 10, 11, 13 and 14 still gets the background and
		// tag but no listener.
		if(od.getType() == 11) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(cb != null) {
						cb.onPhoneNumberClick(String.valueOf(v.getTag()), v);
					}
				}
			});
		} else if(od.getType() == 10) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(cb != null) {
						cb.onMailClick(String.valueOf(v.getTag()), v);
					}
				}
			});
		} else if(od.getType() == 9) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Address clicks are dropped when the app reports no maps support.
					if(cb != null && MomentApp.checkMapsSupport(context)) {
						// tag format: address;longitude;latitude
						String[] addressBits = String.valueOf(v.getTag()).split(";");
						// "Street 1;8.5;47.3" gives address "Street 1", longitude 8.5 and latitude
						// 47.3; a tag without coordinates passes 0 for each missing part.
						cb.onAddressClick(addressBits[0], addressBits.length > 1 ? Double.valueOf(addressBits[1]): 0, addressBits.length > 2 ? Double.valueOf(addressBits[2]): 0, v);
					}
				}
			});
		} else if(od.getType() == 14) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(cb != null) {
						String value = String.valueOf(v.getTag());
						// Everything after the first ';' is passed on, so "label;target" yields
						// "target"; with no ';', indexOf gives -1 and the whole tag is passed.
						cb.onURLClick(value.substring(value.indexOf(';')+1));
					}
				}
			});
		} else if(od.getType() == 13) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(cb != null) {
						String resourceId = String.valueOf(v.getTag());
						// The resource is looked up again at click time, so a resource that is no
						// longer loaded produces no callback.
						Resource r = ResourceDataHandler.getInstance().getResourceInAllLoadedResources(UUID.fromString(resourceId));
						if(r != null) {
							cb.onCustomerResourceClick(r);
						}
					}
				}
			});
		}
	}



	/**
	 * Linear search by exact name that returns the first match, or null when none matches.
	 */
	public static ObjectAttributeDesc getObjectAttributeDescriptionByAttribute(ObjectAttribute oa, List<ObjectAttributeDesc> descs) {
		for (ObjectAttributeDesc objectAttributeDesc : descs) {
			if(objectAttributeDesc.getName().equals(oa.getName())) {
				return objectAttributeDesc;
			}
		}
		return null;
	}
	
	/**
	 * @return all attributes with the description's name, plus the groups containing a child with that name
	 */
	public static List<ObjectAttribute> getObjectAttributeByAttributeDesc(ObjectAttributeDesc desc, List<ObjectAttribute> attributes) {
		// Collects attributes in list order, either matched by their own name or as the group that
		// contains a child with that name.
		List<ObjectAttribute> retVal = new ArrayList<ObjectAttribute>();
		for (ObjectAttribute objectAttribute : attributes) {
			if(objectAttribute.getName().equals(desc.getName())) {
				retVal.add(objectAttribute);
			}
			if (objectAttribute.isGroup() && objectAttribute.getGroupAttributes() != null) {

				for (ObjectAttribute groupedOA : objectAttribute.getGroupAttributes()) {
					if (groupedOA.getName().equals(desc.getName())) {
						// The whole group is added, not the child, and it is added once for each
						// child with the matching name.
						retVal.add(objectAttribute);
					}
				}
			}
		}
		return retVal;
	}



	

	/**
	 * Sets each slider background as chosen/not chosen and sets its text if
	 * there is more than one item.
	 * 
	 * @param chosenItem
	 * 
	 *            Chosen Item
	 */
	public static void showSlider(ViewHolderObjectAttribute viewHolder, List<Item> items, Item chosenItem) {

		// The control is shown but disabled, so it only displays the choice.
		viewHolder.sliderControl.setVisibility(View.VISIBLE);
		viewHolder.sliderControl.setEnabled(false);

		if (!EntityHelper.listIsNullOrEmpty(items)) {
			
			for (Item item : items) {
				// Every item gets compare mode 2 before sorting; Collections.sort reorders the
				// caller's list in place.
				item.setCompareMode(2);
			}
			//sort items for display
			Collections.sort(items);
			
			// Sliders positions => corners:LEFT_MAIN, MID:MAIN, RIGHT_MAIN
			// items[0] is of left most position
			viewHolder.slider1.text.setVisibility(TextUtils.isEmpty(items.get(0).getiValue()) ? View.GONE : View.VISIBLE);
			viewHolder.slider1.text.setText(items.get(0).getiValue());
										
			// The chosen item is matched by key; a chosen color overrides the rounded chosen
			// drawable, and an unchosen slot gets the main drawable.
			if (chosenItem != null && chosenItem.getiKey().equals(items.get(0).getiKey())) {
				if(!TextUtils.isEmpty(chosenItem.getColor())) {
					viewHolder.slider1.layout.setBackgroundColor(Color.parseColor(chosenItem.getColor()));
				} else {
					viewHolder.slider1.layout.setBackgroundResource(R.drawable.selector_chosen_round_left);
				}
			} else {
				viewHolder.slider1.layout.setBackgroundResource(R.drawable.selector_main_round_left);
			}

			if(items.get(0).getIcon() != null) {
				viewHolder.slider1.image.setVisibility(View.VISIBLE);
				viewHolder.slider1.image.setImageBitmap(items.get(0).getIcon());
			} else {
				viewHolder.slider1.image.setVisibility(View.GONE);
			}
			
			// Slots map as: slider1 is items[0], slider2 is items[1] when there are more than two
			// items, slider3 is items[2] when more than three, slider4 is items[3] when more than
			// four, and slider5 is always the last item. Three items therefore show slider1,
			// slider2 and slider5, and only the first four and the last item ever get a slot.
			if (items.size() > 2) {

				viewHolder.slider2.layout.setVisibility(View.VISIBLE);
				if (chosenItem != null && chosenItem.getiKey().equals(items.get(1).getiKey())) 
				{
					if(!TextUtils.isEmpty(chosenItem.getColor())) {
						viewHolder.slider2.layout.setBackgroundColor(Color.parseColor(chosenItem.getColor()));
					} else {
						viewHolder.slider2.layout.setBackgroundResource(R.drawable.selector_chosen);
					}
				} else {
					viewHolder.slider2.layout.setBackgroundResource(R.drawable.selector_main);
				}
				viewHolder.slider2.text.setVisibility(TextUtils.isEmpty(items.get(1).getiValue()) ? View.GONE : View.VISIBLE);
				viewHolder.slider2.text.setText(items.get(1).getiValue());

				if(items.get(1).getIcon() != null) {
					viewHolder.slider2.image.setVisibility(View.VISIBLE);
					viewHolder.slider2.image.setImageBitmap(items.get(1).getIcon());
				} else {
					viewHolder.slider2.image.setVisibility(View.GONE);
				}
				
			} else {
				
				// With two or fewer items all middle slots are hidden; the later checks hide
				// slider3 and slider4 again and never re-show them in that case.
				viewHolder.slider2.layout.setVisibility(View.GONE);		
				viewHolder.slider3.layout.setVisibility(View.GONE);				
				viewHolder.slider4.layout.setVisibility(View.GONE);				
			}

			// A fourth item is needed before slot 3 shows items[2], so the last item is never
			// duplicated into a middle slot.
			if (items.size() > 3) {
				viewHolder.slider3.layout.setVisibility(View.VISIBLE);

				if (chosenItem != null && chosenItem.getiKey().equals(items.get(2).getiKey())) {
					if(!TextUtils.isEmpty(chosenItem.getColor())) {
						viewHolder.slider3.layout.setBackgroundColor(Color.parseColor(chosenItem.getColor()));
					} else {
						viewHolder.slider3.layout.setBackgroundResource(R.drawable.selector_chosen);
					}
				}
				else {
					viewHolder.slider3.layout.setBackgroundResource(R.drawable.selector_main);
				}		
				
				viewHolder.slider3.text.setVisibility(TextUtils.isEmpty(items.get(2).getiValue()) ? View.GONE : View.VISIBLE);
				viewHolder.slider3.text.setText(items.get(2).getiValue());

				if(items.get(2).getIcon() != null) {
					viewHolder.slider3.image.setVisibility(View.VISIBLE);
					viewHolder.slider3.image.setImageBitmap(items.get(2).getIcon());
				} else {
					viewHolder.slider3.image.setVisibility(View.GONE);
				}
				
			} else {
				
				viewHolder.slider3.layout.setVisibility(View.GONE);
				viewHolder.slider4.layout.setVisibility(View.GONE);	
				
			}

			// Slot 4 shows items[3] only with at least five items; with exactly four, items[3] is
			// the last item and appears in slider5.
			if (items.size() > 4) {
				viewHolder.slider4.layout.setVisibility(View.VISIBLE);

				if (chosenItem != null && chosenItem.getiKey().equals(items.get(3).getiKey())) 
				{
					if(!TextUtils.isEmpty(chosenItem.getColor())) {
						viewHolder.slider4.layout.setBackgroundColor(Color.parseColor(chosenItem.getColor()));
					} else {
						viewHolder.slider4.layout.setBackgroundResource(R.drawable.selector_chosen);
					}
				} 
				else 
				{
					viewHolder.slider4.layout.setBackgroundResource(R.drawable.selector_main);
				}
				viewHolder.slider4.text.setVisibility(TextUtils.isEmpty(items.get(3).getiValue()) ? View.GONE : View.VISIBLE);
				viewHolder.slider4.text.setText(items.get(3).getiValue());

				if(items.get(3).getIcon() != null) {
					viewHolder.slider4.image.setVisibility(View.VISIBLE);
					viewHolder.slider4.image.setImageBitmap(items.get(3).getIcon());
				} else {
					viewHolder.slider4.image.setVisibility(View.GONE);
				}
				
				
				
			} else {
				
				viewHolder.slider4.layout.setVisibility(View.GONE);	
				
			}

			// Right_Main allways displayed
			viewHolder.slider5.text.setVisibility(TextUtils.isEmpty(items.get(items.size() - 1).getiValue()) ? View.GONE : View.VISIBLE);
			// With a single item, slider1 and slider5 both show items[0].
			viewHolder.slider5.text.setText(items.get(items.size() - 1).getiValue());

			//right_main is highlighted if the chosen item is the last one
			if (chosenItem != null && chosenItem.getiKey().equals(items.get(items.size() - 1).getiKey())) {
				// The right end uses the chosen color when there is one, or else the rounded-right
				// chosen drawable.
				if (!TextUtils.isEmpty(chosenItem.getColor())) {
					viewHolder.slider5.layout.setBackgroundColor(Color.parseColor(chosenItem.getColor()));
				} else {
					viewHolder.slider5.layout.setBackgroundResource(R.drawable.selector_chosen_round_right);
				}
			} else {
				viewHolder.slider5.layout.setBackgroundResource(R.drawable.selector_main_round_right);
			}

			// The last item's icon is shown when it has one and hidden otherwise, as in the other
			// slots.
			if (items.get(items.size() - 1).getIcon() != null) {
				viewHolder.slider5.image.setVisibility(View.VISIBLE);
				viewHolder.slider5.image.setImageBitmap(items.get(items.size() - 1).getIcon());
			} else {
				viewHolder.slider5.image.setVisibility(View.GONE);
			}
		}
	}
}
