// Stand-in for the device maker's SDK type com.lib.sdk.struct.AlarmInfo: one pushed alarm of a
// device (id, channel, event, start time, status, picture size), as the push results list shows it.
package com.lib.sdk.struct;

public class AlarmInfo {
	private int id;
	private int channel;
	private String event;
	private String startTime;
	private String status;
	private int picSize;

	public AlarmInfo() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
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
}
