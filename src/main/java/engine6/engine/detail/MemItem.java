package engine6.engine.detail;

/**
 * Item tracked by MemoryPool; size() uses the same units as the pool's used and limit.
 */
public interface MemItem {
  public int size();
  public void dispose();
  public boolean isReleasable();
}
