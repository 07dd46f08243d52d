/*
 * Sets up the shipped sub-game "subgame1": onCreate runs the base class's setup and then initGame.
 * initSetting names the sub-game folder, gives the AppManager singleton its context and fills the
 * shared SettingInfo with folder and file names.
 */
package f.x;

import android.os.Bundle;

import f.x.sdk.ui.InitSubGameActivity;

/** The start: prepares the shipped sub-game's resources as soon as the screen opens. */
public class MainActivity extends InitSubGameActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initGame();
	}

	@Override
	public void initSetting(boolean isReload) {
		subGameMark = "subgame1";
		subGamePath = subGameMark + "/";
		AppManager appManager = AppManager.getAppManager();
		// This must come before any wake-lock call, because AppManager builds its wake locks from
		// this context.
		appManager.setContext(this);
		SettingInfo settingInfo = appManager.getSettingInfo();
		// The trailing "/" keeps the '/'-ending that SettingInfo promises for gameDir.
		settingInfo.setGameDir(getExternalFilesDir(null).getPath() + "/");
		settingInfo.setGameResDirName("res");
		settingInfo.setFileListName("filelist.json");
		settingInfo.setFileListNameMember("files");
		settingInfo.setLogDirName("log");
		settingInfo.setLogFileName("log.txt");
		settingInfo.setLogZipName("log.zip");
	}
}
