/*
 * Static helpers that add array or Vector contents to a Vector, log it, sort it through ArrayUtil
 * and swap two elements in place.
 */
package de.velledor.briefcase.util;

import java.util.Comparator;
import java.util.Vector;

public class VectorUtil
{

  public static void append(Vector v, Object[] objects)
  {
    for (int i = 0; i < objects.length; i++)
    {
      v.addElement(objects[i]);
    }
  }

  public static void appendAll(Vector v, Object[] objects)
  {
    for (int i = 0; i < objects.length; i++)
    {
      v.addElement(objects[i]);
    }
  }

  public static void appendAll(Vector toWhat, Vector vec)
  {
    for (int i = 0; i < vec.size(); i++)
    {
      toWhat.addElement(vec.elementAt(i));
    }
  }


  public static Vector fromArray(Object[] objects)
  {
    Vector v = new Vector();
    append(v, objects);
    return v;
  }

  public static void show(Vector v)
  {
    for (int i = 0; i < v.size(); i++)
    {
      // Each element's toString is logged with its index.
      Log.log(i + ":\t" + v.elementAt(i).toString());
    }
  }

  public static Vector sort(Vector v, Comparator c)
  {
    // The sorted result is the Vector built by ArrayUtil.toVector from the sorted array.
    Object[] o = ArrayUtil.fromVector(Object.class, v);
    ArrayUtil.sort(o, c);
    return ArrayUtil.toVector(o);
  }

  /**
   * exchanges the elements at the two positions
   */
  public static void swap(Vector v, int one, int two)
  {
    Object aux1 = v.elementAt(one);
    Object aux2 = v.elementAt(two);
    // Remove-then-insert keeps the size; for [a,b,c] with one=0 and two=2 this gives [c,b,c], then
    // [c,b,a].
    v.removeElementAt(one);
    v.insertElementAt(aux2, one);
    v.removeElementAt(two);
    v.insertElementAt(aux1, two);
  }

}
