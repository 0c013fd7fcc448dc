/*
 * Serializable record of an alarm group: a name, its device list, a weekday value, start and end
 * times held as separate hour and minute ints, a control flag, and a color, RGB array and light
 * level. Accessors copy values in and out with no range checks. The list and array are kept by
 * reference, so later changes made through the caller's reference show up here.
 */
package com.dalrelin.gunilamppro.model;

import java.io.Serializable;
import java.util.List;

/**
 * No serialVersionUID is declared, so Java serialization derives one from the class structure, and
 * changing fields or methods alters it.
 */
public class AlarmGroup implements Serializable {
	private String groupName;
	private List<BlueToothDevice> bluToothDeviceList;
	private int weekDay;
	private int startHourTime;
	private int startMinuteTime;
	private int endHourTime;
	private int endMinuteTime;
	/**
	 * This is a boxed Boolean behind primitive accessors: setControl autoboxes the value and
	 * getControl unboxes it. A new group starts with it off.
	 */
	private Boolean control = false;
	
	private int color;
	private byte[] rgb;
	private int light;
	
	public String getGroupName() {
		return groupName;
	}
	
	public void setGroupName(String name) {
		groupName = name;
	}
	
	public List<BlueToothDevice> getBlueToothDeviceList() {
		return bluToothDeviceList;
	}
	
	public void setBlueToothDeviceList(List<BlueToothDevice> bluToothDeviceList) {
		this.bluToothDeviceList = bluToothDeviceList;
	}
	
	public int getWeekDay() {
		return weekDay;
	}
	
	public void setWeekDay(int weekday) {
		weekDay = weekday;
	}
	
	public int getStartHourTime() {
		return startHourTime;
	}
	
	public void setStartHourTime(int time) {
		startHourTime = time;
	}
	
	public int getStartMinuteTime() {
		return startMinuteTime;
	}
	
	public void setStartMinuteTime(int time) {
		startMinuteTime = time;
	}
	
	public int getEndHourTime() {
		return endHourTime;
	}
	
	public void setEndHourTime(int time) {
		endHourTime = time;
	}
	
	public int getEndMinuteTime() {
		return endMinuteTime;
	}
	
	public void setEndMinuteTime(int time) {
		endMinuteTime = time;
	}
	
	public boolean getControl() {
		return control;
	}
	
	public void setControl(boolean control) {
		this.control = control;
	}
	
	public int getColor() {
		return color;
	}
	
	public void setColor(int color) {
		this.color = color;
	}
	
	public byte[] getRGB() {
		return rgb;
	}
	
	public void setRGB(byte[] rgb) {
		this.rgb = rgb;
	}
	
	public int getLight() {
		return light;
	}
	
	public void setLight(int light) {
		this.light = light;
	}
}
