/*
 * Wraps either a single value description or a value group with its child descriptions into one
 * group entry, taking the id and label from whichever source it was built with. The first
 * constructor leaves children null and the second leaves the single description null, so the child
 * lookups handle a null list by returning 0, null or -1. isEditVisible decides from the lone
 * description when there are no children, and otherwise from the children.
 */
package cydania.g360.data.forms;

import android.content.Context;

import cydania.g360.data.AbstractMomentEntity;
import cydania.g360.data.value.ValueDescription;
import cydania.g360.data.value.ValueGroup;
import cydania.g360.util.EntityHelper;

import java.util.List;
import java.util.UUID;

public class FormAdapterGroup extends AbstractMomentEntity<UUID> {

	private String name;
	private ValueDescription vd;
	private List<ValueDescription> children;

	public FormAdapterGroup(Context context, ValueDescription vd) {
		super(UUID.class);
		this.setId(vd.getId());
		this.name = vd.getLabel(context);
		this.vd = vd;
	}

	public FormAdapterGroup(ValueGroup group, List<ValueDescription> children) {
		super(UUID.class);
		this.setId(group.getId());
		this.name = group.getLabel();
		this.children = children;
	}

	public int getChildrenCount() {
		return EntityHelper.listIsNullOrEmpty(this.children) ? 0 : this.children.size();
	}

	public String getName() {
		return name;
	}

	public ValueDescription getValueDescription() {
		return this.vd;
	}

	public ValueDescription getChildren(int idx) {
		return EntityHelper.listIsNullOrEmpty(this.children) ? null : this.children.get(idx);
	}

	public ValueDescription getChildDescriptionById(UUID id) {
		if (this.children == null) {
			return null;
		}
		for (ValueDescription vd : this.children) {
			if (vd.getId().equals(id)) {
				return vd;
			}
		}
		return null;
	}

	/**
	 * Matches by id rather than by identity, then returns indexOf of the matched element, so with
	 * duplicate ids the first match wins.
	 */
	public int getChildPosition(ValueDescription vd) {
		if (this.children != null) {
			for (ValueDescription child : this.children) {
				if (child.getId().equals(vd.getId())) {
					return this.children.indexOf(child);
				}
			}
		}
		return -1;
	}

	/**
	 * prüft ob mind. 1 sichtbares Child existiert
	 * 
	 * @return boolean
	 */
	public boolean isEditVisible() {

		if (this.vd != null && (this.children == null || this.children.size() == 0)) {
			return this.vd.isEditVisible();
		}

		if (this.children != null) {
			int count = 0;
			for (ValueDescription vd : this.children) {
				if (vd.isEditVisible()) {
					count++;
				}
			}
			return count > 0;
		}

		// Reached only when the child list and the wrapped description are both null, in which
		// case the group counts as visible.
		return true;
	}

}
