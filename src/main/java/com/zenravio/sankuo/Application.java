/*
 * Bridges the game engine and a platform object. Script calls arrive in invokeFunction and are
 * dispatched by name hash, mostly to the Platform. Actions posted through putAction are queued and
 * replayed in beforeFrameProcess before each frame. initMoudle reads the channel number, clears
 * cached resources on a version change, and only then creates the Platform. Pausing drops the
 * frame rate to 1, and resuming restores the saved rate.
 */
package com.zenravio.sankuo;

import android.net.wifi.WifiManager;

import engine6.adapter.AdaApplication;
import engine6.adapter.AdaContext;
import engine6.adapter.AdaManager;
import engine6.adapter.AdaResource;
import engine6.common.ObjQueue;
import engine6.common.ObjVector;
import engine6.engine.GsConfig;
import engine6.engine.detail.ScriptObj;
import engine6.extend.DataStore;
import engine6.game.GameScreen;

import java.io.InputStream;

import platform.Actionable;
import platform.Platform;

public class Application extends AdaApplication implements Actionable {	
	public Platform platform;
	public GameScreen gameManager;
	public int savedFramesPerSecond;	
	public ObjQueue actionQueue = new ObjQueue();		

	/**
	 * Returns null for any non-array type, and otherwise an array of each element's string form.
	 */
	public final Object[] scriptObjToStrings(ScriptObj scriptObj) {
		// 5 is the array type
		if (scriptObj.type() != 5) return null;
		ObjVector oAry = scriptObj.getAry();
		Object[] oStr = new Object[oAry.size()];		
		for (int i = 0; i < oAry.size(); i++) {					
			oStr[i] = ((ScriptObj)oAry.get(i)).toString();
		}	
		return oStr;
	}

	@Override
	public void beforeFrameProcess() {		 	
		// putAction takes the same lock, so producers block until the whole queue is drained.
		synchronized (actionQueue) {
			while (actionQueue.size() > 0) {
				doAction((Object[])actionQueue.removeFirst());
			}
		}
	}

	/**
	 * The first element names the command, and unknown commands are ignored.
	 */
	public void doAction(Object[] action) {
		String command = (String)action[0];
		if (command.equals("InitializeConfig")) {		
			// Arguments come in triples of name, type and value, e.g.
			// {"InitializeConfig","Sound","Boolean","true"} sets Sound to true. Unknown types are
			// skipped, and a non-integer Number throws.
			for (int i = 1; i < action.length; i += 3) {	
				String varName = (String)action[i];
				String varType = (String)action[i + 1];
				String varValue = (String)action[i + 2];
				if (varType.equals("Boolean")) {
					GsConfig.setBoolean(varName, Boolean.parseBoolean(varValue));
				} else if (varType.equals("Number")) {
					GsConfig.setNumber(varName, Integer.parseInt(varValue));
				} else if (varType.equals("String")) {
					GsConfig.setString(varName, varValue);
				}				
			}					
		} else if (command.equals("RestartGame")) {
			gameManager.restartGame();		
		} else if (command.equals("ExitGame")) {
			gameManager.exitGame();			
		}
	}

	@Override
	public void exitConfirm() {  
		// When the flag is set, the platform handles exit instead of the default confirmation.
		if (GsConfig.getBoolean("AppWillCheckExit")) {
			platform.doAction("Exit", null);
		} else {
			super.exitConfirm();
		}  
	}  

	/**
	 * The inverse of scriptObjToStrings, and every element must be a String.
	 */
	public final ScriptObj stringsToScriptObj(Object[] str) {
		ObjVector oAry = new ObjVector();
		for (int i = 0; i < str.length; i++) {
			oAry.append(new ScriptObj((String)str[i]));
		}
		return new ScriptObj(oAry);				
	}

	@Override
	public AdaManager getAdaManager(AdaContext context) {
		// Kept so doAction can restart or exit the game.
		gameManager = new GameScreen(this, context);
		return gameManager;
	}

	@Override
	public void initMoudle() {        

		try {			
			// The resource holds the number as text and is trimmed before parsing. Any failure,
			// such as a missing resource or bad text, falls back to channel 1.
			InputStream inputstream = AdaResource.getResourceContent("channel");
			byte bytes[] = new byte[inputstream.available()];
			inputstream.read(bytes);
			inputstream.close();
			GsConfig.setNumber("Channel", Integer.parseInt(new String(bytes).trim()));  
		} catch (Exception e) {
			GsConfig.setNumber("Channel", 1);
		}		

		DataStore.select("clearversion");
		DataStore.exists();
		ScriptObj scriptObj = DataStore.getValue("version");
		// clear cached resources when the stored version differs
		if (scriptObj == null || scriptObj.getNum() != 3) {
			AdaResource.clearBaseDirectory();
			DataStore.setValue("version", new ScriptObj(3));
			DataStore.save();
		}

		GsConfig.setNumber("OS", 1);  
		platform = new Platform(this, this);
	}

	@Override
	public boolean invokeFunction(String name, Object input, Object output) {
		ScriptObj[] ins = (ScriptObj[])input;
		ScriptObj out = (ScriptObj)output;
		// dispatch on the hash of the function name
		switch (name.hashCode()) {
			case -1626702538:				
				out.setNum(platform.getState());	
				return true;
			case -65120089:
				// ins[0] names the action and ins[1] must be an array, which is converted to its
				// arguments.
				platform.doAction(ins[0].getStr(), scriptObjToStrings(ins[1]));
				return true;
			case -542156326:				
				out.set(stringsToScriptObj(platform.getResult()));
				return true;
			case -1416707117:
				out.setNum(3);
				return true;
			case 1959477130:
				try {
					WifiManager manager = (WifiManager)getSystemService(WIFI_SERVICE);
					// Colons become underscores, e.g. "aa:bb:cc" becomes "aa_bb_cc". Any exception
					// yields an all-zero value in the same format.
					out.setStr(manager.getConnectionInfo().getMacAddress().replaceAll(":", "_"));
				} catch (Exception e) {
					out.setStr("00_00_00_00_00_00");
				}
				return true;
			default:
				return false;
		}
	}

	@Override
	public void onDestroy() {  
		platform.destroy();
		super.onDestroy();    	
	}

	@Override
	public void onPause() {		
		// Saved so onResume can restore it.
		savedFramesPerSecond = GsConfig.getNumber("FramesPerSecond");
		GsConfig.setNumber("FramesPerSecond", 1);
		super.onPause();
	}

	@Override
	public void onResume() {
		// Zero means nothing was saved, so the current rate is kept.
		if (savedFramesPerSecond > 0) {
			GsConfig.setNumber("FramesPerSecond", savedFramesPerSecond);
		}
		// Guards against a resume before initMoudle has created the platform.
		if (platform != null) {
			platform.doAction("Pause", null);
		}
		super.onResume();
	}

	@Override
	public void putAction(Object[] action) {
		synchronized (actionQueue) {
			actionQueue.appendLast(action);
		}
	}
}
