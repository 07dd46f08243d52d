package f.x.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonTools {
	/**
	 * Reads the whole stream as UTF-8 and closes it. Returns null when the text is not a JSON
	 * object.
	 */
	public static JSONObject inputStream2Json(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			is.close();
		}
		try {
			return new JSONObject(out.toString("UTF-8"));
		} catch (JSONException e) {
			return null;
		}
	}
}
