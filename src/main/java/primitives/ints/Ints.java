/*
 * Static helpers for primitive int values and arrays: a range-checked long-to-int cast, a
 * comparison that cannot overflow, linear searches over a half-open index range, and conversion
 * from Number collections to int arrays. asList wraps an array in IntArrayView, a fixed-size
 * List<Integer> that reads and writes the caller's array in place and boxes on each access. A view
 * and its sublists share one array and differ only in their start and end offsets. Searches on a
 * view pass those offsets to indexOfRange or lastIndexOfRange and subtract start to get list
 * positions.
 */
package primitives.ints;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;

public final class Ints {
  /**
   * The cast keeps only the low 32 bits, so a round trip that changes the value throws:
   * 3000000000L casts to -1294967296, which differs from the input.
   */
  public static int checkedCast(long value) {
    int result = (int)value;
    Preconditions.checkArgument(result == value, "Out of range: %s", value);
    return result;
  }
  
  public static int compare(int a, int b) {
    // Compares instead of subtracting, because a - b can wrap: MIN_VALUE - 1 gives MAX_VALUE,
    // which has the wrong sign.
    return (a < b) ? -1 : ((a > b) ? 1 : 0);
  }
  
  public static int hash(int value) {
    // Same value as Integer.hashCode, so boxed and primitive hashes agree.
    return value;
  }
  
  public static int indexOf(int[] array, int target) {
    return indexOfRange(array, target, 0, array.length);
  }
  
  /**
   * start is inclusive and end exclusive; the result is an absolute array index, or -1 on a miss
   * or an empty range.
   */
  private static int indexOfRange(int[] array, int target, int start, int end) {
    for (; start < end; start++) {
      if (array[start] == target)
        return start; 
    } 
    return -1;
  }
  
  private static int lastIndexOfRange(int[] array, int target, int start, int end) {
    // Scans backward from end - 1, so the first hit is the last occurrence in the range.
    for (int i = end - 1; i >= start; i--) {
      if (array[i] == target)
        return i; 
    } 
    return -1;
  }
  
  public static int[] toIntArray(Collection<? extends Number> collection) {
    // A view copies only its own range, without boxing or unboxing.
    if (collection instanceof IntArrayView)
      return ((IntArrayView)collection).copyArray(); 
    // The other elements are snapshotted once through toArray; a null element throws, and intValue
    // narrows, so a Long of 4294967301 becomes 5 and a Double of 3.9 becomes 3.
    Object[] boxedArray = collection.toArray();
    int length = boxedArray.length;
    int[] array = new int[length];
    for (int i = 0; i < length; i++) {
      Object object = boxedArray[i];
      Preconditions.checkNotNull(object);
      array[i] = ((Number)object).intValue();
    } 
    return array;
  }
  
  /** A fixed-size list view of the whole array, whose set writes through; empty arrays give emptyList. */
  public static List<Integer> asList(int... backingArray) {
    // Views are never built empty, which is what lets isEmpty and toString assume at least one
    // element.
    if (backingArray.length == 0)
      return Collections.emptyList(); 
    return new IntArrayView(backingArray, 0, backingArray.length);
  }
  
  /** Fixed-size list view backed by a range of an int array. */
  private static class IntArrayView extends AbstractList<Integer> implements RandomAccess, Serializable {
    /**
     * The caller's array, stored without copying, so writes through set reach the caller and the
     * caller's writes show up here.
     */
    final int[] array;
    
    final int end;
    
    final int start;
    
    IntArrayView(int[] array, int start, int end) {
      this.array = array;
      this.start = start;
      this.end = end;
    }
    
    public Integer get(int index) {
      Preconditions.checkElementIndex(index, size());
      // Index is relative to start: a view with start 2 reads array[3] for get(1).
      return Integer.valueOf(this.array[this.start + index]);
    }
    
    public Integer set(int index, Integer element) {
      Preconditions.checkElementIndex(index, size());
      int[] array = this.array;
      int start = this.start;
      int oldValue = array[start + index];
      // The null check comes after the bounds check but before the write, so a null element leaves
      // the array unchanged.
      Preconditions.checkNotNull(element);
      array[start + index] = element.intValue();
      return Integer.valueOf(oldValue);
    }
    
    public boolean contains(Object target) {
      boolean bool;
      // Only Integer targets can match, so contains(5L) is false even when 5 is present.
      if (target instanceof Integer && Ints.indexOfRange(this.array, ((Integer)target).intValue(), this.start, this.end) != -1) {
        bool = true;
      } else {
        bool = false;
      } 
      return bool;
    }
    
    int[] copyArray() {
      return Arrays.copyOfRange(this.array, this.start, this.end);
    }
    
    public boolean equals(@NullableDecl Object object) {
      if (object == this)
        return true; 
      // Two views are compared element by element without boxing; any other List falls back to the
      // inherited element-wise comparison.
      if (object instanceof IntArrayView) {
        IntArrayView that = (IntArrayView)object;
        int size = size();
        if (that.size() != size)
          return false; 
        for (int i = 0; i < size; i++) {
          if (this.array[this.start + i] != that.array[that.start + i])
            return false; 
        } 
        return true;
      } 
      return super.equals(object);
    }
    
    public int hashCode() {
      int i = 1;
      for (int j = this.start; j < this.end; j++) {
        int k = this.array[j];
        // Same formula as List.hashCode with Integer hashes, so it agrees with other lists: for
        // [1, 2], 1*31+1 = 32, then 32*31+2 = 994.
        i = i * 31 + k;
      } 
      return i;
    }
    
    public int indexOf(Object target) {
      if (target instanceof Integer) {
        int i = Ints.indexOfRange(this.array, ((Integer)target).intValue(), this.start, this.end);
        // Converts back to a list position: over [7, 8, 9, 9] with start 2, indexOf(9) finds 2 and
        // returns 0.
        if (i >= 0)
          return i - this.start; 
      } 
      return -1;
    }
    
    public boolean isEmpty() {
      return false;
    }
    
    public int lastIndexOf(Object target) {
      if (target instanceof Integer) {
        int i = Ints.lastIndexOfRange(this.array, ((Integer)target).intValue(), this.start, this.end);
        // In the same view, lastIndexOf(9) finds 3 and returns 1.
        if (i >= 0)
          return i - this.start; 
      } 
      return -1;
    }
    
    public int size() {
      return this.end - this.start;
    }
    
    public List<Integer> subList(int fromIndex, int toIndex) {
      // fromIndex may equal toIndex and toIndex may equal size; an empty range gives emptyList so
      // that no view is empty.
      Preconditions.checkPositionIndexes(fromIndex, toIndex, size());
      return (fromIndex == toIndex) ? Collections.<Integer>emptyList() : new IntArrayView(this.array, this.start + fromIndex, this.start + toIndex);
    }
    
    public String toString() {
      // Capacity is a guess of five chars per element, for example 20 for four elements; the
      // builder grows if that is too small.
      StringBuilder stringBuilder = new StringBuilder(size() * 5);
      stringBuilder.append('[').append(this.array[this.start]);
      for (int i = this.start + 1; i < this.end; i++)
        stringBuilder.append(", ").append(this.array[i]); 
      return stringBuilder.append(']').toString();
    }
  }
}
