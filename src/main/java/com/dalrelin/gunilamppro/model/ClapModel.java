/*
 * Serializable settings for a clap response: a clap count, a color value and separate red, green
 * and blue bytes.
 */
package com.dalrelin.gunilamppro.model;

import java.io.Serializable;

public class ClapModel implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private int clapNumber;
	private int color;
	/**
	 * Java bytes are signed, so channel values above 127 read back as negative numbers.
	 */
	private byte red;
	private byte green;
	private byte blue;
	
	public int getClapNumber() {
		return clapNumber;
	}
	
	public void setClapNumber(int clapNumber) {
		this.clapNumber = clapNumber;
	}
	
	public int getColor() {
		return color;
	}
	
	public void setColor(int color) {
		this.color = color;
	}
	
	public byte getRED() {
		return red;
	}
	
	public void setRED(byte red) {
		this.red = red;
	}
	
	public byte getGREEN() {
		return green;
	}
	
	public void setGREEN(byte green) {
		this.green = green;
	}
	
	public byte getBLUE() {
		return blue;
	}
	
	public void setBLUE(byte blue) {
		this.blue = blue;
	}
}
