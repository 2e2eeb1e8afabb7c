/*
 * Works out the app's channel code. loadChannel reads a cached value from the private file
 * "bdp_channel" and lets a channel parsed from the installed APK replace it. It then writes the
 * result back with saveChannel, so the file follows the APK across runs. getChannel returns the
 * field set there, or "90001" while it is still empty, so it gives the resolved value only after
 * loadChannel has run. getApkExtra looks up one extra value from the same APK parse.
 */
package app.channel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import app.sdk.core.model.ApkChannelInfo;
import app.sdk.lib.apk.parser.ApkChannelParser;

public class ChannelManager  {

	public static final ChannelManager INSTANCE = new ChannelManager();

	public String channel;

	public static String getApkPath(Context context) {
		String apkFilePath = null;
		try {
			ApplicationInfo info = context.getApplicationInfo();
			if (info == null) {
				return null;
			}
			apkFilePath = info.sourceDir;

		} catch (Throwable e) {

		}
		return apkFilePath;
	}


	public String getChannel() {
		if (TextUtils.isEmpty(channel)) {
			return "90001";
		}
		return channel;
	}
	/**
	 * 加载渠道号
	 */
	public void loadChannel(Context context) {
		InputStream is = null;
		String chn = "";
		try {
			is = context.openFileInput("bdp_channel");
			byte[] buffer = new byte[256];
			// A single read takes at most 256 bytes; on an empty file it returns -1, so the String
			// constructor throws and chn stays empty.
			int count = is.read(buffer);
			chn = new String(buffer, 0, count, "utf-8");
			chn = chn.trim();
		}catch (Exception e){
			e.printStackTrace();
		}finally{
			if(is != null)
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		channel = chn;
		// 从Apk中获取渠道号
		String bdpChn = channel;
		final String apkPath = getApkPath(context);
		if (!TextUtils.isEmpty(apkPath)) {
			ApkChannelInfo apkChannelInfo = ApkChannelParser.parse(new File(apkPath));
			if (apkChannelInfo != null) {
				bdpChn = apkChannelInfo.channel;
			}
		}
		if (!TextUtils.isEmpty(bdpChn)) {
			// A channel parsed from the APK overrides the stored one; the file is rewritten only
			// when they differ. Without one, the stored channel stays.
			if (!bdpChn.equals(channel)) {
				channel = bdpChn;
				saveChannel(context,channel);
			}
		} else {
			// Reached when the APK yields an empty channel, or neither the APK nor the file has
			// one, so the default is stored instead.
			channel = "90001";
			saveChannel(context,channel);
		}
	}

	/**
	 * 保存渠道号
	 */
	public static boolean saveChannel(Context context, String channel) {
		FileOutputStream os;
		try {
			// MODE_PRIVATE replaces the previous contents; any exception is printed and reported
			// as false, which loadChannel ignores.
			os = context.openFileOutput("bdp_channel", Context.MODE_PRIVATE);
			os.write(channel.getBytes("utf-8"));
			os.flush();
			os.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public String getApkExtra(Context context, String key) {
		String apkFilePath = null;
		try {
			ApplicationInfo info = context.getApplicationInfo();
			if (info != null) {
				apkFilePath = info.sourceDir;
			}
		} catch (Throwable e) {
		}
		if (TextUtils.isEmpty(apkFilePath)) {
			return null;
		}
		// Parses the APK on every call rather than reusing the result from loadChannel.
		ApkChannelInfo apkChannelInfo = ApkChannelParser.parse(new File(apkFilePath));
		if (apkChannelInfo == null) {
			return null;
		}
		return apkChannelInfo.extras.get(key);
	}

}
