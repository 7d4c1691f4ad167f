package com.mobile.xmfamily.utils;

/**
 * 16点阵字库(通道名称OSD用)。OSDConfig 只持有此类型的字段,字库文件本身放在
 * MyPath.getPATH_FONT() 下的 font.bin。
 */
public class Font16 {
}
