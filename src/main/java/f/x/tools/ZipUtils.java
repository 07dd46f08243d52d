/*
 * Packs a list of files into one flat zip, copying each through a shared 4 KB buffer. Each input
 * is closed before the next opens, and the archive is closed even when a read fails.
 */
package f.x.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
	/** Writes one zip holding an entry, named after the file, for each file. */
	public static void zipFiles(List<File> files, File zipFile) throws IOException {
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			byte[] buffer = new byte[4096];
			for (File file : files) {
				// Entries carry the file name alone, so two same-named files from different
				// folders give a duplicate entry, which ZipOutputStream rejects with a
				// ZipException.
				zos.putNextEntry(new ZipEntry(file.getName()));
				InputStream is = new FileInputStream(file);
				try {
					int len;
					while ((len = is.read(buffer)) != -1) {
						zos.write(buffer, 0, len);
					}
				} finally {
					is.close();
				}
				zos.closeEntry();
			}
		} finally {
			zos.close();
		}
	}
}
