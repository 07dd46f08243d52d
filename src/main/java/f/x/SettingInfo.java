/*
 * Holds the game's folder and file names as plain strings. The start's initSetting sets them once,
 * and other code reads them through the shared AppManager instance. Every getter returns null
 * until its setter has run, since no field has a default.
 */
package f.x;

/** Where the game's resources and logs live; filled by the start's initSetting. */
public class SettingInfo {
	/**
	 * Other names are joined onto this without a separator, hence the trailing '/'.
	 */
	private String gameDir;
	private String gameResDirName;
	private String fileListName;
	/**
	 * The start sets this to "files".
	 */
	private String fileListNameMember;
	/**
	 * Folder under gameDir holding the log file and any crash dumps.
	 */
	private String logDirName;
	private String logFileName;
	/**
	 * Archive name for the zipped log folder.
	 */
	private String logZipName;

	/** Ends in '/'. */
	public String getGameDir() {
		return gameDir;
	}

	public void setGameDir(String gameDir) {
		this.gameDir = gameDir;
	}

	public String getGameResDirName() {
		return gameResDirName;
	}

	public void setGameResDirName(String gameResDirName) {
		this.gameResDirName = gameResDirName;
	}

	public String getFileListName() {
		return fileListName;
	}

	public void setFileListName(String fileListName) {
		this.fileListName = fileListName;
	}

	public String getFileListNameMember() {
		return fileListNameMember;
	}

	public void setFileListNameMember(String fileListNameMember) {
		this.fileListNameMember = fileListNameMember;
	}

	public String getLogDirName() {
		return logDirName;
	}

	public void setLogDirName(String logDirName) {
		this.logDirName = logDirName;
	}

	public String getLogFileName() {
		return logFileName;
	}

	public void setLogFileName(String logFileName) {
		this.logFileName = logFileName;
	}

	public String getLogZipName() {
		return logZipName;
	}

	public void setLogZipName(String logZipName) {
		this.logZipName = logZipName;
	}
}
