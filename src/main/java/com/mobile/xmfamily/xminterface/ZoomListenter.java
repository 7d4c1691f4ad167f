package com.mobile.xmfamily.xminterface;

/**
 * 视频缩放的监听(MonitorActivity 的界面持有此类型的字段)
 */
public interface ZoomListenter {
}
