/*
 * Declares value lookups by form id, by form id plus form description id, or by struct id.
 */
package cydania.g360.db.daointerfaces;

import cydania.g360.data.value.Value;

import java.util.List;
import java.util.UUID;

public interface IValueDao {
	List<Value> getValuesForFormId(UUID formId);
	List<Value> getSpecificValues(UUID formId, UUID formDescId);
    List<Value> getValuesForStructId(UUID id);
}
