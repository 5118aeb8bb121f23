/*
 * Array helpers built on reflection, plus an in-place sort driven by a comparator; sort hands the
 * whole array to sort1, which partitions around a sampled pivot using swap, med3 and vecswap and
 * then recurses on the parts below and above the pivot.
 */
package de.velledor.briefcase.util;

import java.lang.reflect.Array;
import java.util.Comparator;
import java.util.Vector;

/***************************************************************************************
 * Utility-Class for Arrays.
 ***************************************************************************************/
public class ArrayUtil {


    
  /* ----------------------- some Array Utilities -----------------------*/
  
  public static void swap(Object x[], int a, int b) {
    Object t = x[a];
    x[a] = x[b];
    x[b] = t;
  }

  private static int med3(Object x[], int a, int b, int c,
			  Comparator comp) {
    // Returns whichever of the three indices holds the middle value under comp, so the pivot is
    // never the smallest or largest of the sample.
    return (comp.compare(x[a], x[b]) < 0 ?
	    (comp.compare(x[b], x[c]) < 0 ? b : comp.compare(x[a], x[c]) < 0 ? c : a)
	    : (comp.compare(x[b], x[c]) > 0 ? b : comp.compare(x[a], x[c]) > 0 ? c : a));
  }


  private static void vecswap(Object x[], int a, int b, int n) {
    for (int i=0; i<n; i++,a++,b++)
      swap(x, a, b);
  }
  
  /** Sort array by given comparator.
   */
  private static void sort1(Object x[], int off, int len,
		     Comparator comp) {
    // Ranges shorter than seven are finished by insertion sort, which swaps each element leftwards
    // while its left neighbour is greater.
    if (len < 7) {
      for (int i=off; i<len+off; i++)
	for (int j=i; j>off && comp.compare(x[j-1], x[j])>0; j--)
	  swap(x, j, j-1);
      return;
    }

    int m = off + len/2;
    if (len > 7) {
      int l = off;
      int n = off + len - 1;
      // Large ranges take a median of three medians; with len 50, s is 6 and the samples sit at
      // 0,6,12, 19,25,31 and 37,43,49 relative to off.
      if (len > 40) { 
	int s = len/8;
	l = med3(x, l, l+s, l+2*s, comp);
	m = med3(x, m-s,   m, m+s, comp);
	n = med3(x, n-2*s, n-s, n, comp);
      }
      m = med3(x, l, m, n, comp); 
    }

    Object v = x[m];

    // Elements equal to the pivot are parked at the left end (before a) and the right end (after
    // d), while b and c close in on the unsorted middle.
    int a = off, b = a, c = off + len - 1, d = c;
    while(true) {
      int cmp;
      while (b <= c && (cmp = comp.compare(x[b], v))<=0) {
	if (cmp==0)
	  swap(x, a++, b);
	b++;
      }
      while (c >= b && comp.compare(x[c], v)>=0) {
	if (x[c]==v)
	  swap(x, c, d--);
	c--;
      }
      if (b > c)
	break;
      swap(x, b++, c--);
    }

    // The parked equal blocks are swapped into the middle, so only the smaller part (length b-a)
    // and the larger part (length d-c) still need sorting.
    int s, n = off + len;
    s = Math.min(a-off, b-a  );  
    vecswap(x, off, b-s, s);
    s = Math.min(d-c, n-d-1);  
    vecswap(x, b,   n-s, s);

    if ((s = b-a) > 1)
      sort1(x, off, s, comp);
    if ((s = d-c) > 1)
      sort1(x, n-s, s, comp);
  }
  
  /** returns true if the array contains this obj
   */
  public static boolean contains(Object arr[], Object obj){
    for(int i=0; i<arr.length; i++){
      if(arr[i]==null){
	if(obj==null) return true;
      }
      else{
	if(arr[i].equals(obj)) return true;
      }
    }
    return false;
  }
  
  /** converts a Vector to an Array
   */
  public static Object[] fromVector(Class type, Vector vec){
    // The array is created with the given component type, so callers can cast the result, for
    // example to File[].
    Object arr[] = (Object[])java.lang.reflect.Array.newInstance(type, vec.size());
    vec.copyInto(arr);
    return arr;
  }
  
  /** convenience function showing a compound Array
   */
  static public String showArray(Object arr[]){
    StringBuffer sb = new StringBuffer();
    sb.append("{");
    for(int i=0; i< arr.length; i++){
      if(i>0) sb.append(", ");
      if(arr[i]==null) sb.append("<null>");
      else sb.append(arr[i].toString());
    }
    sb.append("}");
    return sb.toString();
  }
  
  /** Sort the elements of the array with the comperator fc
   */
  static public void sort(Object arr[], Comparator fc){
    sort1(arr, 0, arr.length, fc);
  }
  
  /** converts something to a Vector, use only with '_ arr[]'
   */
  static public Vector toVector(Object arr){
    Vector v = new Vector();
    // Array.get boxes primitive elements, so this also accepts int[] and similar arrays.
    for(int i=0; i<java.lang.reflect.Array.getLength(arr); i++){
      v.addElement(java.lang.reflect.Array.get(arr, i));
    }
    return v;
  }

}
