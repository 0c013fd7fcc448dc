/*
 * Serializable state of a various group: name, devices, color, RGB array, vividness, brightness,
 * speed, light, mode and a control flag. VariousSettingActivity creates these with default values
 * and appends them to Constants.variousGroupList. The accessors hold values as given, without
 * checks.
 */
package com.dalrelin.gunilamppro.model;

import java.io.Serializable;
import java.util.List;

public class VariousGroup implements Serializable {
	/**
	 * An explicit serialVersionUID keeps saved instances readable after compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = 2605124621388034176L;
	
	private String name;
	/**
	 * Holds the whole device list, exposed through get/setBlueToothDeviceList; the setter keeps
	 * the caller's list reference rather than copying it.
	 */
	private List<BlueToothDevice> device;
	
	private int color;
	private byte[] rgb;
	
	private int vividness;
	private int brightness;
	private int speed;
	private int light;
	private int mode;
	/**
	 * A primitive boolean, so an instance whose setter was never called reports false.
	 */
	private boolean control;

	public String getGroupName() {
		return name;
	}

	public void setGroupName(String name) {
		this.name = name;
	}

	public List<BlueToothDevice> getBlueToothDeviceList() {
		return device;
	}

	public void setBlueToothDeviceList(List<BlueToothDevice> bluToothDeviceList) {
		this.device = bluToothDeviceList;
	}

	public int getGroupColor() {
		return color;
	}

	public void setGroupColor(int color) {
		this.color = color;
	}

	public byte[] getGroupRGB() {
		return rgb;
	}

	public void setGroupRGB(byte[] rgb) {
		this.rgb = rgb;
	}

	public int getGroupVividness() {
		return vividness;
	}

	public void setGroupVividness(int vividness) {
		this.vividness = vividness;
	}

	public int getGroupBrightness() {
		return brightness;
	}

	public void setGroupBrightness(int brightness) {
		this.brightness = brightness;
	}

	public int getGroupSpeed() {
		return speed;
	}

	public void setGroupSpeed(int speed) {
		this.speed = speed;
	}

	public int getGroupLight() {
		return light;
	}

	public void setGroupLight(int light) {
		this.light = light;
	}

	public int getGroupMode() {
		return mode;
	}

	public void setGroupMode(int mode) {
		this.mode = mode;
	}

	public boolean getGroupControl() {
		return control;
	}

	public void setGroupControl(boolean control) {
		this.control = control;
	}
}
