package com.veltazo.interfaces;

/**
 * Receives what a video view's connection to the device answered. channel is -1 for the view of
 * the one-cut layout and the tile index 0..3 in four-cut.
 */
public interface IResponseHandler {
	void setResponseCode(int responseCode, int channel);

	void authError(int errorCode, int channel);
}
