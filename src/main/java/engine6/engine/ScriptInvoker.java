/*
 * Connects scripts to the engine. startScript keeps one ScriptThread running at a time, and
 * invokeFunction serves the built-in functions that a running script calls. It picks a case by the
 * hash code of the function name and reads arguments by position from the ScriptObj array. Each
 * case either acts on engine singletons (DrawCommands, MusicTrack, KeyState, TouchTracker,
 * DataStore, DataTable) and returns null, or writes the one shared returnValue and returns it.
 * Custom objects are recorded with this invoker attached, and drawCustom draws them later. Pause,
 * resume, dispose and callScript act only on the current runner.
 */
package engine6.engine;

import engine6.adapter.AdaEGL11;
import engine6.adapter.AdaResource;
import engine6.common.IntVector;
import engine6.common.ObjQueue;
import engine6.common.ObjVector;
import engine6.common.ScriptUtil;
import engine6.engine.detail.DrawCommand;
import engine6.engine.detail.ScriptObj;

/**
 * One invoker serves one game manager and at most one live script thread at a time. startScript
 * replaces the thread, and the other control methods look at the runner field before acting on it.
 */
public class ScriptInvoker {
	/**
	 * Supplies platform lookups, gravity values, input switches and the restart and exit calls
	 * used by invokeFunction.
	 */
	public GsManager gameManager;
	/**
	 * The script thread started most recently. It stays set after it dies or is killed, so each
	 * user checks isAlive or isPaused instead of testing only for null.
	 */
	public ScriptThread runner;
	/**
	 * Every call that produces a value writes into this one object and returns it, so each result
	 * is overwritten by the next such call. A caller must read the value before invoking another
	 * function.
	 */
	public ScriptObj returnValue = new ScriptObj();

	public ScriptInvoker(GsManager gameManager) {
		this.gameManager = gameManager;
	}
	
	/**
	 * Kills any live thread before spawning a new one, so two scripts never run through this
	 * invoker together. The three int parameters go to the new thread, and load(name) is called
	 * only after the runner field points at it.
	 */
	public final void startScript(String name, int param1, int param2, int param3) {
		if (runner != null && runner.isAlive()) {
			runner.kill();
		}
		runner = ScriptThread.spawn(this, param1, param2, param3, false);
		runner.load(name);
	}
	
	/**
	 * Stops the script only. The runner field keeps the dead thread, and the isAlive test makes a
	 * second dispose call do nothing.
	 */
	public final void dispose() {
		if (runner != null && runner.isAlive()) {
			runner.kill();
		}
	}
	
	/**
	 * Checks the paused state first so an already paused thread is not paused again. With no
	 * runner, nothing happens.
	 */
	public final void pause() {
		if (runner != null && !runner.isPaused()) {
			runner.pause();
		}
	}
	
	/**
	 * Forwards to GsManager.requestPlatform. Scripts reach it through the built-in case 681844558.
	 */
	public final boolean hasResource(String platformKey) {
		return this.gameManager.requestPlatform(platformKey);
	}
	
	/**
	 * May return null. The built-in case -1223786435 turns null into a cleared returnValue.
	 */
	public final String platformProperty(String key) {
		return this.gameManager.platformProperty(key);
	}
	
	/**
	 * A null string clears returnValue instead of storing null. The key-name query relies on this.
	 */
	public final void setReturnString(String str) {
		if (str != null) {
			this.returnValue.setStr(str);
		} else {
			this.returnValue.clear();
		}
	}
	
	/**
	 * Runs a function on the live script thread and returns what that thread returns. With no live
	 * runner, throw null raises a NullPointerException, so callers must have called startScript
	 * first.
	 */
	public final ScriptObj callScript(String functionName, ScriptObj[] args) {
		if (runner != null && runner.isAlive()) {
			return this.runner.call(functionName, args);
		}
		throw null;
	}
	
	/**
	 * The mirror of pause: resumes only a thread that reports itself paused.
	 */
	public final void resume() {
		if (runner != null && runner.isPaused()) {
			runner.resume();
		}
	}
	
	// replaces the bits of original selected by mask at bitPos with value
	public final int setBits(int original, int bitPos, int mask, int value) {
		// Example: original 240 (0b11110000), bitPos 4, mask 15, value 3 gives 240 & ~240 = 0,
		// then 0 | 48 = 48. The field is cleared first, then the shifted value is ORed in.
		return (original & ~(mask << bitPos)) | (value << bitPos);
	}
	
	/**
	 * Draws a DrawCommand recorded through the custom-object path. dc.target must be a String. Its
	 * hash code chooses one of two SpriteImage calls, and any other name raises EngineException
	 * code 3.
	 */
	public void drawCustom(AdaEGL11 gl, DrawCommand dc) {
		// The cast throws ClassCastException if target is not a String, for example when a
		// non-custom command reaches this method.
		int hashCode = ((String) dc.target).hashCode();
		if (hashCode != -1128444550) {
			if (hashCode != -987316338) {
				throw new EngineException(3, "Don't find customDraw: " + dc.target);
			}
			// arg0 is resolved through ScriptUtil.getScriptObj and must hold a SpriteDef. arg1 to
			// arg4 pass through as ints.
			SpriteImage.drawNinePatch(gl, ((engine6.extend.SpriteDef)ScriptUtil.getScriptObj(dc.arg0).getObj()).getDef(), dc.arg1, dc.arg2, dc.arg3, dc.arg4);
		} else {
			// Same sprite lookup as the other branch, but this call takes one more int argument,
			// arg5.
			SpriteImage.drawScaled(gl, ((engine6.extend.SpriteDef)ScriptUtil.getScriptObj(dc.arg0).getObj()).getDef(), dc.arg1, dc.arg2, dc.arg3, dc.arg4, dc.arg5);
		}
	}
	
	// reads the bits of value selected by mask at bitPos
	public final int getBits(int value, int bitPos, int mask) {
		// Shift binds tighter than &, so this computes value & (mask << bitPos). Example: value
		// 0x1234, bitPos 4, mask 15 gives 0x30 >> 4 = 3. The shift keeps the sign, so a field that
		// includes bit 31 comes back negative.
		return (value & mask << bitPos) >> bitPos;
	}
	
	/**
	 * Arguments are read by fixed position without length checks, so a call with too few arguments
	 * fails with ArrayIndexOutOfBoundsException. The runner parameter, not the field, is used for
	 * idle checks and actor ticks. An unknown name raises EngineException code 2.
	 */
	public ScriptObj invokeFunction(ScriptThread runner, String name, ScriptObj[] args) {
		// Used only as the loop counter of the split case.
		int index = 0;
		// built-in functions are dispatched by the hash code of their name
		switch (name.hashCode()) {
		case -2110871157:
			DrawCommands.setLayerVisible(args[0].getNum(), args[1].getBol());
			return null;
		case -2061096091:
			// The third argument is a length, not an end index. With start 2 and length 3 this
			// reads characters 2 to 4, and an out-of-range pair throws
			// StringIndexOutOfBoundsException.
			this.returnValue.setStr(args[0].getStr().substring(args[1].getNum(), args[1].getNum() + args[2].getNum()));
			return returnValue;
		case -2055969699:
			this.returnValue.setObj(new engine6.extend.AnimPlayer(args[0].getStr(), args[1].getNum(), args[2].getNum()));
			return returnValue;
		case -2055444833:
			DrawCommands.startMask();
			return null;
		case -2055247305:
			ScriptUtil.setSeed(args[0].getNum());
			return null;
		case -2055247304:
			ScriptUtil.setRandomSeed(args[0].getNum(), args[1].getNum());
			return null;
		case -2001811379: {
			// String.split treats the separator as a regular expression and drops trailing empty
			// strings. The vector gets one spare slot beyond the piece count.
			String[] subStr = args[0].getStr().split(args[1].getStr());
			ObjVector objs = new ObjVector(subStr.length + 1);
			for (; index < subStr.length; index++) {
				objs.append(new ScriptObj(subStr[index]));
			}
			this.returnValue.setAry(objs);
			return returnValue;
		}
		case -1966667477:
			returnValue.setNum(ScriptUtil.nextRandom(args[0].getNum()));
			return returnValue;
		case -1966667476:
			returnValue.setNum(ScriptUtil.nextRandomFrom(args[0].getNum(), args[1].getNum()));
			return returnValue;
		case -1934672952: {
			// The actor's tick result is stored before update runs, so the returned number
			// reflects the state before the update.
			engine6.extend.Actor actor = (engine6.extend.Actor)args[0].getObj();
			this.returnValue.setNum(actor.tick(runner));
			actor.update();
			return returnValue;
		}
		case -1934672950: {
			engine6.extend.Actor actor = (engine6.extend.Actor)args[0].getObj();
			// Same as the previous case, but the actor is moved before it ticks.
			actor.moveTo(args[1].getNum(), args[2].getNum());
			this.returnValue.setNum(actor.tick(runner));
			actor.update();
			return returnValue;
		}
		case -1905666138:
			MusicTrack.playMusic(args[0].getStr(), true);
			return null;
		case -1905666137:
			MusicTrack.playMusic(args[0].getStr(), args[1].getBol());
			return null;
		case -1840651903:
			// The two-argument form translates with z set to 0.
			DrawCommands.addTranslate(args[0].getNum(), args[1].getNum(), 0);
			return null;
		case -1840651902:
			DrawCommands.addTranslate(args[0].getNum(), args[1].getNum(), args[2].getNum());
			return null;
		case -1819965287:
			// Key queries answer only while the runner is idle. Otherwise they give a cleared
			// value, false or 0, so scripts see no input while they are busy.
			if (runner.isIdle()) {
				setReturnString(KeyState.keyNames[KeyState.getFirstPressedKey()]);
			} else {
				this.returnValue.clear();
			}
			return returnValue;
		case -1819965286:
			if (runner.isIdle()) {
				returnValue.setBol(KeyState.isKeyDown(KeyState.getKeyCode(args[0].getStr())));
			} else {
				returnValue.setBol(false);
			}
			return returnValue;
		case -1819965284:
			if (runner.isIdle()) {
				returnValue.setBol(KeyState.isKeyRepeat(KeyState.getKeyCode(args[0].getStr()), args[1].getNum(), args[2].getNum()));
			} else {
				returnValue.setBol(false);
			}
			return returnValue;
		case -1759097887:
			DrawCommands.addLine(args[0].getNum(), args[1].getNum(), args[2].getNum(), args[3].getNum());
			return null;
		case -1715672257:
			// type 3 holds a string
			if (args[0].type() == 3) {
				// Builds the Num from the string when the argument holds a string. Any other type
				// is read as a number.
				this.returnValue.setObj(new engine6.extend.Num(args[0].getStr()));
			} else {
				this.returnValue.setObj(new engine6.extend.Num(args[0].getNum()));
			}
			return returnValue;
		case -1700757821:
			((engine6.extend.AnimPlayer)args[0].getObj()).clearEvents();
			return null;
		case -1700757819:
			((engine6.extend.AnimPlayer)args[0].getObj()).addSimpleEvent(
				args[1].getStr(),
				args[2].getStr());
			return null;
		case -1700757817:
			((engine6.extend.AnimPlayer)args[0].getObj()).addEvent(args[1].getStr(),
				args[2].getNum(),
				args[3].getStr(),
				args[4].getNum());
			return null;
		case -1538362817:
			DrawCommands.stopMask();
			return null;
		case -1393276954:
			returnValue.setObj(new ObjQueue());
			return returnValue;
		case -1320569657:
			engine6.extend.DataStore.removeValue(args[0].getStr());
			return null;
		case -1315400471:
			returnValue.setBol(AdaResource.resourceIsExist(args[0].getStr()));
			return returnValue;
		case -1233137423:
			returnValue.setNum(gameManager.getGravityX());
			return returnValue;
		case -1233136462:
			returnValue.setNum(gameManager.getGravityY());
			return returnValue;
		case -1233135501:
			returnValue.setNum(gameManager.getGravityZ());
			return returnValue;
		case -1223786435: {
			String property = platformProperty(args[0].getStr());
			if (property != null) {
				returnValue.setStr(property);
			} else {
				returnValue.clear();
			}
			return returnValue;
		}
		case -1220648455:
			// One boolean switches both key input and touch input.
			this.gameManager.setInputEnabled(args[0].getBol());
			this.gameManager.setTouchEnabled(args[0].getBol());
			return null;
		case -1163155950:
			// Restart sequence: frame advance, draw list, animation, image, music, script and
			// table caches are all cleared, and the collector is asked to run before restartGame.
			// The restarted game therefore begins with empty caches.
			GsManager.advanceFrame();
			DrawCommands.reset();
			Animation.flushCache();
			SpriteImage.clearCache();
			MusicTrack.clearCache();
			ScriptThread.clearCache();
			DataTable.clearTables();
			System.gc();
			gameManager.restartGame();
			return null;
		case -1149837685:
			DrawCommands.setLayer(args[0].getNum());
			return null;
		case -1135134035:
			returnValue.setObj(new engine6.extend.StyledText(args[0].getStr(), args[1].getNum(), args[2], args[3].getNum(),
				args[4].getNum(), args[5].getNum()));
			return returnValue;
		case -1135134034:
			returnValue.setObj(new engine6.extend.StyledText(args[0].getStr(), (engine6.extend.AnimPlayer)args[1].getObj(), args[2].getNum(),
				args[3], args[4].getNum(), args[5].getNum(), args[6].getNum()));
			return returnValue;
		case -1134532119:
			((ObjQueue)args[0].getObj()).appendFirst(new ScriptObj(args[1]));
			returnValue.set(args[1]);
			return returnValue;
		case -1071332756:
			// The element is cast to ScriptObj, so the queue must hold only ScriptObj entries, as
			// the append cases store.
			returnValue.set((ScriptObj)((ObjQueue)args[0].getObj()).removeLast());
			return returnValue;
		case -1045834073: {
			// The same pressed state is written for the key code and for the action index mapped
			// from it, so both views of the key agree.
			int keyCode = KeyState.getKeyCode(args[0].getStr());
			boolean pressed = args[1].getBol();
			KeyState.setKeyState(keyCode, pressed);
			KeyState.setKeyState(KeyState.getActionIndex(keyCode), pressed);
			return null;
		}
		case -1042738811:
			// Adds a clip rectangle with fixed values 0, 0, -1, -1 in place of the script-supplied
			// rectangle used by case 123695623.
			DrawCommands.addClipRect(0, 0, -1, -1);
			return null;
		case -903520643:
			((engine6.extend.AnimPlayer)args[0].getObj()).setFrame(args[1].getNum());
			return null;
		case -901910669:
			returnValue.setNum(((ObjQueue)args[0].getObj()).size());
			return returnValue;
		case -897212307:
			Animation.load(args[0].getStr()).drawAllTracks(-1, null);
			return null;
		case -863633313:
			returnValue.setBol(engine6.extend.DataStore.exists());
			return returnValue;
		case -857510773:
			this.returnValue.setStr(engine6.extend.Num.format((engine6.extend.Num)args[0].getObj(), args[1].getNum()));
			return returnValue;
		case -816500179: {
			engine6.extend.AnimPlayer player = (engine6.extend.AnimPlayer)args[0].getObj();
			this.returnValue.setNum(player.frameIndex);
			return returnValue;
		}
		case -807672899:
			// Searches from the start index given in args[2]. Returns -1 when the text is not
			// found.
			this.returnValue.setNum(args[0].getStr().indexOf(args[1].getStr(), args[2].getNum()));
			return returnValue;
		case -804281613:
			returnValue.setNum(ScriptUtil.currentTimeSeconds());
			return returnValue;
		case -764115704:
			((engine6.extend.Actor)args[0].getObj()).setDisabled(!args[1].getBol());
			return null;
		case -518063318: {
			// The fourth constructor argument takes args[1] and the third takes args[2], with the
			// last flag false. Case -53911334 is the same with the flag true.
			engine6.extend.SpriteDef def = new engine6.extend.SpriteDef(args[0].getStr(), -1, args[2].getNum(), args[1].getNum(),
				false);
			this.returnValue.setObj(def);
			return returnValue;
		}
		case -498610017:
			if (runner.isIdle() && !engine6.extend.Actor.isCurrentActive()) {
				// Gestures are reported only when the runner is idle and no actor is currently
				// active. Otherwise the result is 0. Case 359159638 reads the gesture without
				// these checks.
				returnValue.setNum(TouchTracker.getGesture());
			} else {
				returnValue.setNum(0);
			}
			return returnValue;
		case -455417496:
			if (args[0].getStr() != null) {
				// replaceAll treats args[1] as a regular expression and args[2] as a replacement
				// pattern. A null source string clears the result instead.
				this.returnValue.setStr(args[0].getStr().replaceAll(args[1].getStr(), args[2].getStr()));
			} else {
				this.returnValue.clear();
			}
			return returnValue;
		case -381918848:
			DrawCommands.addRectFill(args[0].getNum(), args[1].getNum(), args[2].getNum(), args[3].getNum());
			return null;
		case -371755117:
			DrawCommands.addColorIndex(args[0].getNum());
			return null;
		case -371755115:
			DrawCommands.addColorRgb(args[0].getNum(), args[1].getNum(), args[2].getNum());
			return null;
		case -299064051:
			DrawCommands.addRectOutline(args[0].getNum(), args[1].getNum(), args[2].getNum(), args[3].getNum());
			return null;
		case -295214299:
			// The draw list is reset before the named script function runs synchronously with no
			// arguments. forcePaint then runs with only the commands recorded since that reset
			// queued.
			DrawCommands.reset();
			callScript(args[0].getStr(), null);
			this.gameManager.context.forcePaint();
			return null;
		case -277064392:
			DrawCommands.defineMask();
			return null;
		case -243992126:
			this.returnValue.setNum(engine6.extend.Num.toInt((engine6.extend.Num)args[0].getObj()));
			return returnValue;
		case -216355528:
			returnValue.setNum(DataTable.itemCount(args[0].getNum()));
			return returnValue;
		case -210896415:
			this.gameManager.exitGame();
			return null;
		case -185436286: {
			engine6.extend.Actor actor = new engine6.extend.Actor(args[0].getStr(), args[1].getNum(), args[2].getNum());
			this.returnValue.setObj(actor);
			return returnValue;
		}
		case -185436285: {
			engine6.extend.Actor actor = new engine6.extend.Actor(args[0].getNum(), args[1].getNum(), args[2].getNum(), args[3].getNum());
			this.returnValue.setObj(actor);
			return returnValue;
		}
		case -136516173:
			returnValue.setObj(new engine6.extend.SpriteDef(args[0].getStr(), args[1].getNum(), args[2].getNum(), 0, false));
			return returnValue;
		case -128116137:
			DrawCommands.addAdditiveBlend(args[0].getBol());
			return null;
		case -73412601:
			DrawCommands.addDrawableDraw((engine6.extend.StyledText)args[0].getObj(), args[1].getNum(), args[2].getNum(), args[3].getNum(),
				args[4].getNum());
			return null;
		case -61787979: {
			engine6.extend.AnimPlayer player = (engine6.extend.AnimPlayer)args[0].getObj();
			// The shared scratch vector and pool are cleared before filling, so entries from an
			// earlier call do not leak in. Every case that uses Animation.pool overwrites what it
			// held.
			IntVector events = Animation.scratch;
			ObjVector eventsArr = Animation.pool;
			events.clear();
			eventsArr.clear();
			// Events are collected for the player's current frame index and frame. args[1] is
			// passed on as a flag.
			player.getAction().collectFrameEvents(events, player.frameIndex, player.frame, args[1].getBol());
			ScriptUtil.fillFromIntVector(events, eventsArr);
			this.returnValue.setAry(eventsArr);
			return returnValue;
		}
		case -53911334: {
			engine6.extend.SpriteDef spriteDef = new engine6.extend.SpriteDef(args[0].getStr(), -1, args[2].getNum(), args[1].getNum(),
				true);
			this.returnValue.setObj(spriteDef);
			return returnValue;
		}
		// arguments not passed by the shorter forms are zeroed before adding the custom object
		case -44017977:
			// Example: the name hashed -44017974 enters here at args[4] and zeroes args[4] to
			// args[8]. The name hashed -44017969 zeroes nothing. The args array must still have
			// nine slots, because the call after the switch reads all of them.
			args[1].setNum(0);
		case -44017976:
			args[2].setNum(0);
		case -44017975:
			args[3].setNum(0);
		case -44017974:
			args[4].setNum(0);
		case -44017973:
			args[5].setNum(0);
		case -44017972:
			args[6].setNum(0);
		case -44017971:
			args[7].setNum(0);
		case -44017970:
			args[8].setNum(0);
			// Break, not return, leads to the custom-object recording after the switch. Only the
			// custom-object cases reach that code.
			break;
		case -44017969:
			break;
		case -40305075:
			// The one-argument form rotates about the z axis (0, 0, 1).
			DrawCommands.addRotate(args[0].getNum(), 0, 0, 1);
			return null;
		case -40305072:
			DrawCommands.addRotate(args[0].getNum(), args[1].getNum(), args[2].getNum(), args[3].getNum());
			return null;
		case -7622872:
			engine6.extend.Num.assign((engine6.extend.Num)args[0].getObj(), args[1]);
			return null;
		case -7622871:
			engine6.extend.Num.add((engine6.extend.Num)args[0].getObj(), args[1], args[2]);
			return null;
		case -4686056:
			engine6.extend.Num.addAssign((engine6.extend.Num)args[0].getObj(), args[1]);
			return null;
		case -4686055:
			engine6.extend.Num.subtract((engine6.extend.Num)args[0].getObj(), args[1], args[2]);
			return null;
		case -2838769:
			((engine6.extend.AnimPlayer)args[0].getObj()).setNextFrame(args[1].getNum());
			return null;
		case 3973515:
			engine6.extend.Num.subtractAssign((engine6.extend.Num)args[0].getObj(), args[1]);
			return null;
		case 3973516:
			engine6.extend.Num.multiply((engine6.extend.Num)args[0].getObj(), args[1], args[2]);
			return null;
		case 9045673:
			engine6.extend.Num.multiplyAssign((engine6.extend.Num)args[0].getObj(), args[1]);
			return null;
		case 9505031:
			engine6.extend.Num.divideAssign((engine6.extend.Num)args[0].getObj(), args[1]);
			return null;
		case 9505032:
			engine6.extend.Num.divide((engine6.extend.Num)args[0].getObj(), args[1], args[2]);
			return null;
		case 70773923:
			DrawCommands.pushMatrix();
			return null;
		case 98246025:
			returnValue.setObj(((ObjQueue)args[0].getObj()).get(args[1].getNum()));
			return returnValue;
		case 123695623:
			DrawCommands.addClipRect(args[0].getNum(), args[1].getNum(), args[2].getNum(), args[3].getNum());
			return null;
		case 142479327:
			engine6.extend.DataStore.setValue(args[0].getStr(), args[1]);
			return null;
		case 153060575:
			returnValue.setBol(engine6.extend.DataStore.select(args[0].getStr()));
			return returnValue;
		case 187837996:
			returnValue.set((ScriptObj)((ObjQueue)args[0].getObj()).getFirst());
			return returnValue;
		case 207089077:
			returnValue.setNum(ScriptUtil.elapsedMillis());
			return returnValue;
		case 212506438:
			DrawCommands.addRectOutline(args[0].getNum(), args[1].getNum(), args[2].getNum(), args[3].getNum());
			return null;
		case 275521197:
			TouchTracker.onPointerMove(args[0].getNum(), args[1].getNum());
			return null;
		case 275521198:
			TouchTracker.onTouch(args[0].getNum(), args[1].getNum(), args[2].getBol());
			return null;
		case 346469694:
			returnValue.set((ScriptObj)((ObjQueue)args[0].getObj()).removeFirst());
			return returnValue;
		case 357096402:
			returnValue.set(engine6.extend.DataStore.getValue(args[0].getStr()));
			return returnValue;
		case 359159638:
			returnValue.setNum(TouchTracker.getGesture());
			return returnValue;
		case 412644619:
			DrawCommands.addClearColor(args[0].getNum());
			return null;
		case 451705916:
			DrawCommands.pushMatrix();
			return null;
		case 451705918:
			DrawCommands.pushMatrix();
			// Pushes the matrix before translating, so a later pop restores the state from before
			// the translation.
			DrawCommands.addTranslate(args[0].getNum(), args[1].getNum(), 0);
			return null;
		case 460214739:
			AdaEGL11.registerProgram(args[0].getStr());
			return null;
		case 477813502:
			System.gc();
			return null;
		case 484543176:
			returnValue.setBol(engine6.extend.DataStore.save());
			return returnValue;
		case 517353725:
			// Returns the record for the two numeric keys. The Simple form takes a boolean flag
			// where the full form also passes the array behind the args[2] reference.
			returnValue.set(DataTable.getRecordSimple(args[0].getNum(), args[1].getNum(), args[2].getBol()));
			return returnValue;
		case 517353726:
			returnValue.set(DataTable.getRecord(args[0].getNum(), args[1].getNum(), args[2].getRef().getAry(), args[3].getBol()));
			return returnValue;
		case 570608372:
			DrawCommands.addProgram(args[0].getStr());
			return null;
		case 586118078:
			returnValue.set((ScriptObj)((ObjQueue)args[0].getObj()).getLast());
			return returnValue;
		case 681844558:
			returnValue.setBol(hasResource(args[0].getStr()));
			return returnValue;
		case 704152902:
			returnValue.setNum(TouchTracker.getX());
			return returnValue;
		case 704153863:
			returnValue.setNum(TouchTracker.getY());
			return returnValue;
		case 779566484:
			((engine6.extend.Actor)args[0].getObj()).setSound(
				args[1].getStr(),
				args[2].getStr());
			return null;
		case 834866620: {
			// Four sound names taken from args[1] to args[4], followed by a fifth slot that is
			// always null.
			String[] elements = new String[] {args[1].getStr(), args[2].getStr(), args[3].getStr(), args[4].getStr(), null};
			((engine6.extend.Actor)args[0].getObj()).setSounds(elements);
			return null;
		}
		case 856725942: {
			engine6.extend.AnimPlayer player = (engine6.extend.AnimPlayer)args[0].getObj();
			IntVector buffer = Animation.scratch;
			ObjVector effects = Animation.pool;
			buffer.clear();
			effects.clear();
			// Uses the same scratch buffers as the frame-event case and overwrites them.
			player.getAction().collectFrameEffects(buffer, player.frameIndex, player.frame);
			ScriptUtil.fillFromIntVector(buffer, effects);
			this.returnValue.setAry(effects);
			return returnValue;
		}
		case 856777407:
			((ObjQueue)args[0].getObj()).clear();
			return null;
		case 867433675:
			GsConfig.setSystemColor(args[0].getNum(), args[1].getNum());
			return null;
		case 908576697: {
			engine6.extend.AnimPlayer player = (engine6.extend.AnimPlayer)args[0].getObj();
			ObjVector offsets = Animation.pool;
			offsets.clear();
			// The offsets for the current frame index replace the previous contents of the shared
			// pool.
			ScriptUtil.fillFromInts(player.getAction().getSequenceOffsets(player.frameIndex), offsets);
			this.returnValue.setAry(offsets);
			return returnValue;
		}
		case 927922184: {
			engine6.extend.AnimPlayer player = (engine6.extend.AnimPlayer)args[0].getObj();
			this.returnValue.setNum(player.frame);
			return returnValue;
		}
		case 968341738:
			DrawCommands.addTextDraw(args[0].getStr(), args[1].getNum(), args[2].getNum(), args[3].getNum());
			return null;
		case 968341739: {
			engine6.extend.SpriteDef sprite = (engine6.extend.SpriteDef)args[0].getObj();
			// Passes the sprite's own width along with the script's label string and three
			// numbers.
			DrawCommands.addShapeLookup(sprite.getDef(), args[1].getStr(), sprite.width, args[2].getNum(), args[3].getNum(), args[4].getNum());
			return null;
		}
		case 1052606391: {
			engine6.extend.AnimPlayer player = (engine6.extend.AnimPlayer)args[0].getObj();
			DrawCommands.addAnimationDraw(player.getAction(),
			player.frameIndex, 
			player.nextFrame,
			player.frame,
			player.layer,
			player.events);
			// Records the draw with the player's own frame index, next frame, frame, layer and
			// events, then advances the player. The script receives advance's boolean result.
			this.returnValue.setBol(player.advance());
			return returnValue;
		}
		case 1052606393: {
			engine6.extend.AnimPlayer player = (engine6.extend.AnimPlayer)args[0].getObj();
			// Position comes from args[1] and args[2], and the layer stays the player's own.
			DrawCommands.addAnimationDrawAt(player.getAction(),
			player.frameIndex, 
			player.nextFrame,
			player.frame,
			args[1].getNum(),
			args[2].getNum(),
			player.layer,
			player.events);
			this.returnValue.setBol(player.advance());
			return returnValue;
		}
		case 1052606394: {
			engine6.extend.AnimPlayer player = (engine6.extend.AnimPlayer)args[0].getObj();
			// Like the previous case, but args[3] replaces player.layer.
			DrawCommands.addAnimationDrawAt(player.getAction(),
			player.frameIndex, 
			player.nextFrame,
			player.frame,
			args[1].getNum(),
			args[2].getNum(),
			args[3].getNum(),
			player.events);
			this.returnValue.setBol(player.advance());
			return returnValue;
		}
		case 1053982825: {
			engine6.extend.SpriteDef sprite = (engine6.extend.SpriteDef)args[0].getObj();
			// The sprite's stored height is passed where the next case takes an explicit number
			// from the script.
			DrawCommands.addShapeDraw(sprite.getDef(), sprite.height);
			return null;
		}
		case 1053982826:
			DrawCommands.addShapeDraw(((engine6.extend.SpriteDef)args[0].getObj()).getDef(), args[1].getNum());
			return null;
		case 1053982827: {
			engine6.extend.SpriteDef sprite = (engine6.extend.SpriteDef)args[0].getObj();
			DrawCommands.addShapeDrawAt(sprite.getDef(), sprite.height, args[1].getNum(), args[2].getNum(), sprite.flags);
			return null;
		}
		case 1053982828: {
			engine6.extend.SpriteDef sprite = (engine6.extend.SpriteDef)args[0].getObj();
			DrawCommands.addShapeDrawAt(sprite.getDef(), args[1].getNum(), args[2].getNum(), args[3].getNum(), sprite.flags);
			return null;
		}
		case 1053982829:
			DrawCommands.addShapeDrawAt(((engine6.extend.SpriteDef)args[0].getObj()).getDef(), args[1].getNum(), args[2].getNum(), args[3].getNum(),
				args[4].getNum());
			return null;
		case 1097650307:
			((ObjQueue)args[0].getObj()).appendLast(new ScriptObj(args[1]));
			returnValue.set(args[1]);
			return returnValue;
		case 1158881376:
			TextRenderer.create(args[0].getNum(), args[1].getNum(), args[2].getNum(), args[3].getNum());
			return null;
		case 1176175184:
			MusicTrack.playSlot(args[0].getNum(), args[1].getStr(), args[2].getBol());
			return null;
		case 1218276405: {
			engine6.extend.SpriteDef def = (engine6.extend.SpriteDef)args[0].getObj();
			// The sprite's stored height chooses which frame is measured. Case 1218276406 takes it
			// from the script instead.
			this.returnValue.setNum(def.getDef().getFrameHeight(def.height));
			return returnValue;
		}
		case 1218276406:
			this.returnValue.setNum(((engine6.extend.SpriteDef)args[0].getObj()).getDef().getFrameHeight(args[1].getNum()));
			return returnValue;
		case 1218290820: {
			engine6.extend.SpriteDef def = (engine6.extend.SpriteDef)args[0].getObj();
			this.returnValue.setNum(def.getDef().getFrameWidth(def.height));
			return returnValue;
		}
		case 1218290821:
			this.returnValue.setNum(((engine6.extend.SpriteDef)args[0].getObj()).getDef().getFrameWidth(args[1].getNum()));
			return returnValue;
		case 1231986258: {
			engine6.extend.AnimPlayer player = (engine6.extend.AnimPlayer)args[0].getObj();
			// Draw-only forms: these record the same commands as the advancing cases but leave the
			// player's frame state untouched and return null.
			DrawCommands.addAnimationDraw(player.getAction(),
			player.frameIndex, 
			player.nextFrame,
			player.frame,
			player.layer,
			player.events);
			return null;
		}
		case 1231986260: {
			engine6.extend.AnimPlayer player = (engine6.extend.AnimPlayer)args[0].getObj();
			DrawCommands.addAnimationDrawAt(player.getAction(),
			player.frameIndex, 
			player.nextFrame,
			player.frame,
			args[1].getNum(),
			args[2].getNum(),
			player.layer,
			player.events);
			return null;
		}
		case 1231986261: {
			engine6.extend.AnimPlayer player = (engine6.extend.AnimPlayer)args[0].getObj();
			DrawCommands.addAnimationDrawAt(player.getAction(),
			player.frameIndex, 
			player.nextFrame,
			player.frame,
			args[1].getNum(),
			args[2].getNum(),
			args[3].getNum(),
			player.events);
			return null;
		}
		case 1231986263: {
			engine6.extend.AnimPlayer player = (engine6.extend.AnimPlayer)args[0].getObj();
			// This form takes the frame index and frame from args[1] and args[2] instead of the
			// player, keeping only its next frame and events.
			DrawCommands.addAnimationDrawAt(player.getAction(),
			args[1].getNum(), 
			player.nextFrame,
			args[2].getNum(),
			args[3].getNum(),
			args[4].getNum(),
			args[5].getNum(),
			player.events);
			return null;
		}
		case 1343431209: {
			engine6.extend.StyledText item = (engine6.extend.StyledText)args[0].getObj();
			this.returnValue.setNum(item.lineCount());
			return returnValue;
		}
		case 1388460608:
			returnValue.setNum(setBits(args[0].getNum(), args[1].getNum(), args[2].getNum(), args[3].getNum()));
			return returnValue;
		case 1433735848:
			// Sets the style on the shared TextRenderer instance with -1 for the other three
			// values, then measures with that style. The style remains set after the call.
			TextRenderer.getInstance().setStyle(args[0].getNum(), -1, -1, -1);
			returnValue.setNum(TextRenderer.getInstance().measureString(args[1].getStr()));
			return returnValue;
		case 1442756237:
			engine6.extend.DataStore.deleteSelected();
			return null;
		case 1562633074:
			MusicTrack.setMusicVolume(args[0].getNum());
			return null;
		case 1581860386:
			DrawCommands.addNumberDraw(args[0].getNum(), args[1].getNum(), args[2].getNum(), args[3].getNum());
			return null;
		case 1581860387: {
			engine6.extend.SpriteDef sprite = (engine6.extend.SpriteDef)args[0].getObj();
			// Passes the sprite's own width with a script-given number before it and three more
			// after.
			DrawCommands.addShapeDrawFull(sprite.getDef(), args[1].getNum(), sprite.width, args[2].getNum(), args[3].getNum(), args[4].getNum());
			return null;
		}
		case 1601973143:
			MusicTrack.stopMusic();
			return null;
		case 1647024290: {
			engine6.extend.AnimPlayer player = (engine6.extend.AnimPlayer)args[0].getObj();
			player.setFrameLooped(args[1].getNum());
			// setFrameLooped runs first, so the returned frame is the value after looping.
			this.returnValue.setNum(player.frame);
			return returnValue;
		}
		case 1675413508:
			SpriteImage.getImage(args[0].getStr());
			return null;
		case 1681701536:
			MusicTrack.setEffectVolume(args[0].getNum());
			return null;
		case 1714749573:
			MusicTrack.stopEffects();
			return null;
		case 1761278759:
			DrawCommands.addCircleFill(args[0].getNum(), args[1].getNum(), args[2].getNum());
			return null;
		case 1878694584:
			MusicTrack.playEffect(args[0].getStr(), false);
			return null;
		case 1878694585:
			MusicTrack.playEffect(args[0].getStr(), args[1].getBol());
			return null;
		case 1910893181:
			// The two-argument form passes 100 as the third scale value.
			DrawCommands.addScale(args[0].getNum(), args[1].getNum(), 100);
			return null;
		case 1910893182:
			DrawCommands.addScale(args[0].getNum(), args[1].getNum(), args[2].getNum());
			return null;
		case 1931033070:
			// Clears both key and touch state in one call.
			KeyState.reset();
			TouchTracker.reset();
			return null;
		case 1945563347:
			((engine6.extend.Actor)args[0].getObj()).updateState();
			return null;
		case 1948522691:
			returnValue.setStr(MusicTrack.getCurrentMusicName());
			return returnValue;
		case 1949573067:
			returnValue.setNum(getBits(args[0].getNum(), args[1].getNum(), args[2].getNum()));
			return returnValue;
		case 1969938920:
			DrawCommands.addCircleOutline(args[0].getNum(), args[1].getNum(), args[2].getNum());
			return null;
		case 2036994156:
			DrawCommands.popMatrix();
			return null;
		case 2058609991: {
			ObjVector bounds = Animation.pool;
			bounds.clear();
			// The actor's bounds replace the shared pool's contents. The returned array is that
			// pool.
			ScriptUtil.fillFromInts(((engine6.extend.Actor)args[0].getObj()).getBounds(), bounds);
			this.returnValue.setAry(bounds);
			return returnValue;
		}
		case 2065786574:
			DrawCommands.addOpacity(args[0].getNum());
			return null;
		case 2108175911:
			((engine6.extend.Actor)args[0].getObj()).moveTo(args[1].getNum(), args[2].getNum());
			return null;
		default:
			throw new EngineException(2, "Invalid function :" + name);
		}
		// Records a custom object named by args[0]. Each of args[1] to args[8] goes through
		// ScriptUtil.pushScriptObj before being recorded, and this invoker is attached so
		// drawCustom can later draw the command by that name.
		DrawCommands.addCustomObject(this, args[0].getStr(),
			ScriptUtil.pushScriptObj(args[1]),
			ScriptUtil.pushScriptObj(args[2]),
			ScriptUtil.pushScriptObj(args[3]),
			ScriptUtil.pushScriptObj(args[4]),
			ScriptUtil.pushScriptObj(args[5]),
			ScriptUtil.pushScriptObj(args[6]),
			ScriptUtil.pushScriptObj(args[7]),
			ScriptUtil.pushScriptObj(args[8]));
		return null;
	}
}
