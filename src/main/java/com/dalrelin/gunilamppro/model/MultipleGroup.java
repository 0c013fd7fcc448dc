/*
 * Serializable settings for a multiple group: a name, its devices, a color, RGB and warm/cold byte
 * arrays, vividness, brightness, light and a CT state int. Accessors store and return values as
 * given, including the list and array references, with no checks.
 */
package com.dalrelin.gunilamppro.model;

import java.io.Serializable;
import java.util.List;

public class MultipleGroup implements Serializable {
	/**
	 * Fixed at 2L, so Java serialization keeps recognizing saved instances as long as the fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = 2L;
	
	private String groupName;
	private List<BlueToothDevice> blueToothDeviceList;
	
	private int color;
	private byte[] rgb;
	/**
	 * Stored exactly as passed; its length is not checked.
	 */
	private byte[] warmCold;
	private int vividness;
	private int brightness;
	private int light;
	
	private int ctState;
	
	public String getGroupName() {
		return groupName;
	}
	
	public void setGroupName(String name) {
		groupName = name;
	}
	
	public List<BlueToothDevice> getBlueToothDeviceList() {
		return blueToothDeviceList;
	}
	
	public void setBlueToothDeviceList(List<BlueToothDevice> bluToothDeviceList) {
		this.blueToothDeviceList = bluToothDeviceList;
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
	
	public byte[] getGroupWarmCold() {
		return warmCold;
	}
	
	public void setGroupWarmCold(byte[] warmCold) {
		this.warmCold = warmCold;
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
	
	public int getGroupLight() {
		return light;
	}
	
	public void setGroupLight(int light) {
		this.light = light;
	}
	
	public int getCTState() {
		return ctState;
	}
	
	public void setCTState(int ctstate) {
		ctState = ctstate;
	}
}
