package engine6.engine.detail;

import engine6.common.ObjQueue;
import engine6.common.ObjVector;
import engine6.common.ScriptUtil;
import engine6.engine.EngineException;

/**
 * Tagged script value whose kind decides how number and value are read. Booleans keep 0 or 1 in
 * number and numbers keep an int. Strings, arrays, refs and other objects live in value. An array
 * uses number as its bound struct index, or -1 when unbound.
 */
public final class ScriptObj
{
  public ScriptObj(){}
  /**
   * An existing array keeps its elements; only the binding index changes.
   */
  public void bindMap(int idx){
    if(kind!=T_ARRAY){
      kind=T_ARRAY;
      value = new ObjVector();
    }
    this.number = idx;
  }

  public boolean checkBol(){
    // A null counts as false; any other non-boolean kind throws code 2.
    if(kind==T_BOL)
      return (number!=0);
    if(kind==T_NULL)
      return false;
    throw new EngineException(2, "Condition not boolean");
  }

  public void clear(){
    kind=T_NULL;
    number=0;
    value = null;
  }

  public boolean equals(Object obj){
    if(this==obj)
      return true;
    if(!(obj instanceof ScriptObj))
      return false;
    ScriptObj pobj = (ScriptObj)obj;

    if(kind != pobj.kind)
      return false;
    switch(kind){
    case T_NULL:
      return true;
    case T_NUM:
    case T_BOL:
      return (number == pobj.number);
    case T_STR:
    default:
      // Strings, arrays and other objects compare by value.equals, matching hashCode.
      return value.equals(pobj.value);
    }
  }

  // names holds the field name indexes of bound structures
  public ScriptObj getAry(ScriptObj idx, ObjVector names){
    if(kind!=T_ARRAY)
      return null;
    ObjVector tmp = ((ObjVector)value);
    int idxi;
    // A name lookup needs a struct bound by bindMap, and names.get(number) must be a NameIndex.
    if(idx.kind == T_STR){
      if(number< 0)
        throw new EngineException(4, "No yet bind struct :"+ idx.getStr());
      idxi = ((NameIndex)names.get(number)).indexOf((String)(idx.value));
    }
    else
      idxi = idx.number;
    // An index past the end gives null rather than an error.
    if(idxi >= tmp.size())
      return null;
    return (ScriptObj)tmp.get(idxi);
  }

  public boolean getBol(){
    return (kind==T_BOL) && (number!=0);
  }

  public int getNum(){
    return number;
  }

  public Object getObj(){
    return value;
  }

  public ScriptObj getRef(){
    // Only one level is followed; setRef collapses chains, so one level is enough.
    if(kind == T_REF)
      return (ScriptObj)value;
    return this;
  }

  public String getStr(){
    return (String)value;
  }

  public int hashCode(){
    switch(kind){
    case T_NULL:
      return 0;
    case T_BOL:
    case T_NUM:
      return number;
    default:
      return value.hashCode();
    }
  }

  /**
   * Stores a shallow copy, so reassigning val later leaves the element alone, though a string or
   * array inside it is still shared. Returns the argument, not the copy.
   */
  public ScriptObj insert(ScriptObj idx, ScriptObj val){
    if(kind != T_ARRAY){
      kind = T_ARRAY;
      number = -1;
      value = new ObjVector();
    }
    ((ObjVector)value).insert(idx.number, new ScriptObj(val));
    return val;
  }

  public int length(){
    switch(kind){
    case T_STR:
      return ((String)value).length();
    case T_ARRAY:
      return ((ObjVector)value).size();
    case T_NUM:
      // A number reports its digit count.
      return ScriptUtil.digitCount(number);
    default:
      return 0;
    }
  }

  public void oper_one(int oper){
    // 10 is '!', 15 is unary '-'
    if(oper==10 && kind==T_BOL){
      number = (number==0)?1:0;
      return;
    }
    else if(oper==10 && kind==T_NULL){
      // !null is true.
      kind=T_BOL;
      number = 1;
      return;
    }
    else if(oper==15 && kind==T_NUM){
      number = -number;
      return;
    }
    else
      throw new EngineException(3, 
                                "Invalid operation "+operatorSymbol(oper));
  }

  // operator codes are those listed in operatorSymbol
  public void oper_two(ScriptObj obj, int oper){
    // Checks run in this order: boolean logic, numeric arithmetic and comparison, equality for any
    // kinds, null left operand, null right operand, then string concatenation.
    if(kind==T_BOL && obj.kind==T_BOL){
      if(oper==8){
        number = ((number!=0) || (obj.number!=0))?1:0;
        return;
      }
      else if(oper==9){
        number = ((number!=0) && (obj.number!=0))?1:0;
        return;
      }
    }
    if(kind==T_NUM && obj.kind==T_NUM){
      switch(oper)
      {
      // int arithmetic wraps on overflow, and / or % by zero throws ArithmeticException.
      case 11: number += obj.number; return;
      case 12: number -= obj.number; return;
      case 13: number *= obj.number; return;
      case 14: number /= obj.number; return;
      case 16: number %= obj.number; return;
      case 17: number |= obj.number; return;
      case 18: number &= obj.number; return;
      case 19: number <<= obj.number; return;
      case 20: number >>= obj.number; return;

      case 6: kind=T_BOL; number=(number>=obj.number)?1:0;return;
      case 2: kind=T_BOL; number=(number>obj.number)?1:0;return;
      case 5: kind=T_BOL; number=(number<=obj.number)?1:0;return;
      case 3: kind=T_BOL; number=(number<obj.number)?1:0;return;
      }
    }

    if(oper==4 || oper==7){
      boolean rv = false;
      // Values of different kinds are never equal, so 1 == "1" is false.
      if(kind == obj.kind){
        switch(kind)
        {
        case T_NUM:
        case T_BOL:
          rv = (number == obj.number);
          break;
        case T_NULL:
          rv = true;
          break;
        default:
          rv = value.equals(obj.value);
        }
      }
      if(oper==7)
        rv = !rv;

      kind=T_BOL;
      number = rv?1:0;
      return;
    }
    // A null with a comparison or && gives false. With arithmetic or || it takes the right
    // operand, so null + 5 is 5.
    if(kind==T_NULL)
      switch(oper){
      case 9:
      case 2:
      case 3:
      case 6:
      case 5:
        this.setBol(false);
        return;
      case 11:
      case 12:
      case 13:
      case 14:
      case 16:
      case 8:
        this.set(obj);
        return;
      }
    // With a null right operand, the remaining operators leave the left value unchanged.
    if(obj.kind==T_NULL)
      {
        if(oper==9||oper==2||oper==3||oper==6||oper==5)
          this.setBol(false);
        return;
      }
    // Any remaining + joins the text forms: "a" + 5 is "a5" and true + 1 is "true1".
    if(oper == 11){
      this.setStr(this.toString() + obj.toString());
      return;
    }
    throw new EngineException(3,
                              "Invalid operation: " + typeOf() + " " + operatorSymbol(oper) + " " +obj.typeOf());
  }

  public ScriptObj remove(ScriptObj idx){
    if(kind == T_ARRAY)
      return (ScriptObj)((ObjVector)value).remove(idx.number);
    return null;
  }

  public void set(ScriptObj value){
    // Shallow copy; a null argument clears this value.
    if(value!=null){
      this.kind = value.kind;
      this.number = value.number;
      this.value = value.value;
    }
    else
      this.clear();
  }

  // grows the array with null entries up to the index if needed
  public void setAry(ScriptObj idx, ScriptObj val){
    if(kind!=T_ARRAY){
      kind=T_ARRAY;
      number = -1;
      this.value = new ObjVector();
    }
    // For example, size 2 and index 4 give cnt 2, so three entries are appended and the size
    // becomes 5. The value is then copied into the existing slot, so other holders of that element
    // see the change.
    ObjVector tmp = (ObjVector)value;
    int cnt = idx.getNum() - tmp.size();
    while(cnt-- >= 0){
      tmp.append(new ScriptObj());
    }
    ((ScriptObj)tmp.get(idx.getNum())).set(val);
  }

  public void setBol(boolean value){
    // Switching kind drops any old value.
    if(this.kind!=T_BOL){
      this.kind=T_BOL;
      this.value = null;
    }
    this.number = (value)?1:0;
  }

  public void setNum(int value){
    if(this.kind!=T_NUM){
      this.kind=T_NUM;
      this.value = null;
    }
    this.number = value;
  }

  public void setObj(Object objVal){
    if(objVal==null){
      clear();
      return;
    }
    if(kind!=T_DOT){
      kind=T_DOT;
      number = 0;
    }
    this.value = objVal;
  }

  public void setRef(ScriptObj ref){
    if(kind!=T_REF){
      kind = T_REF;
      number = 0;
    }
    // A ref to a ref is stored as its target, and pointing at itself throws code 4.
    if(ref.kind == T_REF)
      ref = (ScriptObj)ref.value;
    if(ref==this)
      throw new EngineException(4, "Self refer error");
    this.value = ref;
  }

  public void setStr(String value){
    if(value==null){
      clear();
      return;
    }
    if(this.kind!=T_STR){
      this.kind=T_STR;
      this.number = 0;
    }
    this.value = value;
  }

  public String toString(){
    switch(kind){
    case T_NULL:
      // null prints as "jsnull".
      return "jsnull";
    case T_BOL:
      return (number==0)?"false":"true";
    case T_NUM:
      return String.valueOf(number);
    case T_ARRAY:
      return arrayToString();
    default:
      // Queues print in parentheses, for example (1,2).
      if(value instanceof ObjQueue)
        return this.queueToString();
      else
        return value.toString();
    }
  }

  public int type(){
    return kind;
  }
  public String typeOf(){
    switch(kind){
    case T_NULL: return "null";
    case T_NUM : return "number";
    case T_BOL : return "boolean";
    case T_REF : return "refers";
    case T_ARRAY : return "arrays";
    case T_STR : return "string";
    default: return "object";
    }
  }
  public ScriptObj(int num){
    setNum(num);
  }
  public ScriptObj(String str){
    setStr(str);
  }
  public ScriptObj(ObjVector vec){
    setAry(vec);
  }

  public ScriptObj append(ScriptObj val){
    if(kind != T_ARRAY){
      kind = T_ARRAY;
      number = -1;
      value = new ObjVector();
    }
    ((ObjVector)value).append(new ScriptObj(val));
    // Returns the argument; the array holds a shallow copy of it.
    return val;
  }

  public ScriptObj(ScriptObj val){
    set(val);
  }

  public static String operatorSymbol(int t){
    switch(t){
    case 15 :return ("-");
    case 4:  return("==");
    case 7: return("!=");
    case 2: return(">");
    case 3: return("<");
    case 6: return(">=");
    case 5: return("<=");
    case 11: return("+");
    case 12: return("-");
    case 13: return("*");
    case 14: return("/");
    case 16: return("%");
    case 19: return("<<");
    case 20: return(">>");
    case 8: return("||");
    case 17: return("|");
    case 9: return("&&");
    case 18: return("&");
    case 10: return("!");
    default: return("unknow");
    }
  }

  public void setAry(ObjVector value){
    if(value==null){
      clear();
      return;
    }
    // A value that is already an array keeps its struct binding.
    if(this.kind!=T_ARRAY){
      this.kind=T_ARRAY;
      this.number = -1;
    }
    this.value = value;
  }
  public ObjVector getAry(){
    // Any other kind is replaced by an empty array, and its old value is discarded.
    if(this.kind!=T_ARRAY){
      this.kind=T_ARRAY;
      this.value = new ObjVector();
      this.number = -1;
    }
    return (ObjVector)value;
  }

  public final String arrayToString(){
    StringBuffer sb = new StringBuffer("[");
    ObjVector vec = (ObjVector)value;
    int size = vec.size();int i;
    for(i=0; i<size; i++){
      // Elements print by their own toString, so [1,"a"] becomes [1,a].
      sb.append(vec.get(i).toString());
      if(i<size-1)
        sb.append(',');
    }
    sb.append(']');
    return sb.toString();
  }

  public final String queueToString(){
    StringBuffer sb = new StringBuffer("(");
    ObjQueue vec = (ObjQueue)value;
    int size = vec.size();int i;
    for(i=0; i<size; i++){
      sb.append(vec.get(i).toString());
      if(i<size-1)
        sb.append(',');
    }
    sb.append(')');
    return sb.toString();
  }

  public Object value;
  public int number;
  public int kind;

  private static final int T_NULL = 0;
  private static final int T_BOL = 1;
  private static final int T_NUM = 2;
  private static final int T_STR = 3;
  private static final int T_DOT = 4;
  private static final int T_ARRAY = 5;
  private static final int T_REF = 6;

}
