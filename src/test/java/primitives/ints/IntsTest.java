/*
 * JUnit tests of the static helpers of Ints. They cover checkedCast at the edges of the int range,
 * compare at values where a subtraction would overflow, indexOf, and toIntArray's conversions.
 * They also check that asList gives a view that writes through to its array and follows the List
 * contract for equality, hashing, sublists and bounds.
 */
package primitives.ints;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

public class IntsTest {
  @Test
  public void checkedCastKeepsTheIntRangeOnly() {
    assertEquals(Integer.MAX_VALUE, Ints.checkedCast(Integer.MAX_VALUE));
    assertEquals(Integer.MIN_VALUE, Ints.checkedCast(Integer.MIN_VALUE));
    // 2147483648 is Integer.MAX_VALUE + 1, and the message quotes the rejected value.
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> Ints.checkedCast(2147483648L));
    assertEquals("Out of range: 2147483648", e.getMessage());
    // -2147483649 is Integer.MIN_VALUE - 1.
    assertThrows(IllegalArgumentException.class, () -> Ints.checkedCast(-2147483649L));
  }

  @Test
  public void compareDoesNotOverflow() {
    // MIN_VALUE - MAX_VALUE would be -4294967295, which wraps to 1 in int arithmetic, so a compare
    // built on subtraction would give the wrong sign here.
    assertTrue(Ints.compare(Integer.MIN_VALUE, Integer.MAX_VALUE) < 0);
    // MAX_VALUE - (-1) would wrap to MIN_VALUE, which is negative.
    assertTrue(Ints.compare(Integer.MAX_VALUE, -1) > 0);
    assertEquals(0, Ints.compare(7, 7));
  }

  @Test
  public void indexOfFindsTheFirstMatch() {
    assertEquals(1, Ints.indexOf(new int[] {3, 5, 5}, 5));
    assertEquals(-1, Ints.indexOf(new int[] {3, 5}, 4));
    assertEquals(-1, Ints.indexOf(new int[0], 4));
  }

  @Test
  public void toIntArrayTruncatesRejectsNullAndCopiesAViewsRangeOnly() {
    // Each Number is narrowed by truncation, so 3.9 becomes 3 and 2L becomes 2.
    assertArrayEquals(new int[] {1, 3, 2}, Ints.toIntArray(Arrays.<Number>asList(1, 3.9, 2L)));
    assertThrows(NullPointerException.class, () -> Ints.toIntArray(Arrays.asList(1, null)));
    // The sublist covers indices 1 and 2 of the view, so only 2 and 3 are copied.
    assertArrayEquals(new int[] {2, 3}, Ints.toIntArray(Ints.asList(1, 2, 3, 4).subList(1, 3)));
  }

  @Test
  public void asListIsAWriteThroughViewThatActsAsAList() {
    assertEquals(Collections.emptyList(), Ints.asList());
    int[] array = {4, 5, 4, 6};
    List<Integer> view = Ints.asList(array);
    // set answers the old value 5 and writes 9 straight into the backing array.
    assertEquals(Integer.valueOf(5), view.set(1, 9));
    assertEquals(9, array[1]);

    assertTrue(view.contains(6));
    // A Long never equals an Integer, so 6L is not found even though the array holds 6.
    assertFalse(view.contains(6L));
    assertEquals(2, view.lastIndexOf(4));
    assertEquals(-1, view.indexOf(4L));
    List<Integer> tail = view.subList(2, 4);
    // Indices are relative to the sublist [4, 6], so 6 is at 1 and 4 at 0.
    assertEquals(1, tail.indexOf(6));
    assertEquals(0, tail.lastIndexOf(4));

    List<Integer> same = new ArrayList<>(Arrays.asList(4, 9, 4, 6));
    assertEquals(same, view);
    assertEquals(view, same);
    // Equal lists must have equal hash codes, whichever side does the comparing.
    assertEquals(same.hashCode(), view.hashCode());
    assertEquals(Ints.asList(4, 6), tail);
    assertEquals("[4, 9, 4, 6]", view.toString());

    assertThrows(IndexOutOfBoundsException.class, () -> view.get(4));
    assertThrows(IndexOutOfBoundsException.class, () -> tail.set(-1, 0));
    // The end index 5 is beyond the view's size of 4.
    assertThrows(IndexOutOfBoundsException.class, () -> view.subList(3, 5));
  }
}
