package engine6.common;

import engine6.engine.detail.ScriptObj;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Static helpers: a ring pool of ScriptObj instances, random number generators and number/string utilities
 */
public final class ScriptUtil
{
    /**
     * ScriptObj pool
     */
    public static ScriptObj s_pool[] = new ScriptObj[256];
    public static int s_poolIndex;
    
    public static Random      s_rng[] = new Random[5];
    public static long        s_startTime;
    public static int         m_aNum[] = new int[13];
    public static int[]       aPotTab = new int[] {9, 99, 999, 9999, 99999, 999999, 9999999, 99999999, 999999999, 2147483647};

    // Static init
    static
    {
        for (int i = 0; i < s_pool.length; i++)
            s_pool[i] = new ScriptObj();

        // Each of the five generators gets its own seed, so unseeded ones yield different
        // sequences.
        for (int i = 0; i < s_rng.length; i++)
            s_rng[i] = new Random();

        s_startTime = System.currentTimeMillis();
    }

    
    /**
     * Take a ScriptObj from the pool, set the value according the given ScriptObj instance and return handle to the object pushed.
     * If the given object is of type 2, its number is returned instead and nothing is taken from the pool
     * @param obj
     *            Given ScriptObj instance
     * @return Handle to the pushed object
     */
    public static int pushScriptObj(ScriptObj obj)
    {
        if (obj.type() == 2)
            return obj.getNum();

        // The pool is a ring of 256 shared objects. A handle or reference stays valid only until
        // 256 more takes reuse its slot.
        int handle = s_poolIndex;
        if (++s_poolIndex == s_pool.length)
            s_poolIndex = 0;

        s_pool[handle].set(obj);
        return handle;
    }

    /**
     * Take a ScriptObj from the pool and set its value to the given Object reference
     * @param obj
     *            Given Object reference
     * @return Handle to the created ScriptObj instance
     */
    public static int pushObject(Object obj)
    {
        int handle = s_poolIndex;
        if (++s_poolIndex == s_pool.length)
            s_poolIndex = 0;

        s_pool[handle].setObj(obj);
        return handle;
    }

    /**
     * Take a ScriptObj from the pool
     * @return The taken ScriptObj instance
     */
    public static ScriptObj takeScriptObj()
    {
        int handle = s_poolIndex;
        if (++s_poolIndex == s_pool.length)
            s_poolIndex = 0;

        return s_pool[handle];
    }

    /**
     * Retrieve the ScriptObj instance with given handle
     * @param handle
     *            Handle of the given ScriptObj instance
     * @return ScriptObj instance with given handle
     */
    public static ScriptObj getScriptObj(int handle)
    {
        return s_pool[handle];
    }

    /**
     * Seed the RNG at index 0 with given seed
     * @param seed
     *            Given integer seed number
     */
    public static void setSeed(int seed)
    {
        setRandomSeed(0, seed);
    }

    /**
     * Generate a non-negative pseudorandom integer with given upper bound using RNG at index 0
     * @param upper
     *            Given upper bound
     * @return A non-negative pseudorandom integer with given upper bound, or 0 if the given upper bound equals to 0
     */
    public static int nextRandom(int upper)
    {
        if (upper == 0) return 0;
        return nextRandomFrom(0, upper);
    }

    /**
     * Seed the RNG indicated by given index the given seed
     * @param index
     *            Index of the RNG
     * @param seed
     *            Given seed
     */
    public static void setRandomSeed(int index, int seed)
    {
        s_rng[index].setSeed(seed);
    }

    /**
     * Generate a non-negative pseudorandom integer with given upper bound with a RNG indicated by the given index
     * @param index
     *            Index of the RNG used to generate the integer
     * @param upper
     *            Given upper bound
     * @return A non-negative pseudorandom integer with given upper bound, or 0 if the given upper bound equals to 0
     */
    public static int nextRandomFrom(int index, int upper)
    {
        if (upper == 0) return 0;
        // Random.nextInt throws IllegalArgumentException for a negative bound.
        return s_rng[index].nextInt(upper);
    }

    /**
     * Get current time in seconds
     * @return Current time in seconds, is in integer form
     */
    public static int currentTimeSeconds()
    {
        // Truncates to whole seconds.
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Get elapsed time in milliseconds since class initialization
     * @return Elapsed time in milliseconds
     */
    public static int elapsedMillis()
    {
        // The int cast wraps after 2^31 ms, about 24.8 days.
        return (int) (System.currentTimeMillis() - s_startTime);
    }

    /**
     * Read a string from the given input stream: a short length followed by that many chars
     * @param in
     *            Input stream that reads the string
     * @return The string read from the given input stream
     */
    public static String readString(DataInputStream in)
    {
        try
        {
            // The length is a signed short, so at most 32767 chars. A negative length fails the
            // array allocation. readChar reads each char as two bytes.
            short len = in.readShort();
            char[] buffer = new char[len];
            for (int i = 0; i < len; i++)
                buffer[i] = in.readChar();

            return String.valueOf(buffer);
        }
        catch (IOException e)
        {
            // The return type lets this be written as a throw statement. sneakyThrow itself always
            // throws the original IOException, unchecked.
            throw ScriptUtil.<RuntimeException>sneakyThrow(e);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast is unchecked after erasure, so the Throwable passes through without being
        // wrapped.
        throw (T) thrown;
    }
    
    /**
     * Parse a part of the given string as an integer number
     * @param str
     *            Given string
     * @param start
     *            Starting position of the part that needs to be parsed
     * @param end
     *            Ending position of the part that needs to be parsed
     * @return An integer number that represents the part of the string
     */
    public static int parseInt(String str, int start, int end)
    {
        int sign = 1;
        
        // A minus sign is recognised only at start.
        if (str.charAt(start) == '-')
        {
            start++;
            sign = -1;
        }
        
        int place = 1;
        int result = 0;
        int pos = end;
        
        // Reads from end - 1 back to start, so end is exclusive. No character is checked for being a
        // digit. "x-42y" with 1 and 4 gives -42.
        while (--pos >= start)
        {
            result += (str.charAt(pos) - 48) * place;
            place *= 10;
        }
        
        return result * sign;
    }

    /**
     * XOR the given byte array in place with the repeating key
     * @param src
     *            Given byte array
     * @param key
     *            Given byte array
     */
    public static void xorBytes(byte[] src, byte[] key)
    {
        int keyIndex = 0, len = src.length, keyLen = key.length;

        for (int i = 0; i < len; i++)
        {
            // XOR is its own inverse, so applying the same key twice restores the input.
            src[i] ^= key[keyIndex];
            if (++keyIndex == keyLen) keyIndex = 0;
        }
    }

    /**
     * Append a pooled ScriptObj holding each number of the given IntVector to the given vector
     * @param iVec
     *            Given IntVector instance
     * @param vec
     *            Vector of ScriptObj that will be filled
     */
    public static void fillFromIntVector(IntVector iVec, ObjVector vec)
    {
        // Each number takes a pool slot, so more than 256 numbers in one call overwrite objects
        // appended earlier in the same call.
        for (int i = 0; i < iVec.getSize(); i++)
        {
            ScriptObj obj = takeScriptObj();
            obj.setNum(iVec.get(i));
            vec.append(obj);
        }
    }

    /**
     * Same as <code> fillFromIntVector </code>, but takes the numbers from an int array
     * @param intArray
     *            Given int array
     * @param vec
     *            Vector of ScriptObj that will be filled
     * @see ScriptUtil#fillFromIntVector(IntVector, ObjVector)
     */
    public static void fillFromInts(int[] intArray, ObjVector vec)
    {
        for (int i = 0; i < intArray.length; i++)
        {
            ScriptObj obj = takeScriptObj();
            obj.setNum(intArray[i]);
            vec.append(obj);
        }
    }
    
    /**
     * Compute the nearest power of 2 number greater than or equal to the given integer number
     * @param num
     *            Given integer number
     * @return The nearest power of 2 number greater than or equal to the given integer number
     */
    public static int nextPowerOfTwo(int num)
    {
        int pow = 1;
        
        // 100 gives 128, and 1 or less gives 1.
        while (pow < num)
            pow <<= 1;
        
        return pow;
    }
    
    // number of decimal digits of the absolute value
    public static int digitCount(int num)
    {
        int testnum = num;
        
        if (testnum < 0) 
        	testnum = -testnum;
        
        int digits = 0;
        do
        {
        	// The table holds the largest value for each digit count, ending at Integer.MAX_VALUE.
        	// So 100 stops at 999 and gives 3, and 0 gives 1.
        	int max = aPotTab[digits];
        	digits++;
        	
        	if(testnum > max) 
        		continue;
        	else
        		break; 
        } while(true);
        
        return digits;
       
    }
    
    // fills the shared array: [0] digit count, [1] 1 if non-negative else 0, [2..] digits, most significant first
    public static int[] toDigits(int value)
    {
		// Digits are written from index 12 downward, then copied to start at index 2. For -305
		// this writes [12]=5, [11]=0, [10]=3, so the result begins {3, 0, 3, 0, 5}.
		int pos = 12, val = value, count = 0;

		m_aNum[1] = (val >= 0)?(1):(0);
		val = Math.abs(val);
		for(;;)
        {
            int quotient = val / 10;
            m_aNum[pos] = val - quotient * 10;
            pos--;
            count++;
            if(quotient == 0) break;
            val = quotient;
        }
        
        System.arraycopy(m_aNum, 13 - count, m_aNum, 2, count);
        m_aNum[0] = count;
        // This is the shared static array. The next call overwrites it, and slots past the digits
        // keep stale values.
        return m_aNum;
	}
}
