/*
 * Pairs a model_oid with an r_oid under its own UUID id. Both are plain fields with no lookup or
 * validation.
 */
package cydania.g360.data.state;

import cydania.g360.data.AbstractMomentEntity;

import java.util.UUID;

public class WorkingTimeModelAssignment extends AbstractMomentEntity<UUID> {

	private UUID model_oid;
	private UUID r_oid;

	public WorkingTimeModelAssignment() {
		super(UUID.class);
	}

	public UUID getModel_oid() {
		return model_oid;
	}

	public void setModel_oid(UUID model_oid) {
		this.model_oid = model_oid;
	}

	public UUID getR_oid() {
		return r_oid;
	}

	public void setR_oid(UUID r_oid) {
		this.r_oid = r_oid;
	}
}
