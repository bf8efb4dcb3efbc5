/*
 * Keeps an in-memory list of saved device entries loaded from SharedPreferences, with one
 * preference file per device named by prefix plus index and one file holding the count. Each entry
 * maps every title from the device_tittles string-array resource to a string value, plus a boolean
 * selection flag. Callers read and edit entries by position, toggle selection, drop selected
 * entries, then call writeBack to persist the list under fresh indices. Positions shift after
 * removeSelectedDevices, so an index taken before a removal may point at a different entry
 * afterwards.
 */
package com.veltazo.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.jvc.nvrmobile.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DevicesRecord {
	
	private final String SELECTED_KEY = "isSelected";
	private final String DEVICE_PREFIX_KEY = "Device Infos ";
	private final String DEVICE_COUNT_KEY = "Device Count";
	private final String COUNT_KEY = "Count";
	private final String IMAGE_KEY = "image";
	
	private Context context;
	private String[] deviceTitles;
	private List<Map<String, Object>> deviceData;
	
	public DevicesRecord(Context context){
		
		this.context = context;
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(DEVICE_COUNT_KEY,
				Context.MODE_PRIVATE);
		int deviceCount = sharedPreferences.getInt(COUNT_KEY, 0);
		
		// The order of this array fixes the layout of every infos array used here: index 0 is read
		// as the name and index 3 as the host.
		deviceTitles = context.getResources().getStringArray(R.array.device_tittles);
		
		deviceData = new ArrayList<Map<String, Object>>();
		
		for(int i = 0; i < deviceCount; i++) {
			SharedPreferences sp = context.getSharedPreferences(DEVICE_PREFIX_KEY + i, Context.MODE_PRIVATE);
			Map<String, Object> data = new HashMap<String, Object>();
			for(int j = 0; j < deviceTitles.length; j++) {
				// A title missing from storage is read as "", so every loaded map holds all title
				// keys.
				data.put(deviceTitles[j], sp.getString(deviceTitles[j], ""));
			}
			// Selection always starts false on load, even though writeBack stores the flag.
			data.put(SELECTED_KEY, false);
			deviceData.add(data);
		}
	}

	/**
	 * Builds new maps, so changing them does not touch deviceData; each holds name, host and a
	 * fixed drawable id under "image".
	 */
	public List<Map<String, Object>> getNameHostDeviceMap() {
		List<Map<String, Object>> dataMap = new ArrayList<Map<String, Object>>();
		for(int i = 0; i < deviceData.size(); i++) {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put(deviceTitles[0], deviceData.get(i).get(deviceTitles[0]));
			data.put(deviceTitles[3], deviceData.get(i).get(deviceTitles[3]));
			data.put(IMAGE_KEY, R.drawable.expander_ic_minimized);
			dataMap.add(data);
		}
		return dataMap;
	}
	
	public String getName(int position) {
		return (String) deviceData.get(position).get(deviceTitles[0]);
	}
	
	public String getHost(int position) {
		return (String) deviceData.get(position).get(deviceTitles[3]);
	}
	
	/**
	 * Flips the flag and returns its new value: a false flag is stored as true and true is
	 * returned.
	 */
	public boolean setEditingSelect(int position) {
		boolean isSelected = (boolean) deviceData.get(position).get(SELECTED_KEY);
		deviceData.get(position).put(SELECTED_KEY, !isSelected);
		return !isSelected;
	}
	
	/**
	 * Copies values in title order, giving the same layout that addDevice and modifyDevice expect.
	 */
	public String[] getDevice(int position) {
		Map<String, Object> data = deviceData.get(position);
		String[] infos = new String[deviceTitles.length];
		for(int i = 0; i < deviceTitles.length; i++) {
			infos[i] = (String) data.get(deviceTitles[i]);
		}
		return infos;
	}
	
	/**
	 * infos needs at least deviceTitles.length entries or this throws
	 * ArrayIndexOutOfBoundsException; extra entries are ignored.
	 */
	public void addDevice(String[] infos) {
		Map<String, Object> data = new HashMap<String, Object>();
		for(int i = 0; i < deviceTitles.length; i++) {
			data.put(deviceTitles[i], infos[i]);
		}
		data.put(SELECTED_KEY, false);
		deviceData.add(data);
	}
	
	/**
	 * Overwrites the title values in place and leaves the selection flag as it was.
	 */
	public void modifyDevice(int position, String[] infos) {
		Map<String, Object> data = deviceData.get(position);
		for(int i = 0; i < deviceTitles.length; i++) {
			data.put(deviceTitles[i], infos[i]);
		}
	}
	
	public int getDeviceCount() {
		return deviceData.size();
	}
	
	public void removeSelectedDevices() {
		// Walks backward so removing index i does not shift entries still to be visited; going
		// forward over [A selected, B selected] would skip B.
		for(int i = deviceData.size() - 1; i >= 0; i--){
			if ((boolean) deviceData.get(i).get(SELECTED_KEY)){
				deviceData.remove(i);
			}
		}
	}
	
	public void deSelectedDevices(){
		for(int i = 0; i < deviceData.size(); i++){
			deviceData.get(i).put(SELECTED_KEY, false);
		}
	}
	
	/**
	 * Writes the count first, then each entry under prefix plus its current index, so surviving
	 * entries are renumbered 0 to size-1.
	 */
	public void writeBack() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(DEVICE_COUNT_KEY,
				Context.MODE_PRIVATE);
		sharedPreferences.edit().putInt(COUNT_KEY, deviceData.size()).commit();

		for(int i = 0; i < deviceData.size(); i++) {
			Map<String, Object> data = deviceData.get(i);
			SharedPreferences sp = context.getSharedPreferences(DEVICE_PREFIX_KEY + i, Context.MODE_PRIVATE);
			for(int j = 0; j < deviceTitles.length; j++) {
				// Each value is committed on its own, so one synchronous disk write happens per
				// title.
				sp.edit().putString(deviceTitles[j], (String) data.get(deviceTitles[j])).commit();
			}
			sp.edit().putBoolean(SELECTED_KEY, (boolean) data.get(SELECTED_KEY)).commit();
		}
	}
}
