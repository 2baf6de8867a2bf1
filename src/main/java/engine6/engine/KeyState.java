/*
 * Keeps input state for 40 slots in static arrays that setKeyState writes and the query methods
 * read together. Key slots start at 1 through getKeyIndex and action slots at 30 through
 * getActionIndex, matching keyNames, so setMappings must run before either lookup.
 * advanceKeyTimers ages each press timer once per tick, and isKeyRepeat turns those timers into
 * repeat events.
 */
package engine6.engine;

public final class KeyState
{
	public static int[] keyCodes;
	public static int[] actionCodes;
	public static final String[] keyNames;
	public static boolean[] pressed;
	public static boolean[] held;
	public static short[] pressTime;
	
	static
	{
		keyNames = new String[] { null, "Key_Up", "Key_Down", "Key_Left", "Key_Right", "Key_Center", "Key_SoftLeft", "Key_SoftRight", "Key_Delete", null, "Key_Num0", "Key_Num1", "Key_Num2", "Key_Num3", "Key_Num4", "Key_Num5", "Key_Num6", "Key_Num7", "Key_Num8", "Key_Num9", "Key_Star", "Key_Shap", null, null, null, null, null, null, null, null, "Act_Up", "Act_Down", "Act_Left", "Act_Right", "Act_Confirm", "Act_Cancel", "Act_Fire", null, null, null };
		KeyState.pressed = new boolean[40];
		KeyState.held = new boolean[40];
		KeyState.pressTime = new short[40];
	}
	
	public static void setMappings(int[] keys, int[] actions)
	{
		KeyState.keyCodes = keys;
		KeyState.actionCodes = actions;
	}

	public static void clearPressedFlags()
	{
		// Clears only held, so a slot that is still down keeps pressed and isKeyDown stays true
		// for it.
		for (int i = 0; i < KeyState.held.length; ++i)
		{
			KeyState.held[i] = false;
		}
	}

	public static int getFirstPressedKey()
	{
		for (byte i = 0; i < KeyState.pressed.length; ++i)
		{
			if (KeyState.pressed[i] || KeyState.held[i])
			{
				return i;
			}
		}
		return 0;
	}

	public static void advanceKeyTimers()
	{
		for (int i = 0; i < KeyState.pressTime.length; ++i)
		{
			final int v = KeyState.pressTime[i];
			// Only counts already past 1 advance: setKeyState starts a press at 1, and the first
			// isKeyRepeat check moves it to 2, after which it ticks up.
			if (v > 1)
			{
				KeyState.pressTime[i] = (short)(v + 1);
			}
		}
	}

	public static void setKeyState(final int keyIdx, final boolean down)
	{
		KeyState.pressed[keyIdx] = down;
		if (down)
		{
			KeyState.held[keyIdx] = true;
			KeyState.pressTime[keyIdx] = 1;
			return;
		}
		// A release before the timer passed 1 leaves held set, so a tap between two polls is still
		// seen until clearPressedFlags or reset.
		if (KeyState.pressTime[keyIdx] > 1)
		{
			KeyState.held[keyIdx] = false;
		}
		KeyState.pressTime[keyIdx] = 0;
	}

	public static int getActionIndex(final int keyCode)
	{
		int i;
		for (i = 0; i < KeyState.actionCodes.length; i += 2)
		{
			// Entries come in pairs, and both codes of a pair map to one action slot: a match at
			// index 2 or 3 gives 31.
			if (keyCode == KeyState.actionCodes[i] || keyCode == KeyState.actionCodes[i + 1])
			{
				return 30 + i / 2;
			}
		}
		return 0;
	}

	public static int getKeyIndex(final int keyCode)
	{
		for (int i = 0; i < KeyState.keyCodes.length; ++i)
		{
			if (keyCode == KeyState.keyCodes[i])
			{
				return i + 1;
			}
		}
		return 0;
	}

	public static boolean isKeyRepeat(final int keyIdx, final int initialDelay, final int interval)
	{
		if (KeyState.pressed[keyIdx] || KeyState.held[keyIdx])
		{
			final int currentTime = KeyState.pressTime[keyIdx];
			// With initialDelay 10 and interval 3 this fires at times 13, 16, 19 and so on.
			// interval must be nonzero once the delay has passed.
			if (currentTime > initialDelay && (currentTime - initialDelay) % interval == 0)
			{
				return true;
			}
			if (currentTime == 1)
			{
				KeyState.pressTime[keyIdx] = 2;
				return true;
			}
		}
		return false;
	}

	public static boolean isKeyDown(final int code)
	{
		return KeyState.pressed[code] || KeyState.held[code];
	}

	public static void reset()
	{
		for (int i = 0; i < KeyState.pressed.length; ++i)
		{
			KeyState.pressed[i] = false;
			KeyState.held[i] = false;
			KeyState.pressTime[i] = 0;
		}
	}

	public static int getKeyCode(final String name)
	{
		for (int i = 1; i < KeyState.keyNames.length; ++i)
		{
			// Matches by String.hashCode alone, and slot 0 is skipped.
			if (KeyState.keyNames[i] != null && KeyState.keyNames[i].hashCode() == name.hashCode())
			{
				return i;
			}
		}
		return 0;
	}
}
