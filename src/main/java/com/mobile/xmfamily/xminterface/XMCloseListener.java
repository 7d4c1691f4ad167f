package com.mobile.xmfamily.xminterface;

/**
 * 界面(fragment)关闭的通知,type 为关闭方式(2 局域网连接, 3 云连接)
 */
public interface XMCloseListener {
	void onXMClose(int type);
}
