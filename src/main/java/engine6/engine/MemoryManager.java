/*
 * Tracks one byte budget shared by the registered memory pools. allocate and freeMemory test a
 * request against it, and evictCaches asks the pool with the most reclaimable memory to give some
 * back until the budget exceeds the request. A negative budget, which is the initial value, turns
 * every check off.
 */
package engine6.engine;

import engine6.common.ObjVector;
import engine6.engine.detail.MemoryPool;

public class MemoryManager
{
	public static ObjVector caches;
	public static int memoryBudget;
	
	static
	{
		caches = new ObjVector();
		MemoryManager.memoryBudget = -1;
	}

	public static void register(final MemoryPool pool)
	{
		// Ignoring duplicates keeps each pool in the eviction scan only once.
		if (MemoryManager.caches.indexOf(pool) >= 0)
		{
			return;
		}
		MemoryManager.caches.append(pool);
	}

	public static void resetBudget()
	{
		// The config values are in kilobytes: 8000 total and 2000 kept give 6,144,000 bytes.
		MemoryManager.memoryBudget = (GsConfig.getNumber("TotalMemory") - GsConfig.getNumber("KeepMemory")) * 1024;
	}

	public static void addBudget(int size)
	{
		MemoryManager.memoryBudget += size;
	}

	public static void freeMemory(int size)
	{
		if (MemoryManager.memoryBudget > size || MemoryManager.memoryBudget < 0)
		{
			return;
		}
		MemoryManager.evictCaches(size, false);
	}

	public static void allocate(final int size)
	{
		if (MemoryManager.memoryBudget > size || MemoryManager.memoryBudget < 0)
		{
			MemoryManager.memoryBudget -= size;
			return;
		}
		MemoryManager.evictCaches(size, true);
		MemoryManager.memoryBudget -= size;
	}

	public static int getBudget()
	{
		return MemoryManager.memoryBudget;
	}

	public static void evictCaches(int target, boolean fatal)
	{
		while (true)
		{
			MemoryPool biggest = null;
			// A pool with 65536 reclaimable bytes or fewer is never chosen.
			int maxSize = 65536;
			for (int i = 0; i < MemoryManager.caches.size(); ++i)
			{
				MemoryPool cache = (MemoryPool)MemoryManager.caches.get(i);
				int cacheSize = cache.reclaimableSize();
				if (cacheSize > maxSize)
				{
					biggest = cache;
					maxSize = cacheSize;
				}
			}
			if (biggest == null)
			{
				break;
			}
			biggest.reclaim(Math.min(target, maxSize));
			// Stops once the budget exceeds the request; otherwise the loop picks the biggest pool
			// again.
			if (MemoryManager.memoryBudget > target)
			{
				return;
			}
		}
		if (fatal)
		{
			final String msg = "System memory overflow " + target + ":" + MemoryManager.memoryBudget;
			throw new EngineException(4, msg);
		}
	}
}
