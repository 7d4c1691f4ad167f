// Stand-in for the device maker's SDK type com.lib.sdk.struct.AlarmInfo: one pushed alarm of a
// device, as the push service delivers it in JSON
// ({"Name":"AlarmInfo","AlarmInfo":{"Channel":0,"Event":"...","StartTime":"...","Status":"Start"}}).
package com.lib.sdk.struct;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmInfo {
	private int id;
	private int channel;
	private String event;
	private String startTime;
	private String status;
	private int picSize;

	public AlarmInfo() {
	}

	/**
	 * Reads the alarm from the push JSON text (the object named "AlarmInfo", either inside a
	 * message whose "Name" is "AlarmInfo" or on its own). Returns false when the text holds none.
	 */
	public boolean onParse(String json) {
		if (json == null) {
			return false;
		}
		try {
			JSONObject obj = new JSONObject(json);
			JSONObject a = obj.optJSONObject("AlarmInfo");
			if (a == null) {
				if (!obj.has("Event")) {
					return false;
				}
				a = obj;
			}
			channel = a.optInt("Channel", 0);
			event = a.optString("Event", null);
			startTime = a.optString("StartTime", null);
			status = a.optString("Status", null);
			picSize = a.optInt("PicSize", 0);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	/** Event name, e.g. "VideoMotion". */
	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	/** "yyyy-MM-dd HH:mm:ss". */
	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	/** "Start" or "Stop". */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/** Size in bytes of the alarm picture; 0 when there is none. */
	public int getPicSize() {
		return picSize;
	}

	public void setPicSize(int picSize) {
		this.picSize = picSize;
	}
}
