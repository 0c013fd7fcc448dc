/*
 * A lamp as the app knows it: its advertised name, its Bluetooth address and the 4-character
 * password it was found or set with. Serializable, since it is saved inside the groups and lists.
 */
package com.dalrelin.gunilamppro.model;

import java.io.Serializable;

public class BlueToothDevice implements Serializable {
	private static final long serialVersionUID = 1L;

	private String deviceName;
	private String address;
	private String password;

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
