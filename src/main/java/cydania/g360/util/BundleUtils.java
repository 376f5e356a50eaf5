/*
 * Copies an object's non-null field values into a Bundle by reflection, keyed by field name.
 * Strings and numeric or boolean fields keep their type, and any other type is stored as its
 * toString text.
 */
package cydania.g360.util;

import android.os.Bundle;

import java.lang.reflect.Field;

public class BundleUtils {

	public static Bundle objectToBundle(Object object) {

		Bundle bundle = new Bundle();

		// A null object yields an empty bundle, not null.
		if (object == null) {
			return bundle;
		}
		Class<?> cls = object.getClass();
		// Walks from the object's own class up through every superclass, Object included; a
		// superclass field with the same name as a subclass field is written later and replaces
		// the subclass entry.
		while (cls != null) {
			for (Field field : cls.getDeclaredFields()) {
				try {
					// Needed to read private fields.
					field.setAccessible(true);
					// Null fields are skipped entirely; primitive fields read back as non-null
					// boxed values and are always stored.
					if (field.get(object) != null) {
						if (field.getType() == String.class) {
							bundle.putString(field.getName(), (String) field.get(object));
						} else if (field.getType() == int.class) {
							bundle.putInt(field.getName(), field.getInt(object));
						} else if (field.getType() == Integer.class) {
							bundle.putInt(field.getName(), (Integer) field.get(object));
						} else if (field.getType() == long.class) {
							bundle.putLong(field.getName(), field.getLong(object));
						} else if (field.getType() == Long.class) {
							bundle.putLong(field.getName(), (Long) field.get(object));
						} else if (field.getType() == double.class) {
							bundle.putDouble(field.getName(), field.getDouble(object));
						} else if (field.getType() == Double.class) {
							bundle.putDouble(field.getName(), (Double) field.get(object));
						} else if (field.getType() == boolean.class) {
							bundle.putBoolean(field.getName(), field.getBoolean(object));
						} else if (field.getType() == Boolean.class) {
							bundle.putBoolean(field.getName(), (Boolean) field.get(object));
						} else {
							// Static fields are also returned by getDeclaredFields and are
							// included, and any non-matching type, such as a list, is stored only
							// as its toString text.
							bundle.putString(field.getName(), field.get(object).toString());
						}
					}
				} catch (IllegalAccessException e) {
					// Only the field that failed is skipped; the rest are still copied.
					e.printStackTrace();
				}
			}
			cls = cls.getSuperclass();
		}
		return bundle;
	}

}
