package f.x.tools;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.StatFs;

import f.x.api.CopyFileListener;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class FileTools {
	/** True when the asset file at path opens; a folder does not. */
	public static boolean existsFileInAssest(AssetManager asset, String path) {
		try {
			asset.open(path).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Free space in whole MB on the storage that holds the game dir (the app's external files dir). */
	public static long getAvailaleSize(Context context) {
		StatFs stat = new StatFs(context.getExternalFilesDir(null).getPath());
		return stat.getAvailableBytes() / 1024 / 1024;
	}

	/**
	 * Writes the stream to savePath: onCreate first, update with the bytes of each chunk written,
	 * then onFinish, or onError alone when reading or writing fails. Both streams are closed before
	 * the listener hears the end.
	 */
	public static void copyFile(InputStream is, String savePath, CopyFileListener<String> listener) {
		OutputStream os = null;
		boolean done = false;
		try {
			listener.onCreate(is.available(), savePath);
			os = new FileOutputStream(savePath);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
				listener.update(len, savePath);
			}
			done = true;
		} catch (IOException e) {
			DBLog.e("copyFile " + savePath + ": " + e);
		} finally {
			close(is);
			close(os);
		}
		if (done) {
			listener.onFinish(savePath);
		} else {
			listener.onError(savePath);
		}
	}

	private static void close(Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
			DBLog.e("close: " + e);
		}
	}

	/** The files in dirPath and its subfolders, or null when dirPath is no folder. */
	public static ArrayList<File> refreshFileList(String dirPath) {
		File[] files = new File(dirPath).listFiles();
		if (files == null) {
			return null;
		}
		ArrayList<File> list = new ArrayList<File>();
		for (File file : files) {
			if (file.isDirectory()) {
				ArrayList<File> sub = refreshFileList(file.getPath());
				if (sub != null) {
					list.addAll(sub);
				}
			} else {
				list.add(file);
			}
		}
		return list;
	}

	/** Removes a file, or a folder with all it holds. */
	public static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
