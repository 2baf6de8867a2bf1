/*
 * A growable array of ints. add calls ensureCapacity and then writes at size. remove shifts the
 * tail left by one and zeroes the freed slot. clear only resets size, leaving old values in data.
 */
package engine6.common;

public final class IntVector
{
	/**
	 * Only indexes below size hold live values.
	 */
	public int data[];
	public int size;
	
	public IntVector()
	{
		this(16);
	}

	public IntVector(int i)
	{
		super();
		if(i < 0)
			throw new IllegalArgumentException();
		else
			data = new int[i];
	}
	
	public final void add(int i)
	{
		ensureCapacity(size + 1);
		data[size++] = i;
	}

	public final int getSize()
	{
		return size;
	}

	public final int remove(int i)
	{
		int ai[] = data;
		int j = ai[i];
		// k counts the elements after i; for example, size 5 and remove(1) gives k = 3.
		int k = size - i - 1;
		if(k > 0)
			System.arraycopy(ai, i + 1, ai, i, k);
		data[--size] = 0;
		return j;
	}

	public final void clear()
	{
		size = 0;
	}
	
	public final void ensureCapacity(int i)
	{
		int ai[] = data;
		int j = ai.length;
		if(i > j)
		{
			// grow by half plus one, or to the requested size if larger
			int k = (j * 3) / 2 + 1;
			data = new int[k >= i ? k : i];
			System.arraycopy(ai, 0, data, 0, size);
		}
	}
	
	public final int get(int i)
	{
		return data[i];
	}
}
