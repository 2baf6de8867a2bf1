package engine6.engine;

import engine6.adapter.AdaResource;
import engine6.common.ObjVector;
import engine6.common.ScriptUtil;
import engine6.engine.detail.ScriptObj;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Loads one ".te" table resource. The resource holds version 100, a string pool, one field-type
 * layout per row, the sorted (id, offset) index, and then the record bytes.
 */
public class DataTable {
  public String []strings;
  public short [][]rows;
  // pairs of (item id, data offset), sorted by item id
  public int []index;
  public byte []data;

  // ring of reusable objects for single fields
  public static ScriptObj [] pool = new ScriptObj[256];
  static{
    for(int i=0; i<pool.length; i++)
      pool[i] = new ScriptObj();
  }

  // ring of reusable objects for records and rows
  public static ScriptObj [] altPool = new ScriptObj[64];
  public static int altPoolCursor = 0;
  static{
    for(int i=0; i<altPool.length; i++)
      altPool[i] = new ScriptObj();
  }

  public ByteArrayInputStream dataStream;
  public DataInputStream dataReader;
  public static int poolCursor;
  public static DataTable []tables = new DataTable[128];
  /**
   * Shared scratch space for per-row byte lengths, so a table may have at most 64 rows.
   */
  public static short []rowLengths = new short[64];

  public DataTable(String fname){
    try{
      DataInputStream file = new DataInputStream(AdaResource.getResourceContent(fname));
      MemoryManager.allocate(file.available() + 2048);
      // Only format version 100 is accepted. Any failure in this block is rethrown as error code
      // 1.
      if(file.readInt() != 100)
        throw new EngineException(1, "Table version error "+fname);
      strings = new String[file.readInt()];
      for(int i=0; i<strings.length; i++)
        strings[i] = ScriptUtil.readString(file);
      rows = new short[file.readInt()][];

      for(int i=0; i<rows.length; i++){
        // Each row layout is a count followed by that many field type codes for readField.
        int colCount = file.readShort();
        short []row = new short[colCount];
        for(int j=0; j<colCount; j++)
          row[j] = file.readShort();
        rows[i] = row;
      }
      index = new int[file.readInt()];
      for(int i=0; i<index.length; i++)
        index[i] = file.readInt();
      data = new byte[file.readInt()];
      file.read(data);
      // Lookups skip forward from position 0 and reset back to it, so the stream sits at the start
      // between calls.
      dataStream = new ByteArrayInputStream(data);
      dataReader = new DataInputStream(dataStream);
      file.close();
    }
    catch(Exception e){
      e.printStackTrace(System.out);
      throw new EngineException(1, "Don't load table "+fname);
    }
  }

  public static void loadTable(int id){
    if(tables[id]==null){
      // file name is the id left-padded with zeros; 0 is padded as one digit, like 1
      int tmpId =id == 0 ? 1 : id;
      String fname = "";
      // For example, id 7 gives "0007.te" and id 42 gives "0042.te"; ids of 1000 or more get no
      // padding. The id also indexes tables, so it must be below 128.
      while(tmpId <1000){
        tmpId *= 10;
        fname+="0";
      }
      tables[id] = new DataTable(fname + id + ".te");
    }
  }

  /**
   * Objects handed out are reused after 64 further calls, and slot 63 is followed by slot 0.
   */
  public static ScriptObj nextAltObj(){
    int oc = altPoolCursor;
    altPoolCursor += 1;
    if(altPoolCursor == altPool.length)
      altPoolCursor = 0;
    return altPool[oc];
  }

  /**
   * Objects handed out are overwritten after 256 further calls, so callers should hold them only
   * briefly.
   */
  public static ScriptObj nextObj(){
    int oc = poolCursor;
    poolCursor += 1;
    if(poolCursor == pool.length)
      poolCursor = 0;
    return pool[oc];
  }

  public static int itemCount(int id){
    loadTable(id);
    // There are two ints per item, so an index of 10 ints holds 5 items.
    int count = tables[id].index.length>>1;
    return count;
  }

  // binary search over the (id, offset) pairs
  public final int findOffset(int idx){
    int start=0, end=index.length-2, mid;
    while(end>=start){
      // mid - start is rounded down to an even number, and start only moves in steps of 2, so mid
      // always lands on an id, never an offset. For example, start 0 and end 8 give mid 4.
      mid = start + ((((end-start)>>2)<<1));
      if(idx==index[mid]){
        return index[mid+1];
      }
      else if(idx>index[mid])
        start = mid+2;
      else
        end = mid-2;
    }
    // An id that is not present ends the search with error code 4.
    throw new EngineException(4, "Don't find item: "+idx);
  }

  // reads one field of the given type and returns the number of bytes consumed
  public final int readField(int type, ObjVector stack, boolean persistent) throws IOException{
    // persistent gives a fresh object that outlives the pool ring.
    ScriptObj obj = persistent?new ScriptObj():nextObj();
    // Type 0 is a string-pool index stored as a short, 1 an int, 2 a short and 3 a byte. Any other
    // code appends a null and consumes nothing.
    switch(type){
    case 0:
      obj.setStr(strings[dataReader.readShort()]);
      stack.append(obj);
      return 2;
    case 1:
      obj.setNum(dataReader.readInt());
      stack.append(obj);
      return 4;
    case 2:
      obj.setNum(dataReader.readShort());
      stack.append(obj);
      return 2;
    case 3:
      obj.setNum(dataReader.readByte());
      stack.append(obj);
      return 1;
    default:
      obj.clear();
      stack.append(obj);
      return 0;
    }
  }

  /**
   * Dropped tables are reloaded from their resource on next use.
   */
  public static void clearTables(){
    for(int i=0; i<tables.length; i++)
      tables[i] = null;
  }

  public static ScriptObj getRecord(int tabId, int recordId, ObjVector col, boolean persistent){
    // The record object comes from the 64-slot ring unless persistent is set.
    ScriptObj obj = persistent?new ScriptObj():nextAltObj();
    loadTable(tabId);
    try{
      tables[tabId].readRecord(recordId, obj.getAry(), col, persistent);
      return obj;
    }
    catch(Exception e){
      e.printStackTrace(System.out);
      throw new EngineException(2, "Don't load item "+tabId + ":"+recordId);
    }
  }

  public static ScriptObj getRecordSimple(int tabId, int recordId, boolean persistent){
    ScriptObj obj = persistent?new ScriptObj():nextAltObj();

    loadTable(tabId);
    try{
      tables[tabId].readRows(recordId, obj.getAry(), persistent);
      return obj;
    }
    catch(Exception e){
      e.printStackTrace(System.out);
      throw new EngineException(2, "Don't load item "+tabId + ":" + recordId);
    }
  }

  // reads only the rows listed in colIds (ascending), skipping the others
  public void readRecord(int recordId, ObjVector target, ObjVector colIds, boolean persistent) throws IOException{
    // At the offset, a record holds one short byte length per row, then each row's bytes in row
    // order.
    dataReader.skip(findOffset(recordId));
    int addr = 0;
    target.clear();
    for(int i=0; i<rows.length; i++)
      rowLengths[i] = dataReader.readShort();
    // colIds must be non-empty and ascending; rows after the last requested id are never read.
    int len = ((ScriptObj)colIds.get(colIds.size()-1)).getNum();
    int j = 0;
    for(int i=0; i<=len; i++){
      if(((ScriptObj)colIds.get(j)).getNum() == i){
        ScriptObj tmp = persistent?new ScriptObj():nextAltObj();
        ObjVector stack = tmp.getAry();
        stack.clear();
        short []row = rows[i];
        addr = 0;
        // The row layout repeats until its byte length is consumed. For example, types {1,3} take
        // 5 bytes, so a length of 10 yields four values.
        while(addr < rowLengths[i]){
          for(int k=0; k<row.length; k++)
            addr += readField(row[k], stack, persistent);
        }
        target.append(tmp);
        j++;
      }
      else{
        dataReader.skip(rowLengths[i]);
      }
    }
    // Returning to position 0 keeps the next findOffset skip absolute.
    dataReader.reset();
  }

  public void readRows(int recordId, ObjVector target, boolean persistent)throws IOException{
    dataReader.skip(findOffset(recordId));
    int addr = 0;
    target.clear();

    for(int i=0; i<rows.length; i++)
      rowLengths[i] = dataReader.readShort();

    for(int i=0; i<rows.length; i++){
      ScriptObj tmp = persistent?new ScriptObj():nextAltObj();
      ObjVector stack = tmp.getAry();
      stack.clear();
      short []row = rows[i];
      addr = 0;
      while(addr < rowLengths[i]){
        for(int j=0; j<row.length; j++)
          addr += readField(row[j], stack, persistent);
      }
      target.append(tmp);
    }
    dataReader.reset();
  }

}
