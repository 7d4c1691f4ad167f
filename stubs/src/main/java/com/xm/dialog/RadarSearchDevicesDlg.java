/*
 * Stand-in for the device maker's SDK class com.xm.dialog.RadarSearchDevicesDlg (a dialog that
 * shows the devices found by a Wi-Fi quick config on a radar). The maker's SDK cannot be had. The
 * app only declares a field of this type (DevConnectFragment.ViewHolder.autoset_dlg) and never
 * creates or calls it (the quick config screen uses the project's own RadarSearchLayout), so the
 * stand-in has no members.
 */
package com.xm.dialog;

public class RadarSearchDevicesDlg {
}
