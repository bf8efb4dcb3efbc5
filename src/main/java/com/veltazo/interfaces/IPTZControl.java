package com.veltazo.interfaces;

/**
 * A panel that sends pan, tilt and zoom commands to the device of the live view.
 */
public interface IPTZControl {
	/**
	 * Points the panel at a device (the device array) and one of its channels.
	 */
	void setDeviceInfo(String[] info, int channel);
}
