/*
 * Prepares a sub-game's bundled resources before play: it shows a spinning loader and compares the
 * version numbers in v.json and v2.json in assets with the copies in the game resource directory
 * on storage. If either bundled version is newer, it copies the assets over. initGame runs the
 * subclass's initSetting and then initRes, which either goes straight to enterUpdateActivity or
 * checks free space, creates the target directory and loads the file list. Copying handles one
 * list entry at a time, each on a new thread. fileIndex, copySize and errorCount are shared by
 * those threads and by the UI runnables that report progress. After the last entry,
 * enterUpdateActivity zips crash logs if a crash was recorded and then takes a wake lock.
 */
package f.x.sdk.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import f.x.AppManager;
import f.x.R;
import f.x.api.CopyFileListener;
import f.x.tools.DBLog;
import f.x.tools.FileTools;
import f.x.tools.JsonTools;
import f.x.tools.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class InitSubGameActivity extends BaseActivity {
	
	protected String subGameMark=null;	
	/**
	 * Prefix added to every asset name read here, and inserted between the game directory and the
	 * resource directory name, so each sub-game has its own asset folder and its own target
	 * directory.
	 */
	protected String subGamePath=null;	
	/**
	 * Entry names from the asset file list, kept in list order; copyRes2SD walks it by fileIndex,
	 * and an entry followed by one that begins with its text is handled as a directory.
	 */
	private ArrayList<String> assetsFilesList= new ArrayList<String>();
	/**
	 * Index of the entry being copied; it advances only after the current entry is done, so
	 * entries are handled strictly one after another even though each runs on its own thread.
	 */
	private int fileIndex=0;
	/**
	 * Total byte size read from the version file by getResSizeInAssets; every progress percentage
	 * divides by it.
	 */
	long resSizeInAssets=0;
	/**
	 * Running sum of the bytes reported by the copy listener, across all files.
	 */
	long copySize=0;
	/**
	 * Copy failures counted over the whole run, not per file; once the count passes 15 the app
	 * relaunches.
	 */
	int errorCount=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_init);
		// Spins the loading view once per second around its centre; with repeat count 1 it plays
		// twice before the end listener starts it again.
		RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		 LinearInterpolator linearInterpolator = new LinearInterpolator();
		 rotateAnimation.setInterpolator(linearInterpolator);
		 rotateAnimation.setRepeatCount(1);
		 rotateAnimation.setFillAfter(true);
		 rotateAnimation.setDuration(1000);
		 rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// restart the spinner so it keeps rotating
                findViewById(R.id.loading).startAnimation(animation);
			}
		});
		
		findViewById(R.id.loading).startAnimation(rotateAnimation);  
	}
	
	/**
	 * Looks up an asset inside this sub-game's folder, so v.json means subGamePath followed by
	 * v.json.
	 */
	private boolean existsFileInAssestHelper(AssetManager asset,String fileName){
		return FileTools.existsFileInAssest(asset,subGamePath+fileName);
	}
	
	/**
	 * Builds the target directory as game dir from settings, then subGamePath, then the resource
	 * dir name, then a separator; every storage path here appends a name to it, so it must end
	 * with the separator.
	 */
	private String getGameResDirHelper(){
		return AppManager.getAppManager().getSettingInfo().
				getGameDir() +this.subGamePath+ 
				AppManager.getAppManager().getSettingInfo().getGameResDirName() + File.separatorChar;
	}
	
	private InputStream openAssetsHelper(String fileName) throws IOException{
		return getAssets().open(this.subGamePath+fileName);
	}
	@Override
	protected void onPause() {
		super.onPause();
		AppManager.getAppManager().releaseDBWakeLock();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The DB wake lock is held only while the activity is in the foreground; onPause and
		// onDestroy both release it.
		AppManager.getAppManager().acquireDBWakeLock();
	}
	

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getAppManager().releaseDBWakeLock();
	}
	
	/**
	 * initGame calls this with false before initRes reads any settings-based path.
	 */
	public abstract  void initSetting(boolean isReload);
	@Override
	public void initGame(){
			this.initSetting(false);
		    this.initRes();
	}
	/**
	 * Each asset version file is compared with its own counterpart on storage; a missing or
	 * unreadable file counts as 0.
	 */
	private void initRes(){
		int resVer = this.getResVersionInAssets(true);
		int res2Ver = this.getResVersionInAssets(false);
		int lastResVer = this.getResVersionInSDCard(false);
		int last2ResVer = this.getResVersionInSDCard(true);
		
				DBLog.e("getResVersionInAssets"+
						resVer+"+" +   res2Ver                   	
	                   +"getResVersionInSDCard()"
						+ lastResVer+"+"  + last2ResVer
				);
		
		// For example, assets v.json at 5 against storage v.json at 4 starts a copy even when
		// v2.json matches; equal or lower versions go straight to enterUpdateActivity.
		if (resVer > lastResVer || res2Ver > last2ResVer) {
			readyForCopy();
		} else {
			enterUpdateActivity();
		}
		
	}
	
	/**
	 * True when assets have no v2.json, meaning only the small set is bundled.
	 */
	private Boolean isSmall(){
	return  !(existsFileInAssestHelper(getAssets(), "v2.json"));
	
	}

	/**
	 * A true argument reads v.json and false reads v2.json. The result is 0 when the file is
	 * absent, lacks a version key or cannot be read; otherwise the value goes through
	 * Integer.parseInt.
	 */
	private int getResVersionInAssets(Boolean isSmall){
		String fileName = null;
		if(isSmall){
			fileName="v.json";
		}else{
			fileName="v2.json";
		}
		int version = 0;
		
			if (existsFileInAssestHelper(getAssets(), fileName)) {
			try {
				InputStream is =openAssetsHelper(fileName);
				JSONObject jsonObject = JsonTools.inputStream2Json(is);
				if (jsonObject != null) {

					String str = jsonObject.getString("version");
					if (null != str && !"".equals(str)) {
						 version = Integer
								.parseInt(str);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return version;
		
	}
	@Deprecated
	private int getResVersionInAssets(){
		String fileName="v.json";
		String fileName2="v2.json";
		String fileN = null;
		int version = 0;
		if(existsFileInAssestHelper(getAssets(), fileName2) ){
			fileN=fileName2;
		}else if(existsFileInAssestHelper(getAssets(), fileName) ){
			fileN=fileName;
		}
		if (fileN!=null) {
			try {
				InputStream is =openAssetsHelper(fileN);
				JSONObject jsonObject = JsonTools.inputStream2Json(is);
				if (jsonObject != null) {

					String str = jsonObject.getString("version");
					if (null != str && !"".equals(str)) {
						 version = Integer
								.parseInt(str);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return version;
		
	}
	/**
	 * Picks v2.json when assets have it, else v.json, and reads its size value as a long. It also
	 * stores the value in resSizeInAssets so that later progress updates divide by the same total;
	 * the result is 0 when the file is absent or unreadable.
	 */
	private long getResSizeInAssets(){
		String fileName1="v.json";
		String fileName2="v2.json";
		String fileName=fileName1;
		if (existsFileInAssestHelper(getAssets(),fileName2)) {
			fileName=fileName2;
		}
		
		long size = 0;
		
			if (existsFileInAssestHelper(getAssets(), fileName)) {
			try {
				InputStream is =openAssetsHelper(fileName);
				JSONObject jsonObject = JsonTools.inputStream2Json(is);
				if (jsonObject != null) {

					String str = jsonObject.getString("size");
					if (null != str && !"".equals(str)) {
						 size = Long
								.parseLong(str);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		resSizeInAssets=size;
		return size;
		
	}

	
	private void readyForCopy() {
		String fileName="v.json";
	
		// Either version file in assets leads to the copy; v2.json alone is a big resource set.
		if(existsFileInAssestHelper(getAssets(), fileName) || !isSmall()){
		 // Converts bytes to whole megabytes by integer division, so 104857600 gives 100 and
		 // 1048575 gives 0; the result is compared with the available size in the same units.
		 int resSize = (int)(getResSizeInAssets() / 1024 / 1024);
								if (resSize > FileTools
										.getAvailaleSize(getApplicationContext())) {
									// 存储空间不足
									showDiskpaceNoEnough(resSize
											- FileTools
													.getAvailaleSize(getApplicationContext()));
								} else {
									String path = getGameResDirHelper();
									String nomedia = getGameResDirHelper()
											+ ".nomedia";
									File nomediaFile = new File(nomedia);
								File resDir=new File(path);
								// mkdirs builds the whole path; this matters because later entries
								// are created with mkdir, which makes only one level.
								if (!resDir.exists()) {
								resDir.mkdirs();
								}
									// A .nomedia file tells Android's media scanner to skip this
									// directory, so the copied media files are not indexed.
									if (!nomediaFile.exists()) {
										try {
											nomediaFile.createNewFile();
										} catch (IOException e) {
											DBLog.e("\ufffd\ufffd\ufffd\ufffdnomediaFile\u02a7\ufffd\ufffd");
										}
									}		
					    	     // Loads the file list on a background thread, which then starts
					    	     // the copy chain.
					    	     getAssetsFilesListMain();
 
								}
			}
		
		}
	

	/**
	 * A true isBig reads v2.json and false reads v.json, from the target directory, with 0 when
	 * the file is missing or unreadable. The flag runs opposite to getResVersionInAssets, where
	 * true means v.json.
	 */
	private int getResVersionInSDCard(boolean isBig) {
		String fileName = "v.json";
		 if(isBig){
			fileName = "v2.json"; 
		 }
		File versionFile = new File(getGameResDirHelper() + fileName);
		int version = 0;
		if(versionFile.exists()){
		try {
			InputStream is = new FileInputStream(versionFile);
			JSONObject jsonObject = JsonTools.inputStream2Json(is);
			if (jsonObject != null) {

				String str = jsonObject.getString("version");
				if (null != str && !"".equals(str)) {
					version = Integer.parseInt(str);
				}

			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		}
		return version;
	}
	/**
	 * Only the text update is posted to the UI thread; finishCopyProgress and enterUpdateActivity
	 * run on whatever thread calls this method.
	 */
	private void finishCopyCallBack(){
		 finishCopyProgress();
		 runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					TextView textTip = findViewById(R.id.textView2);
					if (textTip != null) {
						textTip.setText(getResources().getString(
								R.string.unzipRes)
								+ "100%");
					}

				}
			});
		 enterUpdateActivity();
	}
	
	/**
	 * Copies one list entry on a new thread and, when that entry is done, calls itself for the
	 * next one, so a run is a chain of short-lived threads that advance fileIndex. Each entry is
	 * handled as a directory, an asset file, or neither.
	 */
	private void copyRes2SD(final String fileName) {
		new Thread() {
			@Override
			public void run() {
				AssetManager am = getAssets();



				String sdFileName = getGameResDirHelper() + fileName;

				// An entry whose successor begins with its text is a directory, for example "img/"
				// followed by "img/a.png", and only the folder is created for it. This depends on
				// the list placing a folder right before its contents.
				if (fileIndex + 1 < assetsFilesList.size()
						&& assetsFilesList.get(fileIndex + 1).startsWith(
								assetsFilesList.get(fileIndex))) {
					File folder = new File(sdFileName);
					if (!folder.exists()) {
						// mkdir makes one level only, so the parent must already exist from an
						// earlier entry or from readyForCopy.
						folder.mkdir();
					}
					fileIndex++;
					if (fileIndex < assetsFilesList.size()) {
						// 复制下一个文件
						DBLog.v("" + fileIndex);
						copyRes2SD(assetsFilesList.get(fileIndex));
					} else {
						finishCopyCallBack();
					}
				} else if (existsFileInAssestHelper(am, fileName)) {
					try {
						// The listener callbacks drive the chain: onFinish moves on to the next
						// entry and onError retries the same one.
						FileTools.copyFile(openAssetsHelper(fileName),
								sdFileName, new CopyFileListener<String>() {

									@Override
									public void onError(String savePath) {

										// the UI runs later: it takes this failure's count, not the counter then
										final int count = ++errorCount;
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												// At count 16, the sixteenth failure, the app
												// relaunches from its launch intent and the process
												// ends; earlier failures only show a toast with the
												// count.
												if (count > 15) {

													Toast.makeText(
															getApplicationContext(),
															"\ufffd\ufffd\u02bc\ufffd\ufffd\u02a7\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u03f7\ufffd\ufffd",
															Toast.LENGTH_SHORT)
															.show();
													Intent i = getBaseContext()
															.getPackageManager()
															.getLaunchIntentForPackage(
																	getBaseContext()
																			.getPackageName());
													// With FLAG_ACTIVITY_CLEAR_TOP, if the launch
													// activity is already in the task, the activities
													// above it are cleared and it comes to the top.
													i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
													startActivity(i);
													Cocos2dxHelper
															.terminateProcess();

												} else {
													Toast.makeText(
															getApplicationContext(),
															"\ufffd\ufffd\u02bc\ufffd\ufffd\u02a7\ufffd\u0723\ufffd+"
																	+ count
																	+ "\ufffd\u03a3\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u00b3\ufffd\ufffd\u0521\ufffd\ufffd\ufffd\ufffd\u053a\ufffd...",
															Toast.LENGTH_SHORT)
															.show();
												}

											}
										});

										// Retries the same entry, since fileIndex is unchanged;
										// from the sixteenth failure on no retry starts here.
										if (errorCount <= 15) {
											copyRes2SD(assetsFilesList
													.get(fileIndex));
										}

									}

									@Override
									public void onCreate(int all,
											String savePath) {
									}

									@Override
									public void update(long completed,
											String savePath) {

										// the UI runs later: it takes the total at this update
										final long copied = copySize += completed;
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												TextView textTip = findViewById(R.id.textView2);
												if (textTip != null) {
													DBLog.e("resSizeInAssets:"
															+ resSizeInAssets);
													DBLog.e("copyedSize"
															+ completed);
													// This is the percentage of the bytes copied so far,
													// over all files, against the size in v.json or
													// v2.json. For example, 52428800 of 104857600 gives
													// 50. Anything above 99 shows as 100.
													double p = ((copied * 100.0) / resSizeInAssets);
													DBLog.e("" + p);
													if (p > 99) {
														p = 100;
													}
													textTip.setText(getResources()
															.getString(
																	R.string.unzipRes)
															+ ((int) (p)) + "%");
												}

											}
										});

									}

									@Override
									public void onFinish(String savePath) {

										DBLog.e(""
												+ savePath);
										DBLog.e(""
												+ fileIndex);
										// Advances only once this file is fully written, so the
										// next thread starts on the next entry.
										fileIndex++;
										if (fileIndex < assetsFilesList.size()) {
											// 复制下一个文件
											copyRes2SD(assetsFilesList
													.get(fileIndex));
										} else {
											finishCopyCallBack();
										}

									}


								});
					} catch (IOException e) {
						e.printStackTrace();
					}

				} else {
					// empty dir
					DBLog.e(" a empty dir");
					// An entry that is neither a prefix of the next entry nor an asset file is
					// taken as an empty folder, such as a final "fonts/" with nothing listed after
					// it.
					File folder = new File(sdFileName);
					if (!folder.exists()) {
						folder.mkdir();
					}
					fileIndex++;

					if (fileIndex < assetsFilesList.size()) {
						// 复制下一个文件
						DBLog.e("" + fileIndex);
						copyRes2SD(assetsFilesList.get(fileIndex));
					} else {
						finishCopyCallBack();
					}
				}
			}

		}.start();

	}
	
	/**
	 * Zips any crash logs first, then takes the app wake lock; this runs both when no copy is
	 * needed and after the last copy.
	 */
	public void enterUpdateActivity() {
		 checkIsCrashed();
		 AppManager.getAppManager().acquireWakeLock();
	}
	

	

	/**
	 * missingSize fills the %1$s slot of the message. The positive button reruns initRes, which
	 * reads the versions and free space again, so the user can free storage and retry; the other
	 * button uses endGameOnClickListener.
	 */
	private void showDiskpaceNoEnough(double missingSize) {
		// missingSize is in MB
		String strFormat = "\ufffd\u6d22\ufffd\u8c78\ufffd\u057c\u4cbb\ufffd\u38e8SD\ufffd\ufffd\ufffd\u06b4\u6cbb\ufffd\u38ec\ufffd\ufffd\ufffd\ufffdSD\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd\u03f7\u0524\ufffd\ufffd\ufffd\u3e7b\ufffd\ufffd\ufffd\ufffd\u0534\ufffd\u057c\u4863\ufffd\ufffd\ufffd\ufffd\ufffd\u03b0\ufffd\u05f0\ufffd\ufffd\u053c\ufffd\ufffd\ufffd\ufffd\u04aa%1$s M\ufffd\ufffd\ufffd\u033f\u057c\u48e1";
		strFormat = String.format(strFormat, missingSize);
		confirm(
				 new DialogInterface.OnClickListener() {
					@Override
						public void onClick(DialogInterface dialog, int which) {
							
							initRes();
						}									
				  }, 
				  new endGameOnClickListener(),
				"\ufffd\ufffd\u02be",
				strFormat,
                "\ufffd\ufffd\ufffd\ufffd", 
                "\ufffd\u02f3\ufffd"  
		   );
	}
	
	/**
	 * Reads the list file named in settings from this sub-game's assets, takes the array under the
	 * member named in settings and appends each entry in order. Parsing runs off the UI thread.
	 * The first copy is then started from the UI thread at the current fileIndex, which is 0 on a
	 * first run, and copyRes2SD moves the work to its own thread.
	 */
	private void getAssetsFilesListMain() {
		
		new Thread() {

			@Override
			public void run() {
				try {
					InputStream ip = openAssetsHelper(AppManager.getAppManager().getSettingInfo()
							.getFileListName());
					JSONObject jsonObject = JsonTools.inputStream2Json(ip);
					if (jsonObject != null) {
						try {
							JSONArray fileListArray = jsonObject
									.getJSONArray(AppManager.getAppManager().getSettingInfo()
											.getFileListNameMember());
							int len = fileListArray.length();

							for (int i = 0; i < len; i++) {
								DBLog.v(Integer.toString(i));
								assetsFilesList.add(fileListArray
										.getString(i));
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				
                runOnUiThread(new Runnable(){
					
					@Override
					public void run() {
						copyRes2SD(assetsFilesList.get(fileIndex));
					}
                	
                });

			}
		}.start();
	}

	// back and menu keys are swallowed while resources are prepared
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_MENU:
			
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reads the crash flag from the Cocos2dxPrefsFile preferences. Only the value "1" together
	 * with at least one .dmp file in the log directory leads to zipping every file there into the
	 * game dir plus the log zip name. The log directory is then deleted; the returned value is
	 * false on every path.
	 */
	public boolean checkIsCrashed() {
		boolean isCrashed = false;
		
		SharedPreferences prefs = getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
		String hasCrash = prefs.getString("crash", "");
		String logDirectoryName =AppManager.getAppManager().getSettingInfo().getLogDirName();
		String logDirectoryPath =AppManager.getAppManager().getSettingInfo().getGameDir()+logDirectoryName + File.separatorChar;
		if (hasCrash != null && "1".equals(hasCrash)) {
			if (checkHasDmp(logDirectoryPath)) {
				try {
					ArrayList<File> fileList = FileTools.refreshFileList(logDirectoryPath);
					AppManager.getAppManager().getSettingInfo().
							getLogFileName();
					String zipName=AppManager.getAppManager().getSettingInfo().
							getLogZipName();
					String zipFile=AppManager.getAppManager().getSettingInfo().
							getGameDir()+zipName;
					// The log directory is deleted only after zipFiles returns, and any exception
					// skips the delete.
					ZipUtils.zipFiles(fileList, new File(zipFile));
					DBLog.e("zipFile"+zipFile);
					File logDirectoryFile = new File(logDirectoryPath);
					if (logDirectoryFile.exists()) {
						FileTools.delete(logDirectoryFile);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return isCrashed;
	}

	/**
	 * True when any file listed under logPath ends in .dmp; the loop keeps going so that every
	 * match is logged, and a null list from refreshFileList gives false.
	 */
	public boolean checkHasDmp(String logPath) {
		boolean hasDmp = false;
		ArrayList<File> fileList = FileTools.refreshFileList(logPath);
		if (fileList != null) {
			for (int i = 0; i < fileList.size(); i++) {
				File file = fileList.get(i);
				String fileName = file.getName();
				if (fileName.endsWith(".dmp")){
					DBLog.e(fileName);
					hasDmp = true;
				}
			}
			return hasDmp;
		}
		return false;
	}
}
