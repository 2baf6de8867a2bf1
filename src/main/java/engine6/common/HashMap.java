/*
 * A chained hash table that maps keys to values. put, findEntry and removeEntry each mix the key's
 * hashCode through hash and mask it with indexFor into a power-of-two table, then walk that
 * bucket's singly linked Entry chain. They compare the stored hash first, then identity or equals.
 * addEntry pushes new entries at the head of a bucket; once count passes threshold, resize doubles
 * the table and rehash relinks every entry into the new array. HashIterator scans buckets in index
 * order to enumerate either keys or values.
 */
package engine6.common;

import java.util.Enumeration;

public final class HashMap
{
	/**
	 * Number of stored entries, kept in step by addEntry, removeEntry and clear.
	 */
	public int count;
	/**
	 * A percentage rather than a fraction, so 75 means three quarters of the table length.
	 */
	public int loadFactor;
	public Entry[] table;
	/**
	 * Entry count at which addEntry grows the table, e.g. 16 buckets at 75 gives 16 * 75 / 100 =
	 * 12.
	 */
	public int threshold;

	public final class Entry
	{

		public final boolean equals(Object obj)
		{
			Entry entry = (Entry) obj;
			// Keys match by identity or equals, and values match by identity or, when non-null, by
			// equals; obj is cast without a type check.
			if((key == entry.key || key.equals(entry.key)) && (value == entry.value || value != null && value.equals(entry.value)))
				return true;
			else
				return false;
		}

		public final int hash;
		public final Object key;
		public Object value;
		/**
		 * Next entry in the same bucket chain, null at the chain's end.
		 */
		public Entry next;

		public Entry(int hash, Object key, Object value, Entry next)
		{
			super();
			this.hash = hash;
			this.key = key;
			this.value = value;
			this.next = next;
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
			// Yields the current entry's key or value, then moves to its successor in the chain.
			Object obj = keys ? next.key : next.value;
			next = next.next;
			if(next == null)
			{
				// advance to the next non-empty bucket
				for(Entry entries[] = table; index < entries.length; index++)
					if((next = entries[index]) != null)
					{
						// Steps past the bucket just taken, because break skips the loop's own
						// increment.
						index++;
						break;
					}

			}
			return obj;
		}

		/**
		 * Index of the next bucket still to scan.
		 */
		public int index;
		public Entry next;
		public boolean keys;
		
		public HashIterator(boolean flag)
		{
			super();
			index = 0;
			this.keys = flag;
			// Leaves next null for an empty map, so hasMoreElements is false at once.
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
		// Sixteen buckets at 75 percent, giving a threshold of 12.
		this(16, 75);
	}

	public HashMap(int capacity, int loadFactor)
	{
		super();
		int length;
		// table size is the smallest power of two not below the requested capacity
		for(length = 1; length < capacity; length <<= 1);
		this.loadFactor = loadFactor;
		// For example, capacity 20 rounds up to 32 buckets, giving a threshold of 32 * 75 / 100 =
		// 24.
		this.threshold = (length * loadFactor) / 100;
		this.table = new Entry[length];
	}

	public HashMap(int capacity)
	{
		this(capacity, 75);
	}
	
	public final void addEntry(int hash, Object key, Object value, int index)
	{
		table[index] = new Entry(hash, key, value, table[index]);
		// Compares the count from before the increment, so with threshold 12 the thirteenth entry
		// doubles 16 buckets to 32.
		if(count++ >= threshold)
			resize(table.length * 2);
	}

	public final void clear()
	{
		for(int i = 0; i < table.length; i++)
			table[i] = null;
		count = 0;
	}

	public final Object get(Object obj)
	{
		Entry entry = findEntry(obj);
		return entry != null ? entry.value : null;
	}

	public final Entry findEntry(Object key)
	{
		// A null key throws NullPointerException here, as it does in put and removeEntry.
		int hash = hash(key.hashCode());
		
		for(Entry entry = table[indexFor(hash, table.length)]; entry != null; entry = entry.next)
			if(entry.hash == hash && (entry.key == key || key.equals(entry.key)))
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
	public static int indexFor(int hash, int length)
	{
		// For example, hash 37 in 16 buckets gives 37 & 15 = 5.
		return hash & (length - 1);
	}

	public final Object put(Object key, Object value)
	{
		int hash = hash(key.hashCode());
		int index = indexFor(hash, table.length);
		for(Entry entry = table[index]; entry != null; entry = entry.next)
		{
			if(entry.hash != hash || key != entry.key && !key.equals(entry.key))
				continue;
			// An existing key keeps its entry and place in the chain; only the value is swapped,
			// and count is unchanged.
			Object previous = entry.value;
			entry.value = value;
			return previous;
		}

		addEntry(hash, key, value, index);
		// Null is returned for a new key, the same result as replacing a stored null value.
		return null;
	}

	public final void rehash(Entry[] newTable)
	{
		Entry[] oldTable = table;
		for(int i = 0; i < oldTable.length; i++)
		{
			Entry entry;
			if((entry = oldTable[i]) == null)
				continue;
			// Clears the old slot, because the old array's chains are broken up as their entries
			// move.
			oldTable[i] = null;
			do
			{
				Entry next = entry.next;
				// Reuses the stored hash, so no key's hashCode is called again. Each entry is
				// pushed at the head of its new bucket, which reverses the relative order of
				// entries that land together.
				int index = indexFor(entry.hash, newTable.length);
				entry.next = newTable[index];
				newTable[index] = entry;
				entry = next;
			} while(entry != null);
		}
	}

	public final Object remove(Object obj)
	{
		Entry entry = removeEntry(obj);
		return entry != null ? entry.value : null;
	}

	public final void resize(int capacity)
	{
		Entry[] newTable = new Entry[capacity];
		rehash(newTable);
		// The table is swapped in only after rehash has filled the new array.
		table = newTable;
		threshold = capacity * loadFactor / 100;
	}

	public final Entry removeEntry(Object key)
	{
		int hash = hash(key.hashCode());
		int index = indexFor(hash, table.length);
		Entry entry = table[index];
		Entry previous = entry;
		
		// previous trails entry. While they are equal the match is the bucket head, which is
		// replaced in the table instead.
		while(entry != null)
		{
			Entry next = entry.next;
			if(entry.hash == hash && (key == entry.key || key.equals(entry.key)))
			{
				if(previous != entry)
					previous.next = next;
				else
					table[index] = next;
				// Only a found entry lowers count.
				count--;
				return entry;
			} 
			else
			{
				previous = entry;
			}
			entry = next;
		}

		// Entry is null here, since the loop ends only when the chain runs out.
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

	/**
	 * Static accessors that HashIterator's constructor uses to reach the enclosing map.
	 */
	public static int getCount(HashMap map)
	{
		return map.count;
	}

	public static Entry[] getTable(HashMap map)
	{
		return map.table;
	}


}
