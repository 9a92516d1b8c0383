/*
 * Keeps the SDK's configuration and plugin files current. Each update builds a server URL from the
 * billing host and gives it to an UpdateTask, which issues a GET, stores the body only on HTTP 200
 * and records the download time in shared preferences. openFile reads files, preferring the
 * downloaded private copy over the bundled asset. The SDK and plugin flows download a listing,
 * then a background check reads it and fetches jars that are absent or fail an MD5 match. res.zip
 * is copied or downloaded, then unzipped into the files directory, where common.conf is read.
 */
package me.gall.totalpay.android;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import me.gall.totalpay.android.persist.TPLogger;
import me.gall.totalpay.android.persist.TPSharedPreferencesManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataFileManager
{

	/**
	 * Read from files/res/ after res.zip is unpacked, not through openFile, so it has no asset
	 * fallback.
	 */
	public static final String COMMON_FILE = "common.conf";

	/**
	 * Listing for the SDK jar; checkAndUpdateBillingSDK deletes the private copy after reading it,
	 * and UpdateTask adds MD5 request headers only for this name.
	 */
	static final String BILLING_SDK_FILE = "billing-sdk.conf";

	static final String CHANNEL_CONF_FILE = "channel.conf";

	/**
	 * Its last download time is sent as the since parameter of the payments request.
	 */
	static final String CHARGES_CONF_FILE = "totalpay.conf";

	static final String ESCROW_CONF_FILE = "escrow.conf";

	/**
	 * Requested with since set to its own last download time, 0 before the first successful
	 * download.
	 */
	static final String SMS_BLACKLIST_FILE = "blacklist.conf";

	static final String BILLING_PLUGINS_FILE = "billing-plugins.conf";

	static final String OFFLINE_LIMIT_CONF_FILE = "offline-limit.conf";
	/**
	 * Unpacked into the files directory whenever it is present in private storage, after a copy
	 * from assets or a successful download.
	 */
	static final String RES_FILE = "res.zip";

	private Context context;

	/**
	 * Single shared instance; getInstance replaces its context on every call, and the background
	 * Runnables below read that context when they run, so they use the most recent caller's
	 * context.
	 */
	private static DataFileManager dataFileManager;
	/**
	 * Suffix of the preference key holding a file's last download time in milliseconds, for
	 * example totalpay.conf_TP_LAST_UPDATE_TIMESTAMP.
	 */
	static final String TP_LAST_UPDATE_TIMESTAMP = "TP_LAST_UPDATE_TIMESTAMP";
	/**
	 * Parsed common.conf, kept for the life of the process once loaded; it stays null after a
	 * failed load, so the next lookup tries again.
	 */
	static JSONObject commonConf = null;

	public static DataFileManager getInstance(Context context)
	{

		if (dataFileManager == null)
		{
			dataFileManager = new DataFileManager(context);
		}

		dataFileManager.context = context;
		return dataFileManager;
	}

	private DataFileManager(Context context)
	{
		this.context = context;
	}

	/**
	 * Extracts res.zip from private storage into the files directory through UtilLegacy.unzipFile;
	 * does nothing when the zip is absent.
	 */
	private void unzipResFile()
	{
		File resZipFile = context.getFileStreamPath(RES_FILE);
		if (resZipFile.exists())
		{
			TPLogger.d(UtilLegacy.getLogName(UtilLegacy.class), RES_FILE + " exists,need to unzip it.");
			UtilLegacy.unzipFile(resZipFile, context.getFilesDir().getAbsolutePath());
		}
	}

	/**
	 * Returns the value for key from common.conf, or null whenever the file cannot be loaded or
	 * parsed or the key cannot be read; the context argument only builds the path, while unzipping
	 * uses the instance context.
	 */
	public String getStringValueInCommonFile(Context context, String key)
	{
		String value = null;
		if (commonConf == null)
		{
			try
			{
				File resFile = new File(context.getFilesDir() + "/res/" + DataFileManager.COMMON_FILE);
				// Only a missing common.conf triggers unzipping; an existing one is not refreshed
				// from a newer res.zip here.
				if (!resFile.exists())
				{
					unzipResFile();
				}
				InputStream is = new FileInputStream(resFile);
				commonConf = new JSONObject(UtilLegacy.consumeStream(is));
			}
			catch (Exception e)
			{
				TPLogger.e(UtilLegacy.getLogName(DataFileManager.class),
						DataFileManager.COMMON_FILE + " not found or is not well-formed.");

				return value;
			}
		}
		if (!commonConf.has(key))
		{
			TPLogger.e(UtilLegacy.getLogName(DataFileManager.class), "No key in " + DataFileManager.COMMON_FILE
					+ " named:" + key);
		}
		else
		{
			try
			{
				value = commonConf.getString(key);
			}
			catch (JSONException e)
			{
				TPLogger.e(UtilLegacy.getLogName(DataFileManager.class), "Get key:" + key + " in "
						+ DataFileManager.COMMON_FILE + " error:" + e.getMessage());
			}
		}
		return value;
	}

	/**
	 * Downloads into the app's private files directory under the relative name filename.
	 */
	public void updateFile(String url, String filename, boolean sync)
	{
		updateFile(url, filename, sync, false);
	}

	/**
	 * With sync true the download runs on the calling thread and finishes before return; otherwise
	 * it is handed to UtilLegacy.executeTask. UpdateTask is a Thread, but it is never started
	 * here, only run or passed on.
	 */
	public void updateFile(String url, String filename, boolean sync, boolean useAbsPath)
	{
		UpdateTask updateTask = new UpdateTask(context, url, filename, useAbsPath);
		if (sync)
		{
			updateTask.run();
		}
		else
		{
			UtilLegacy.executeTask(updateTask);
		}
	}

	/**
	 * Key for the per-day update counter: the year and the day of the year joined by a hyphen, so
	 * it changes each calendar day and the count starts again from 0.
	 */
	private String getTodayTimestamp()
	{
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int day = calendar.get(Calendar.DAY_OF_YEAR);
		return year + "-" + day;
	}

	/**
	 * Refreshes the channel, SDK, escrow, blacklist and offline-limit files for cid, at most three
	 * times per day unless force is set; a null or empty cid does nothing.
	 */
	public void updateLocalCache(String cid, boolean force)
	{
		TPLogger.d(UtilLegacy.getLogName(DataFileManager.class), "updateLocalCache");
		if (cid == null || cid.length() <= 0)
			return;
		int time = TPSharedPreferencesManager.getSetting(context).getInt(getTodayTimestamp(), 0);
		// Counts 0, 1 and 2 pass, so the fourth call of a day stops here; force skips the cap but
		// still raises the count.
		if (time > 2 && !force)
		{
			TPLogger.d(UtilLegacy.getLogName(getClass()), getTodayTimestamp() + " already update " + time + " times.");
			return;
		}
		updateChannel();
		updateBillingSDKInfo(false);
		updateEscrowPayments(cid);
		updateBlacklist(cid);
		updateOfflineLimitsInfo();
		// Raised once the downloads are started, not after they succeed, since most of them run
		// asynchronously.
		time++;
		TPSharedPreferencesManager.getSetting(context).edit().putInt(getTodayTimestamp(), time).commit();
	}

	/**
	 * Copies each asset under plugins/ into the billing plugins directory unless a file of that
	 * name already exists, so existing plugins are never overwritten; the first IOException stops
	 * the remaining copies.
	 */
	public void copyExistBillingPlugins()
	{
		TPLogger.d(UtilLegacy.getLogName(DataFileManager.class), "copyExistBillingPlugins");
		try
		{
			String[] plugins = context.getAssets().list("plugins");
			for (String plugin : plugins)
			{
				TPLogger.d(UtilLegacy.getLogName(DataFileManager.class), "Find plugin:" + plugin);
				File file = new File(UtilLegacy.getBillingPluginsDir(context) + File.separator + plugin);
				if (!file.exists())
				{
					TPLogger.d(UtilLegacy.getLogName(DataFileManager.class), "Not exists,copy plugin:" + plugin);
					FileOutputStream fos = new FileOutputStream(file);
					InputStream is = context.getAssets().open("plugins/" + plugin);
					int len = 0;
					byte[] buffer = new byte[1024];
					// read returns -1 at end of stream; the loop stops on that or on a zero-length
					// read.
					while ((len = is.read(buffer)) > 0)
					{
						fos.write(buffer, 0, len);
					}
					is.close();
					fos.close();
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Copies res.zip from the asset root into the files directory when absent, then unzips it
	 * whenever the asset exists, even if the copy was skipped.
	 */
	public void copyExistRes()
	{

		TPLogger.d(UtilLegacy.getLogName(DataFileManager.class), "copyExistRes");
		try
		{
			String[] resList = context.getAssets().list("");
			for (String res : resList)
			{
				if (res.equals(RES_FILE))
				{
					File file = new File(context.getFilesDir().getAbsolutePath() + File.separator + res);
					if (!file.exists())
					{
						TPLogger.d(UtilLegacy.getLogName(DataFileManager.class), "Not exists,copy " + RES_FILE);
						FileOutputStream fos = new FileOutputStream(file);
						InputStream is = context.getAssets().open(RES_FILE);
						int len = 0;
						byte[] buffer = new byte[1024];
						while ((len = is.read(buffer)) > 0)
						{
							fos.write(buffer, 0, len);
						}
						is.close();
						fos.close();
					}
					unzipResFile();
				}

			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Downloads the plugin listing for the current carrier without waiting, then starts the jar
	 * check, which may read the listing stored before this download finishes.
	 */
	private void updateBillingPluginsInfo()
	{
		TPLogger.d(UtilLegacy.getLogName(DataFileManager.class), "updateBillingPluginsInfo");
		updateFile(BillingManager.getBillingHost(context) + "carrier/" + UtilLegacy.getCurrentCarrier()
				+ "/billingType-plugins", BILLING_PLUGINS_FILE, false);
		checkAndUpdateBillingPlugins();
	}

	/**
	 * With sync true the SDK listing is downloaded before the check reads it; with false the check
	 * reads whichever copy is present at that moment.
	 */
	public void updateBillingSDKInfo(boolean sync)
	{
		TPLogger.d(UtilLegacy.getLogName(DataFileManager.class), "updateBillingSDKInfo");
		updateFile(BillingManager.getBillingHost(context) + "billingSDK-plugins", BILLING_SDK_FILE, sync);
		checkAndUpdateBillingSDK();
	}

	public void updateOfflineLimitsInfo()
	{
		TPLogger.d(UtilLegacy.getLogName(DataFileManager.class), "updatePayLimitsInfo");
		updateFile(BillingManager.getBillingHost(context) + "userLimitPay/?carrier=" + UtilLegacy.getCurrentCarrier(),
				OFFLINE_LIMIT_CONF_FILE, false);
	}

	// 以下是 billing-plugins update的逻辑
	private void checkAndUpdateBillingPlugins()
	{
		// Runs in a background task: reads the plugin listing, a JSON array of objects with
		// billingType, fileMD5 and downloadFileUrl, and downloads billingType.jar into the plugins
		// directory when it is absent or its MD5 differs.
		TPLogger.d(UtilLegacy.getLogName(DataFileManager.class), "checkAndUpdateBillingPlugins");
		Runnable runnable = new Runnable()
		{

			@Override
			public void run()
			{
				InputStream is = DataFileManager.getInstance(context).openFile(BILLING_PLUGINS_FILE);
				// Defaults to an empty array, so a failed read leaves nothing to check.
				String content = "[]";
				try
				{
					content = UtilLegacy.consumeStream(is);
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
				try
				{
					JSONArray array = new JSONArray(content);
					// A missing key or an I/O error ends the loop, so entries after a failing one
					// are not checked.
					for (int i = 0; i < array.length(); i++)
					{
						JSONObject object = array.getJSONObject(i);
						String type = object.getString("billingType");
						String fileMD5 = object.getString("fileMD5");
						TPLogger.d(UtilLegacy.getLogName(DataFileManager.class), type + " fileMD5：" + fileMD5);
						String downloadUrl = object.getString("downloadFileUrl");
						String localFileName = UtilLegacy.getBillingPluginsDir(context) + File.separator + type + ".jar";
						File file = new File(localFileName);
						if (file.exists())
						{
							FileInputStream in = new FileInputStream(file);
							FileChannel ch = in.getChannel();
							// The whole file is mapped read-only so it can be hashed.
							MappedByteBuffer byteBuffer = ch.map(FileChannel.MapMode.READ_ONLY, 0, file.length());
							String md5 = UtilLegacy.getMD5Msg(byteBuffer);
							TPLogger.d(UtilLegacy.getLogName(DataFileManager.class), type + " getMD5Msg：" + md5);
							// A null hash counts as a mismatch, so the jar is downloaded again.
							if (md5 == null || !md5.equals(fileMD5))
							{
								TPLogger.d(UtilLegacy.getLogName(DataFileManager.class),
										localFileName + " md5 check faild,download newest file");
								// An absolute path, so UpdateTask writes with FileOutputStream,
								// because openFileOutput accepts no path separators.
								updateFile(downloadUrl, localFileName, false, true);
							}
						}
						else
						{
							updateFile(downloadUrl, localFileName, false, true);
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};
		UtilLegacy.executeTask(runnable);
	}

	// 以下是billing-sdk.conf的update逻辑
	private void checkAndUpdateBillingSDK()
	{
		// Background task reading billing-sdk.conf as a JSON object: an empty object means no
		// update; otherwise it may download res.zip and a new SDK jar.
		TPLogger.d(UtilLegacy.getLogName(DataFileManager.class), "checkAndUpdateBillingSDK");
		Runnable runnable = new Runnable()
		{

			@Override
			public void run()
			{
				TPLogger
						.d(UtilLegacy.getLogName(DataFileManager.class), "checkAndUpdateBillingSDK content111111111111:");
				InputStream is = DataFileManager.getInstance(context).openFile(BILLING_SDK_FILE);
				// Stays {} when reading fails, which the check below treats as no update.
				String content = "{}";
				try
				{
					content = UtilLegacy.consumeStream(is);
					TPLogger.d(UtilLegacy.getLogName(DataFileManager.class), "checkAndUpdateBillingSDK content:"
							+ content);
					// Deleting the private copy after every read means each downloaded listing is
					// acted on once; later reads fall back to the bundled asset, if any, until the
					// next download.
					context.deleteFile(BILLING_SDK_FILE);
					if (content == null)
					{

						return;
					}
					if (content.equals(""))
					{
						return;
					}
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
				try
				{
					// 如果没更新就不进行更新操作
					if (!content.equals("{}"))
					{
						JSONObject object = new JSONObject(content);
						// A missing isForcedUpdate key throws here and skips both downloads.
						object.getInt("isForcedUpdate");
						String downloadUrl = object.getString("downloadFileUrl");
						// 下载res文件

						if (object.has("resDownloadFileUrl"))
						{
							String resDownloadFileUrl = object.getString("resDownloadFileUrl");

							// A relative name, so it lands in private storage, where UpdateTask
							// unzips it after a successful download.
							updateFile(resDownloadFileUrl, RES_FILE, false, false);
						}

						// A blank downloadFileUrl means no new jar.
						if (!downloadUrl.trim().equals(""))
						{
							SimpleDateFormat sdFormat = new SimpleDateFormat("yyyyMMddHHmmss");
							// The 14-digit yyyyMMddHHmmss stamp has a fixed width, so later names
							// sort after earlier ones as strings; UpdateTask relies on that order
							// to pick the newest totalpay jar.
							String jarName = "totalpay" + sdFormat.format(new Date()) + ".jar";
							TPLogger.d(UtilLegacy.getLogName(DataFileManager.class), "newest jarName is:" + jarName);
							String localFileName = UtilLegacy.getBillingPluginsDir(context) + File.separator + jarName;
							updateFile(downloadUrl, localFileName, false, true);
						}
					}

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};
		UtilLegacy.executeTask(runnable);
	}

	private void updateEscrowPayments(String cid)
	{
		updateFile(BillingManager.getBillingHost(context) + "escrow/" + cid + "?carrier="
				+ UtilLegacy.getCurrentCarrier(), ESCROW_CONF_FILE, false);
	}

	/**
	 * Requests all payments for cid for this device, with since set to the last successful
	 * download time of totalpay.conf, 0 before the first.
	 */
	public void updateChargesPayments(String cid)
	{
		updateFile(
				BillingManager.getBillingHost(context) + "payments/" + cid + "/@all?uid="
						+ UtilLegacy.getDeviceUniqueID(context) + "&since="
						+ getFileUpdateTimestamp(CHARGES_CONF_FILE), CHARGES_CONF_FILE, false);
	}

	private void updateChannel()
	{
		updateFile(BillingManager.getBillingHost(context) + "channel/" + TotalPayManagerLegacy.getChannelId(context),
				CHANNEL_CONF_FILE, false);
	}

	private void updateBlacklist(String cid)
	{
		updateFile(
				BillingManager.getBillingHost(context) + "blacklist?since=" + getFileUpdateTimestamp(SMS_BLACKLIST_FILE)
						+ "&cid=" + cid, SMS_BLACKLIST_FILE, false);
	}

	/**
	 * Returns the downloaded private copy of filename, else the asset of the same name, else null;
	 * the caller closes the stream.
	 */
	public InputStream openFile(String filename)
	{
		InputStream is = null;
		try
		{
			is = context.openFileInput(filename);
		}
		catch (Exception e)
		{
			TPLogger.d(UtilLegacy.getLogName(getClass()), "Updated " + filename + " not found. Try default one.");
			try
			{
				is = context.getAssets().open(filename);
			}
			catch (IOException e1)
			{
				TPLogger.d(UtilLegacy.getLogName(getClass()), "Offline " + filename + " not found in assets. ");
			}
		}
		return is;
	}

	/**
	 * Milliseconds of the last successful download of filename, or 0 if none was recorded; for an
	 * absolute path the whole path forms the key.
	 */
	public long getFileUpdateTimestamp(String filename)
	{
		return TPSharedPreferencesManager.getSetting(context).getLong(filename + "_" + TP_LAST_UPDATE_TIMESTAMP, 0);
	}

	public void setFileUpdateTimestamp(String filename, long timestamp)
	{
		TPSharedPreferencesManager.getSetting(context).edit()
				.putLong(filename + "_" + TP_LAST_UPDATE_TIMESTAMP, timestamp).commit();
	}

	/**
	 * Downloads one URL to one file, in private storage by relative name or at an absolute path
	 * when useAbsPath is set. Status codes other than 200 and 304, and any exception, are only
	 * logged, leaving the old file and its timestamp as they were.
	 */
	private class UpdateTask extends Thread
	{
		private Context context;

		private String url;

		private String filename;

		private boolean useAbsPath;

		private String fileMD5 = null;

		public UpdateTask(Context context, String url, String filename, boolean useAbsPath)
		{
			super();
			this.context = context;
			this.url = url;
			this.filename = filename;
			this.useAbsPath = useAbsPath;
		}

		public UpdateTask(Context context, String url, String filename, boolean useAbsPath, String fileMD5)
		{
			this(context, url, filename, useAbsPath);
			this.fileMD5 = fileMD5;
		}

		@Override
		public void run()
		{

			HttpURLConnection conn = null;

			try
			{

				URL updateURL = new URL(url);
				TPLogger.d(UtilLegacy.getLogName(getClass()), "FILE:" + updateURL.toString());
				conn = (HttpURLConnection) updateURL.openConnection();

				// Read from the connection. Default is true.
				conn.setDoInput(true);
				// Set the timeout in milliseconds to wait for the connection
				// establishment
				conn.setConnectTimeout(10000);
				// Set the read timeout to 10 seconds
				conn.setReadTimeout(10000);
				conn.setRequestMethod("GET");
				conn.setRequestProperty("version", Constants.VERSION);
				// 属于支付sdk需要做md5验证
				if (filename.equals(DataFileManager.BILLING_SDK_FILE))
				{

					// For the SDK listing, the fileMD5 and resFileMD5 headers carry the MD5 of the
					// last jar in sorted order and of res.zip.
					String[] plugins = new File(UtilLegacy.getBillingPluginsDir(context)).list();
					List<String> jarList = new ArrayList<String>();
					for (String plugin : plugins)
					{

						if (plugin.endsWith("jar"))
						{
							jarList.add(plugin);
						}
					}
					// 按照字符串的unicode依序排列
					Collections.sort(jarList);
					// Names are sorted in Unicode order, so a timestamped jar written later sorts
					// last and is taken here.
					String localFileName = jarList.get(jarList.size() - 1);
					TPLogger.d(UtilLegacy.getLogName(DataFileManager.class), "totalpayxxx.jar is:" + localFileName);
					File file = new File(UtilLegacy.getBillingPluginsDir(context) + File.separator + localFileName);
					File resFile = context.getFileStreamPath(RES_FILE);
					TPLogger.d(UtilLegacy.getLogName(DataFileManager.class), "path is:" + file.getAbsolutePath());
					if (file.exists())
					{
						FileInputStream in = new FileInputStream(file);
						FileChannel ch = in.getChannel();
						String md5 = UtilLegacy.getMD5Msg(ch.map(FileChannel.MapMode.READ_ONLY, 0, file.length()));
						TPLogger.d(UtilLegacy.getLogName(DataFileManager.class), "fileMD5 is:" + md5);
						conn.setRequestProperty("fileMD5", md5);
						in.close();
					}
					else
					{
						TPLogger.d(UtilLegacy.getLogName(DataFileManager.class), "file not exists");
					}
					// res
					if (resFile.exists())
					{
						FileInputStream in = new FileInputStream(resFile);
						FileChannel ch = in.getChannel();
						String md5 = UtilLegacy.getMD5Msg(ch.map(FileChannel.MapMode.READ_ONLY, 0, resFile.length()));
						TPLogger.d(UtilLegacy.getLogName(DataFileManager.class), "resFileMD5 is:" + md5);
						conn.setRequestProperty("resFileMD5", md5);
						in.close();
					}
					else
					{
						TPLogger.d(UtilLegacy.getLogName(DataFileManager.class), "res file not exists");
						// An empty resFileMD5 header is sent when there is no res.zip.
						conn.setRequestProperty("resFileMD5", "");
					}
				}

				conn.connect();

				int responseCode = conn.getResponseCode();
				TPLogger.d(UtilLegacy.getLogName(getClass()), "ResponseCode:" + responseCode);
				// 304 leaves the existing file and its timestamp untouched.
				if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED)
				{
					TPLogger.d(UtilLegacy.getLogName(getClass()), "Nothing to update.");
				}
				else if (responseCode == HttpURLConnection.HTTP_OK)
				{
					TPLogger.d(UtilLegacy.getLogName(getClass()), "Ready to update.");
					// 默认filename是相对路径，绝对路径单独标记
					OutputStream stream;

					if (useAbsPath)
					{
						stream = new FileOutputStream(new File(filename));

					}
					else
					{
						stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
					}
					UtilLegacy.copy(conn.getInputStream(), stream);
					stream.close();
					// Only res.zip is unpacked right after download; other files are just stored.
					if (filename.equals(RES_FILE))
					{
						unzipResFile();
					}
					// Recorded only after a complete 200 download, so the since parameters never
					// advance on failure.
					long timestamp = System.currentTimeMillis();
					setFileUpdateTimestamp(filename, timestamp);
					TPLogger.d(UtilLegacy.getLogName(getClass()), "Update complete at " + timestamp);
				}
				else
				{
					// Thrown so that other status codes reach the same logging as network errors.
					throw new Exception("responseCode:" + responseCode);
				}
			}
			catch (Exception e)
			{
				TPLogger.d(UtilLegacy.getLogName(getClass()), "Network problem:" + e + ". Will try it next time.");
			}
			finally
			{
				if (conn != null)
				{
					conn.disconnect();
				}
			}
		}
	}
}
