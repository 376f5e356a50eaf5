/*
 * Plain data holder for one caster profile: its getters and setters store and return values as
 * given, with no checks, and the base entity receives UUID.class as its key type.
 */
package cydania.g360.data.ntrip;

import cydania.g360.data.AbstractMomentEntity;

import java.util.UUID;

/**
 * One row of the NtripSettings table: a named NTRIP caster profile (address, port, credentials and
 * mount point) owned by a resource, keyed by a UUID oid.
 */
public class NtripSettings extends AbstractMomentEntity<UUID> {

	private String name;
	/**
	 * Host name or address as stored; nothing here resolves or checks it.
	 */
	private String casterAddress;
	/**
	 * Stays 0 until set; no range check is made.
	 */
	private int port;
	private String username;
	/**
	 * Kept as a plain String in memory like the other fields.
	 */
	private String password;
	private String mountpoint;
	private UUID resourceOid;

	public NtripSettings() {
		super(UUID.class);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCasterAddress() {
		return casterAddress;
	}

	public void setCasterAddress(String casterAddress) {
		this.casterAddress = casterAddress;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getMountpoint() {
		return mountpoint;
	}

	public void setMountpoint(String mountpoint) {
		this.mountpoint = mountpoint;
	}

	public UUID getResourceOid() {
		return resourceOid;
	}

	public void setResourceOid(UUID resourceOid) {
		this.resourceOid = resourceOid;
	}
}
