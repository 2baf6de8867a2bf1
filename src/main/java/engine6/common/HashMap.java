package engine6.common;

import java.util.Enumeration;

public final class HashMap
{
	public int count;
	public int loadFactor;
	public Entry[] table;
	public int threshold;

	public final class Entry
	{

		public final boolean equals(Object obj)
		{
			Entry entry = (Entry) obj;
			// Values also match by reference, so two null values are equal.
			if((key == entry.key || key.equals(entry.key)) && (value == entry.value || value != null && value.equals(entry.value)))
				return true;
			else
				return false;
		}

		public final int hash;
		public final Object key;
		public Object value;
		public Entry next;

		public Entry(int i, Object obj, Object obj1, Entry entry)
		{
			super();
			this.hash = i;
			this.key = obj;
			this.value = obj1;
			this.next = entry;
		}
	}

	public final class HashIterator implements Enumeration
	{

		public final boolean hasMoreElements()
		{
			return this.next != null;
		}

		public final Object nextElement()
		{
			Object obj = keys ? next.key : next.value;
			next = next.next;
			if(next == null)
			{
				// advance to the next non-empty bucket
				for(Entry entries[] = table; index < entries.length; index++)
					if((next = entries[index]) != null)
					{
						// break skips the loop increment, so index is advanced here. This keeps it
						// one past the bucket just taken, as in the constructor.
						index++;
						break;
					}

			}
			return obj;
		}

		public int index;
		public Entry next;
		public boolean keys;
		
		public HashIterator(boolean flag)
		{
			super();
			index = 0;
			this.keys = flag;
			if(getCount(HashMap.this) > 0)
			{
				Entry entries[] = getTable(HashMap.this);
				while(index < entries.length)
					if((next = entries[index++]) != null)
						break;
			}

		}
	}

	public HashMap()
	{
		this(16, 75);
	}

	public HashMap(int i, int j)
	{
		super();
		int k;
		// table size is the smallest power of two not below the requested capacity
		for(k = 1; k < i; k <<= 1);
		this.loadFactor = j;
		// loadFactor is a percentage, and integer division applies: 16 * 75 / 100 = 12 entries
		// before the first resize.
		this.threshold = (k * j) / 100;
		this.table = new Entry[k];
	}

	public HashMap(int i)
	{
		this(i, 75);
	}
	
	public final void addEntry(int i, Object obj, Object obj1, int j)
	{
		Entry aentry[] = table;
		Entry entry = aentry[j];
		aentry[j] = new Entry(i, obj, obj1, entry);
		// Post-increment compares the count from before this insert, so with 16 buckets and
		// threshold 12 the table doubles when the 13th entry arrives.
		if(count++ >= threshold)
			resize(table.length * 2);
	}

	/**
	 * Keeps the current table length.
	 */
	public final void clear()
	{
		Entry aentry[] = table;
		for(int i = 0; i < aentry.length; i++)
			aentry[i] = null;
		count = 0;
	}

	public final Object get(Object obj)
	{
		Entry entry = findEntry(obj);
		return entry != null ? entry.value : null;
	}

	public final Entry findEntry(Object obj)
	{
		// Keys must be non-null since hashCode is called on them. The stored hash is compared
		// first to avoid most equals calls.
		int i = hash(obj.hashCode());
		Entry aentry[] = table;
		
		for(Entry entry = aentry[indexFor(i, aentry.length)]; entry != null; entry = entry.next)
			if(entry.hash == i && (entry.key == obj || obj.equals(entry.key)))
				return entry;
		return null;
	}

	// spreads the higher bits of the hash code into the lower ones used for indexing
	public static int hash(int i)
	{
		int j = i ^ (i >>> 20 ^ i >>> 12);
		return j >>> 4 ^ (j >>> 7 ^ j);
	}
	
	public final Enumeration keys()
	{
		return new HashIterator(true);
	}
	
	// table length is a power of two
	public static int indexFor(int i, int j)
	{
		return i & (j - 1);
	}

	/**
	 * Returns the previous value for an existing key, else null. A key mapped to null also yields
	 * null.
	 */
	public final Object put(Object obj, Object obj1)
	{
		int i = hash(obj.hashCode());
		Entry aentry[] = table;
		int j = indexFor(i, aentry.length);
		for(Entry entry = aentry[j]; entry != null; entry = entry.next)
		{
			if(entry.hash != i || obj != entry.key && !obj.equals(entry.key))
				continue;
			Object obj2 = entry.value;
			entry.value = obj1;
			return obj2;
		}

		addEntry(i, obj, obj1, j);
		return null;
	}

	public final void rehash(Entry aentry[])
	{
		Entry aentry1[] = table;
		int i = aentry.length;
		for(int j = 0; j < aentry1.length; j++)
		{
			Entry entry;
			if((entry = aentry1[j]) == null)
				continue;
			// Each old bucket is emptied as it is drained.
			aentry1[j] = null;
			do
			{
				Entry entry1 = entry.next;
				// Stored hashes are reused, so hashCode is not called again. Chain order within a
				// bucket comes out reversed.
				int k = indexFor(entry.hash, i);
				entry.next = aentry[k];
				aentry[k] = entry;
				entry = entry1;
			} while(entry != null);
		}
	}

	public final Object remove(Object obj)
	{
		Entry entry = removeEntry(obj);
		return entry != null ? entry.value : null;
	}

	public final void resize(int i)
	{
		Entry aentry[] = new Entry[i];
		// rehash reads the current table as its source, so it must run before table is replaced.
		rehash(aentry);
		table = aentry;
		threshold = i * loadFactor / 100;
	}

	public final Entry removeEntry(Object obj)
	{
		int i = hash(obj.hashCode());
		Entry aentry[] = table;
		int j = indexFor(i, aentry.length);
		Entry entry = aentry[j];
		Entry entry1 = entry;
		
		// entry1 trails entry. While they are equal the match is the bucket head, which is
		// replaced in the table instead.
		for(Object obj1; entry != null;)
		{
			Entry entry2 = entry.next;
			if(entry.hash == i && (obj == (obj1 = entry.key) || obj.equals(obj1)))
			{
				if(entry1 != entry)
					entry1.next = entry2;
				else
					aentry[j] = entry2;
				count--;
				return entry;
			} 
			else
			{
				entry1 = entry;
			}
			entry = entry2;
		}

		// Reached only when no key matched, so this returns null.
		return entry;
	}

	public final int size()
	{
		return this.count;
	}

	public final Enumeration values()
	{
		return new HashIterator(false);
	}

	public static int getCount(HashMap map)
	{
		return map.count;
	}

	public static Entry[] getTable(HashMap map)
	{
		return map.table;
	}


}
