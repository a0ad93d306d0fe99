/*
 * Pins down Dictionary's behaviour through a subclass whose getId keys each string by its first
 * letter, so "a1" and "a2" share a key. The first test covers adding, replacing, removing and get
 * by position; the second covers an iterator after a change.
 */
package cyroza.pong.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

class DictionaryTest {

  /** keyed by the first letter, as the handler lists are keyed by name */
  private final Dictionary<String> dict = new Dictionary<String>() {
    private static final long serialVersionUID = 1L;

    @Override
    protected String getId(String e) {
      return e.substring(0, 1);
    }
  };


  @Test
  void keepsFirstInsertionOrderReplacesInPlaceAndRemovesByValue() {
    assertTrue(dict.addAll(List.of("a1", "b1", "c1")));
    assertFalse(dict.add("a1"));
    // A new element under an existing key returns true and takes over "a1"'s slot, so the keys
    // keep their first order.
    assertTrue(dict.add("a2"));
    assertEquals(List.of("a", "b", "c"), dict.keys());
    assertEquals(List.of("a2", "b1", "c1"), dict.values());
    assertTrue(dict.remove("b1"));
    assertFalse(dict.remove("b1"));
    assertEquals(List.of("a2", "c1"), dict.values());
    assertEquals("c1", dict.get(1));
    assertNull(dict.get(2));
    // The two-argument add stores "d1" under the given key "x" instead of getId's "d", and removal
    // by value still finds it.
    assertTrue(dict.add("x", "d1"));
    assertTrue(dict.remove("d1"));
    assertEquals(List.of("a2", "c1"), dict.values());
  }


  @Test
  void anIteratorEndsAtTheFirstChange() {
    dict.addAll(List.of("a1", "b1"));
    Iterator<String> it = dict.iterator();
    assertEquals("a1", it.next());
    dict.add("c1");
    assertFalse(it.hasNext());
    // After the change the old iterator reports no more elements, and next returns null rather
    // than throwing.
    assertNull(it.next());
  }

}
