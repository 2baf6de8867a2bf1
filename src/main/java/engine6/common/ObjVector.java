/*
 * A growable array of Objects. append and insert call setCapacity first. insert shifts later
 * elements right, and remove shifts them left and nulls the freed slot. clear nulls every live
 * slot, while empty only resets size.
 */
package engine6.common;

public final class ObjVector
{
	public Object data[];
	public int    size;
	
	public ObjVector()
	{
		this(8);
	}

	public ObjVector(int i)
	{
		super();
		if(i < 0)
		{
			throw new IllegalArgumentException();
		} 
		else
		{
			data = new Object[i];
		}
	}
	
	public void append(Object obj)
	{
		setCapacity(size + 1);
		data[size++] = obj;
	}

	public final void appendLast(Object obj)
	{
		append(obj);
	}
	
	public final void clear()
	{
		for(int i = 0; i < size;i++)
			data[i] = null;
		size = 0;
	}

	public final void empty()
	{
		size = 0;
	}

	public final Object get(int i)
	{
		return data[i];
	}

	public final Object getLast()
	{
		return size <= 0 ? null : data[size - 1];
	}

	public final int indexOf(Object obj)
	{
		for(int i = 0; i < size; i++)
			if(data[i].equals(obj))
				return i;
		return -1;
	}
	
	public void insert(int i, Object obj)
	{
		if(i >= size)
		{
			// Any index at or past size appends, e.g. insert(10, x) with size 3 puts x at index 3.
			append(obj);
		}
		else
		{
			setCapacity(size + 1);
			System.arraycopy(data, i, data, i + 1, size - i);
			data[i] = obj;
			size++;
		}
	}
	
	public final Object remove(int i)
	{
		// j counts the elements after i; for example, size 4 and remove(1) copies indexes 2 and 3
		// down, and then slot 3 is nulled.
		int j = size - i - 1;
		Object obj1;
		if(j > 0)
		{
			Object obj = data[i];
			System.arraycopy(data, i + 1, data, i, j);
			obj1 = obj;
		} 
		else
		{
			obj1 = data[size - 1];
		}
		data[--size] = null;

		return obj1;
	}

	public final Object remove(Object obj)
	{
		Object obj1;
		for(int i = 0; i < size; i++)
			if(data[i].equals(obj))
			{
				obj1 = data[i];
				remove(i);
				return obj1;
			}

		obj1 = null;
		return obj1;
	}

	public final Object removeLast()
	{
		// Returns null for an empty vector instead of reading index -1.
		return size <= 0 ? null : remove(size - 1);
	}

	public final void set(int i, Object obj)
	{
		data[i] = obj;
	}
	
	public void setCapacity(int i)
	{
		int j = data.length;
		if(i > j)
		{
			// grow by half plus one, or to the requested size if larger
			Object obj = data;
			// For example, length 8 grows to 13.
			data = new Object[Math.max((j * 3) / 2 + 1, i)];
			System.arraycopy(obj, 0, data, 0, size);
		}
	}

	public final int size()
	{
		return size;
	}
}
