/*
 * Sends an image, a video link or a file to WeChat through one IWXAPI, which the constructor
 * creates and registers with the app id. Each onShow method builds a media object and wraps it in
 * a WXMediaMessage and a SendMessageToWX.Req. It picks the chat or timeline scene from the turn
 * value and returns what sendReq returns, or false when nothing is sent. Only images can go to the
 * timeline. Video and file requests are sent only for TURN_SEND.
 */
package com.mobile.xmfamily.other;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mobile.xmfamily.R;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXFileObject;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXVideoObject;
import com.tencent.mm.sdk.platformtools.Util;

import java.io.File;

/**
 * 微信分享：图片、视频、文件
 */
public final class WXShareManager {

	/**
	 * Values for the turn argument. TURN_SEND targets a chat and TURN_SHARE the timeline. With any
	 * other value the methods return false without sending.
	 */
	public static final int		TURN_SEND				= 0;
	public static final int		TURN_SHARE				= 1;
	
	private static final String APPID 					= "YOUR_WX_APP_ID";
	/**
	 * Thumbnail size in pixels. Every image thumbnail is stretched to exactly 80 by 60, whatever
	 * the source's aspect ratio.
	 */
	private static final int 	THUMB_SIZE_W 			= 80;
	private static final int 	THUMB_SIZE_H 			= 60;
	
	private static WXShareManager mInstance;
	
	private final IWXAPI mWXAPI;
	private Context mContext;
	
	public WXShareManager(Context context) {
		mContext = context;
		mWXAPI = WXAPIFactory.createWXAPI(mContext, APPID, true);
		mWXAPI.registerApp(APPID);
	}
	
	/**
	 * Creates one shared manager on first use. Only the first caller's context is kept and later
	 * contexts are ignored, though the public constructor can still build separate instances.
	 */
	public synchronized static WXShareManager getInstance(Context context) {
		if(mInstance == null) {
			mInstance = new WXShareManager(context);
		}
		return mInstance;
	}
	
	/**
	 * 分享图片接口,以内容形式表现出来,非文件
	 */
	public final boolean onShowImg(int turn,String imgPath) {
		boolean bret = false;
		File file = new File(imgPath);
		// A missing file returns false before any decoding or sending.
		if(!file.exists()) {
			return bret;
		}

		WXImageObject imgObj = new WXImageObject();
		imgObj.setImagePath(imgPath);
		
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;

		//设置缩略图
		// Decoded scaled down, not at full size, to no less than twice the thumbnail's size.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imgPath, opts);
		// Worked example: a 1600x1200 image gives min(20, 20) / 2 = 10, so it decodes at about
		// 160x120. A 100x50 image gives min(1, 0) / 2 = 0, which the max raises to 1.
		opts.inSampleSize = Math.max(1, Math.min(opts.outWidth / THUMB_SIZE_W, opts.outHeight / THUMB_SIZE_H) / 2);
		opts.inJustDecodeBounds = false;
		Bitmap bmp = BitmapFactory.decodeFile(imgPath, opts);
		// A file that exists but cannot be decoded as an image returns false.
		if (bmp == null) {
			return bret;
		}
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE_W, THUMB_SIZE_H, true);
		// The larger decode is released once the scaled thumbnail copy exists.
		bmp.recycle();
		msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("img");
		req.message = msg;
		switch(turn) {
		case TURN_SEND:
			req.scene = SendMessageToWX.Req.WXSceneSession;	// 转好友
			bret = mWXAPI.sendReq(req);
			break;

		case TURN_SHARE:
			req.scene = SendMessageToWX.Req.WXSceneTimeline;// 转朋友圈
			bret = mWXAPI.sendReq(req);
			break;
		}
		return bret;
	}
	
	/**
	 * 通过url分享视频,仅支持转好友
	 */
	public final boolean onShowVideo(int turn,String videoUrl) {
		boolean bret = false;
		switch(turn) {
		case TURN_SEND:
			WXVideoObject video = new WXVideoObject();
			video.videoUrl = videoUrl;
			
			WXMediaMessage msg = new WXMediaMessage(video);
			msg.title = "12";
			msg.description = "1234";
			// The app's launcher icon is the thumbnail for every video.
			msg.thumbData = Util.bmpToByteArray(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher), true);
			
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("video");
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneSession;	// 转好友
			
			bret = mWXAPI.sendReq(req);
			break;
		}
		return bret;
	}

	
	/**
	 * 分享文件,仅支持转好友
	 */
	public final boolean onShowFile(int turn,String filePath) {
		boolean bret = false;
		switch(turn) {
		case TURN_SEND:
			WXFileObject file = new WXFileObject();
			file.filePath = filePath;
			
			WXMediaMessage msg = new WXMediaMessage(file);
			msg.title = "12";
			msg.description = "1234";
			
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("file");
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneSession;	// 转好友
	
			bret = mWXAPI.sendReq(req);
			break;
		}
		return bret;
	}
	
	private static final String buildTransaction(final String type) {
		// Builds a request id from the type followed by the current milliseconds, or the bare
		// milliseconds when type is null. Two calls of the same type within one millisecond
		// therefore get equal ids.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
}
