/*
 * Holds fixed settings: version string, server hosts, billing path, log file names, log switches
 * and buffer limit. HOST_TEST calls getE(), so unlike the others it is not a compile-time constant
 * and is set at class initialization.
 */
package me.gall.totalpay.android;

public class Constants {

	public static final String VERSION = "3.6.0";

	public static final String HOST_TEST = "http://test.totalpay.exampl" + getE();
	public static final String HOST_PRODUCTION = "http://totalpay.example";

	public static final String TOTALPAY_BILLING_URL = "/totalpayserver/";

	public static final String LOG_DIR = "Totalpay";
	public static final String LOG_FILE = "TPLogcat0.log";
	public static final String LOG_FILE_BACKUP = "TPLogcat1.log";
	public static final boolean LOG_ENABLE = false;
	public static final int LOG_BUFFER_SIZE_MAX = 800000;
	public static final boolean LOCAL_DEBUG = false;

	public static String getE() {
		return "e";
	}

}
