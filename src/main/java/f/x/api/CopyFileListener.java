package f.x.api;

/**
 * Progress of one file copy; T names the file, usually its save path.
 */
public interface CopyFileListener<T> {
	void onError(T savePath);

	void onCreate(int all, T savePath);

	void update(long completed, T savePath);

	void onFinish(T savePath);
}
