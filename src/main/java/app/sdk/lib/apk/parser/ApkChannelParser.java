package app.sdk.lib.apk.parser;

import app.sdk.core.model.ApkChannelInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Properties;

/**
 * Reads the channel stamp of an APK: the comment of the zip's end-of-central-directory record,
 * written as key=value lines, one of them "channel".
 */
public class ApkChannelParser {
	public static final int END_SIGNATURE = 0x06054b50;
	public static final int END_SIZE = 22;

	/** Returns null when the file is no zip or carries no comment. */
	public static ApkChannelInfo parse(File apk) {
		try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
			// The record is 22 bytes, followed by a comment of at most 65535 bytes.
			byte[] tail = new byte[(int) Math.min(file.length(), END_SIZE + 0xffff)];
			file.seek(file.length() - tail.length);
			file.readFully(tail);
			ByteBuffer buffer = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN);
			for (int at = tail.length - END_SIZE; at >= 0; at--) {
				if (buffer.getInt(at) != END_SIGNATURE) {
					continue;
				}
				int commentLength = buffer.getShort(at + END_SIZE - 2) & 0xffff;
				if (commentLength == 0 || at + END_SIZE + commentLength != tail.length) {
					return null;
				}
				Properties stamp = new Properties();
				stamp.load(new StringReader(new String(tail, at + END_SIZE, commentLength, "utf-8")));
				ApkChannelInfo info = new ApkChannelInfo();
				for (String key : stamp.stringPropertyNames()) {
					info.extras.put(key, stamp.getProperty(key));
				}
				info.channel = stamp.getProperty("channel");
				return info;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
