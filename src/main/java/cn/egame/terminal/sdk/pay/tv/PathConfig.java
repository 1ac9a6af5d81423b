/*
 * Holds a mutable static base directory that defaults to /sdcard/egame.
 */
package cn.egame.terminal.sdk.pay.tv;

/**
 * Where the SDK keeps its files on the box.
 */
public final class PathConfig
{
	public static String baseDirectory = "/sdcard/egame";
}
