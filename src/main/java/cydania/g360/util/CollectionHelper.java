package cydania.g360.util;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Contains useful methods for handling collections
 */
public final class CollectionHelper {

	/**
	 * Checks if an array is null or empty
	 */
	public static boolean isEmpty(Object[] array) {
		return array == null || array.length == 0;
	}

	/**
	 * Checks if a collection is null or empty
	 */
	public static boolean isEmpty(Collection<?> col) {
		return col == null || col.isEmpty();
	}

	/**
	 * Converts an array into a list
	 */
	public static <T> List<T> toList(T[] array) {
		// A null array throws here. The result is a new resizable list independent of the array.
		List<T> result = new ArrayList<T>(array.length);
		Collections.addAll(result, array);
		return result;
	}

	/**
	 * Counts unique values for a field in a collection. This uses reflection to
	 * access the specified field. The value of the field in each object of the
	 * collection is compared by its equals method.
	 */
	public static int countFields(String fieldName, Collection<?> collection) {
		// Returns -1 when the field is missing or unreadable, and 0 for an empty collection. The
		// field must be declared on each element's own class, not inherited. Null counts as one
		// distinct value.
		Set<Object> uniqueValues = new HashSet<Object>();
		int result = -1;
		try {
			for (Object c : collection) {
				Class<?> cl = c.getClass();
				Field field = cl.getDeclaredField(fieldName);
				field.setAccessible(true);
				uniqueValues.add(field.get(c));
			}
			result = uniqueValues.size();

		} catch (NoSuchFieldException e) {
			Log.w("REFLECTION", "Could not count entries of filed " + fieldName,
					e);

		} catch (IllegalAccessException e) {
			Log.w("REFLECTION", "Could not count entries of filed " + fieldName,
					e);
		}
		return result;
	}

	/**
	 * Clones/copies a list
	 */
	public static <T> List<T> cloneList(List<T> items) {
		// Shallow copy: a new list holding the same element objects.
		List<T> result = new ArrayList<T>();
		result.addAll(items);
		return result;
	}
}
