/*
 * Stand-in for the old WeChat SDK media message (com.tencent.mm.sdk.openapi.WXMediaMessage).
 */
package com.tencent.mm.sdk.openapi;

public final class WXMediaMessage {
	/** 缩略图不能超过 32KB */
	public static final int THUMB_LENGTH_LIMIT = 32 * 1024;

	public IMediaObject mediaObject;
	public String title;
	public String description;
	public byte[] thumbData;

	public WXMediaMessage() {
	}

	public WXMediaMessage(IMediaObject object) {
		mediaObject = object;
	}

	public boolean checkArgs() {
		if (mediaObject == null || !mediaObject.checkArgs()) {
			return false;
		}
		return thumbData == null || thumbData.length <= THUMB_LENGTH_LIMIT;
	}

	/** 消息的内容 (图片、视频、文件) */
	public interface IMediaObject {
		boolean checkArgs();
	}
}
