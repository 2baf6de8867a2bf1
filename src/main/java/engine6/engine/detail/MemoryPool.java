package engine6.engine.detail;

import engine6.common.ObjQueue;
import engine6.engine.EngineException;

/**
 * Entries are kept most recently used first, and reclaim walks from the other end.
 */
public final class MemoryPool{
	  public ObjQueue entries = new ObjQueue();
	  public int used;
	  public int limit;
	  public int threshold;

	  public MemoryPool(int minReserved, int maxLimit){
	    threshold = minReserved;
	    limit = maxLimit;
	  }

	  public final void release(MemItem item){
	    // Does not remove the item from entries; callers do that.
	    int size = item.size();
	    used -= size;
	    item.dispose();
	  }

	  // frees releasable items from the least recently used end
	  public int reclaim(int required){
	    // Nothing is freed while used is below threshold, whatever is required.
	    if(used < threshold)
	      return 0;
	    int released = 0;
	    for(int i=entries.size()-1; i>=0; i--){
	      MemItem item = (MemItem)entries.get(i);
	      if(!item.isReleasable())
	        continue;
	      int currentSize = item.size();
	      // Pinned and zero-size items are skipped, so the result may fall short of required.
	      if(currentSize == 0)
	        continue;
	      released += currentSize;
	      entries.remove(i);
	      release(item);
	      if(released >= required)
	        break;
	    }
	    if(released > 1024*1024)
	      System.gc();
	    return released;
	  }

	  public int reclaimableSize(){
	    int total = 0;
	    for(int i = entries.size()-1; i>=0; i--){
	      MemItem item = (MemItem)entries.get(i);
	      if(item.isReleasable())
	        total+=item.size();
	    }
	    return total;
	  }

	  public int getUsed(){
	    return used;
	  }
	  public void remove(Object key){
	    MemItem item = (MemItem)entries.remove(key);
	    if(item!=null)
	      release(item);
	  }
	  public void releaseAll(){
	    for(int i=0; i<entries.size(); i++)
	      release((MemItem)entries.get(i));
	    entries.clear();
	  }

	  public MemoryPool(){
	    // threshold stays 0, so any reclaim call may free items.
	    limit = Integer.MAX_VALUE;
	  }

	  public MemItem touch(Object key){
	    return (MemItem)entries.moveToFirst(key);
	  }

	  public void track(MemItem object){
	    entries.appendFirst(object);
	    int size = object.size();
	    used += size;
	    // The item is counted before this check and stays tracked when the overflow error is
	    // thrown.
	    if(used > limit){
	      int requiredSize = used - limit;
	      reclaim(requiredSize);
	    }
	    if(used > limit){
	      throw new EngineException(4, 
	                                "Memory buffer overflow " + used + ":" + limit);
	    }
	  }
	}
