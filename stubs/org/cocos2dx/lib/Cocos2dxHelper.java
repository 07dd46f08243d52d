/*
 * Stand-in for the cocos2d-x engine's helper: the engine is not rebuilt here. Only the member that
 * this project calls is present.
 */
package org.cocos2dx.lib;

public class Cocos2dxHelper {
	/** Ends this process. */
	public static void terminateProcess() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
