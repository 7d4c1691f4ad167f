/*
 * Holder for one settings-list row: the constructor copies its seven arguments into public fields
 * that stay writable, and classId holds a Class object where the other fields hold ints.
 */
package com.mobile.xmfamily.data;

/**
 * 设置列表中的一项: 适用的设备类型(-1 全部, 0 摄像机/录像机, 1 插座)、图标、名称、
 * 右侧图片(开关状态,0 没有)、点击打开的界面、说明文字和之后是否有分隔
 */
public class ViewInfo {
	public int type;
	public int icoId;
	public int contentId;
	public int imageId;
	public Class<?> classId;
	public int explainId;
	public boolean bSplit;

	public ViewInfo(int type, int icoId, int contentId, int imageId, Class<?> classId,
			int explainId, boolean bSplit) {
		this.type = type;
		this.icoId = icoId;
		this.contentId = contentId;
		this.imageId = imageId;
		this.classId = classId;
		this.explainId = explainId;
		this.bSplit = bSplit;
	}
}
