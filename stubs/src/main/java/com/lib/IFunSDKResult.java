// Stand-in for the device maker's SDK interface com.lib.IFunSDKResult: receives the results of
// the push service (com.lib.Mps.MpsClient) and its pushed alarms, on the UI thread.
package com.lib;

import android.os.Message;

public interface IFunSDKResult {
	/** msg.what is the message id (6000 link, 6001 unlink, 6005 link dropped, 6007 alarm), msg.arg1 the result. */
	int OnFunSDKResult(Message msg, MsgContent ex);
}
