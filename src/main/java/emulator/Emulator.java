/*
 * Game-side subclass of the application shell. It sets a few config values when the module starts
 * and supplies a GameScreen as the manager. It answers a small set of script functions and, before
 * each frame, drains queued commands into doAction.
 */
package emulator;

import engine6.adapter.AdaApplication;
import engine6.adapter.AdaContext;
import engine6.adapter.AdaManager;
import engine6.common.ObjQueue;
import engine6.engine.GsConfig;
import engine6.engine.detail.ScriptObj;
import engine6.game.GameScreen;

public class Emulator extends AdaApplication
{
	/**
	 * Each entry is cast to Object[] when drained, so any other type in the queue throws
	 * ClassCastException on the frame thread.
	 */
	public ObjQueue commandQueue = new ObjQueue();
	
	@Override
	public void beforeFrameProcess()
	{
		// The lock is held for the whole drain, so code adding under the same lock waits until
		// every queued entry has been handled.
		synchronized (commandQueue)
		{
	    	while (commandQueue.size() > 0)
	    	{
	    		doAction((Object[]) commandQueue.removeFirst());
			}
		}
	}

	@Override
	public AdaManager getAdaManager(AdaContext context)
	{
		return new GameScreen(this, context);
	}

	@Override
	public void initMoudle()
	{
		GsConfig.setBoolean("Emulator", true);
		GsConfig.setNumber("Agent", 500);
		GsConfig.setNumber("Channel", 1);
		GsConfig.setNumber("OS", 1);
	}

	@Override
	public boolean invokeFunction(String function, Object param, Object local)
	{
		ScriptObj[] argList = (ScriptObj[]) param;
		ScriptObj result = (ScriptObj) local;
		// Script functions are matched by the hash code of their name
		switch (function.hashCode())
		{
		case 1959477130:
			result.setStr("00_00_00_00_00_00");
			return true;
		case -65120089:
			return true;
		case -542156326:
			result.set(null);
			return true;
		case -1626702538:
			result.setNum(2);
			return true;
		case -1416707117:
			result.setNum(999);
			return true;
		}
		// False means no case matched and result was left untouched.
		return false;
	}

	public void doAction(Object[] actionData)
	{
        
	}
}
