package cyroza.pong.server;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;

/**
 * Simple implementation of the <tt>java.util.Collection</tt> interface that
 * stores entries by a string id and implements the <tt>values()</tt> method to
 * return a <tt>List</tt>. Uses <tt>java.util.HashMap</tt> implementation
 * internally. Does not support auto-sorting of elements.
 */
public class Dictionary<E> implements Collection<E>, RandomAccess, Cloneable, Serializable {

  /** use serialVersionUID for interoperability */
  private static final long serialVersionUID = -2987775880447037047L;

  /**
   * Holds ids in first-insertion order and gives entries their index. Every id in keys is also a
   * key in map, and each appears once.
   */
  private List<String> keys;

  private Map<String, E> map;

  /** transient prevents loop when serializing */
  private transient List<Itr> iterators;


  /**
   * Create a new, empty, <tt>Dictionary</tt> implementation.
   */
  public Dictionary() {
    keys = new ArrayList<String>();
    map = new HashMap<String, E>();
    iterators = new ArrayList<Itr>();
  }


  /**
   * Construct a new <tt>Dictionary</tt> implementation based on the
   * parameter <tt>c</tt>. The elements themselves are not copied.
   */
  public Dictionary(Collection<? extends E> c) {
    this();
    addAll(c);
  }


  /**
   * Adds an object to this <tt>Dictionary</tt>. This object is not guaranteed
   * to be unique - if another object with the same id (its string value) is
   * added, it will replace the original.
   */
  public boolean add(E e) {
    return add(getId(e), e);
  }


  /**
   * Add an entry to this <tt>Dictionary</tt> with an arbitrary key. This can
   * be used to add an entry where the object's string value does not necessarily
   * represent its value, or there is an alternative method for getting a value
   * or id from the object. If the key already exists, this will replace the
   * existing object. Method returns <code>true</code> if the key did not exist
   * before add call, OR the object is not equal to the object it replaced.
   */
  public boolean add(String id, E e) {
    boolean b = false;
    if (!map.containsKey(id)) {
      // Only new ids are appended, so replacing a value keeps its original index.
      b |= keys.add(id);
    }
    // e must not be null, since equals is called on it.
    b |= !e.equals(map.get(id));
    map.put(id, e);
    // Every add, even one that stores an equal value again, ends all open iterators.
    this.notifyIterators();
    return b;
  }


  /**
   * Calls <tt>Dictionary.add()</tt> for each object in c. This operation is
   * optional, but this library supports the operation.
   */
  public boolean addAll(Collection<? extends E> c) {
    boolean b = false;
    for (E e : c) {
      b |= this.add(e);
    }
    return b;
  }


  /**
   * Remove all elements from the stored data.
   */
  public void clear() {
    this.keys.clear();
    this.map.clear();
    this.notifyIterators();
  }


  /**
   * Returns a new <tt>Dictionary</tt> holding the same elements.
   */
  @Override
  public Object clone() {
    return new Dictionary<E>(this);
  }


  /**
   * Tests whether the object is stored as a value in this <tt>Dictionary</tt>.
   */
  public boolean contains(Object o) {
    // Matches by equals against stored values, not by id.
    return this.map.containsValue(o);
  }


  /**
   * Tests if this Collection contains all the objects in the given Collection.
   * The base implementation calls <tt>contains()</tt> for each object in
   * parameter <tt>Collection c</tt>.
   */
  public boolean containsAll(Collection<?> c) {
    boolean b = true;
    for (Object o : c) {
      b &= this.contains(o);
    }
    return b;
  }


  public E get(int i) {
    // An out-of-range index returns null instead of throwing.
    if (i >= 0 && this.size() - 1 >= i) {
      return this.get(this.keys.get(i));
    }
    return null;
  }


  /**
   * Gets an object from this <tt>Dictionary</tt> by its id. The id
   * can be self-assigned or obtained with the <tt>getId()</tt> method.
   */
  public E get(String id) {
    return map.get(id);
  }


  /**
   * Default method for retrieving an id for a stored object. In this
   * method, the string value of the <tt>Object</tt> is used.
   */
  protected String getId(E e) {
    // A null element gets the id "null".
    return String.valueOf(e);
  }


  /**
   * Returns true if the <tt>Dictionary</tt> has no elements.
   */
  public boolean isEmpty() {
    return this.size() == 0;
  }


  /**
   * Returns an <tt>Iterator</tt> for this <tt>Dictionary</tt>
   * instance. Its <tt>remove()</tt> operation is not supported.
   */
  public Iterator<E> iterator() {
    // Registered so that later changes to the dictionary can end this iteration.
    Itr itr = new Itr(this);
    this.iterators.add(itr);
    return itr;
  }


  /**
   * Returns an unmodifiable List of keys for entered values, in the order
   * in which they were first added.
   */
  public List<String> keys() {
    return Collections.unmodifiableList(this.keys);
  }


  /**
   * Iterators marked here stop returning elements. Clearing the list means each iterator is
   * notified at most once.
   */
  private void notifyIterators() {
    for (Itr itr : iterators) {
      itr.modified();
    }
    this.iterators.clear();
  }


  /**
   * Removes an entry from this <tt>Dictionary</tt> up to the first
   * instance when it's <tt>Object.equals()</tt> method returns true.
   */
  public boolean remove(Object o) {
    if (o != null && !this.isEmpty()) {
      int index = 0;
      for (E e : this) {
        if (o.equals(e)) {
          // Returns right away, so the modification that ends this loop's iterator has no effect
          // on the loop.
          return this.remove(index);
        }
        index++;
      }
    }
    return false;
  }


  /**
   * Removes an entry from the <tt>Dictionary</tt> based on the id
   * of the object at the given index.
   */
  public boolean remove(int index) {
    String key = this.get(index) != null ? this.keys.get(index) : null;
    boolean b = this.keys.remove(key);
    this.map.remove(key);
    // Iterators are ended only when a key was actually removed.
    if (b) this.notifyIterators();
    return b;
  }


  /**
   * Removes all instances of the objects in the parameter <tt>Collection c</tt>
   * by iterative calls to <tt>remove()</tt>.
   */
  public boolean removeAll(Collection<?> c) {
    boolean b = false;
    for (Object o : c) {
      b |= this.remove(o);
    }
    return b;
  }


  public boolean retainAll(Collection<?> c) {
    boolean b = false;
    // Iterates over a snapshot from values(), so removals inside the loop do not end the iteration
    // early.
    for (E e : this.values()) {
      if (!c.contains(e)) {
        b |= this.remove(e);
      }
    }
    return b;
  }


  /**
   * Return the number of items in the <tt>Dictionary</tt>.
   */
  public int size() {
    // The size is the number of ids, which equals the number of map entries.
    return this.keys.size();
  }


  public Object[] toArray() {
    return this.values().toArray();
  }


  public <T> T[] toArray(T[] a) {
    return this.values().toArray(a);
  }


  /**
   * Returns an unmodifiable List of values entered in this
   * <tt>Dictionary</tt>.
   */
  public List<E> values() {
    // This is a copy. Later changes to the dictionary do not show in the returned list.
    List<E> values = new ArrayList<E>();
    for (E e : this) {
      values.add(e);
    }
    return Collections.unmodifiableList(values);
  }

  /**
   * The iterator registry is transient, so it is made anew when a <tt>Dictionary</tt> is read back.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    iterators = new ArrayList<Itr>();
  }

  /**
   * Simple <tt>Dictionary</tt> iterator.
   */
  private class Itr implements Iterator<E> {
    
    private Dictionary<E> dictionary;
    
    private int index;
    
    private int max;
    
    private boolean modified;


    public Itr(Dictionary<E> dict) {
      this.dictionary = dict;
      this.index = 0;
      // The element count is fixed when the iterator is created.
      this.max = dict.size();
      this.modified = false;
    }


    public boolean hasNext() {
      // Stops at max or after any modification. A finished iterator removes itself from the
      // dictionary's registry.
      boolean moreToGo = !this.modified && index < max; 
      if (!moreToGo) this.dictionary.iterators.remove(this);
      return moreToGo;
    }


    /**
     * Called when the dictionary is modified; ends this iteration.
     */
    private void modified() {
      this.modified = true;
    }


    public E next() {
      // Returns null when exhausted instead of throwing NoSuchElementException.
      return this.hasNext() ? this.dictionary.get(index++) : null;
    }


    public void remove() {
      // removal through the iterator is not supported
    }

  }
  
}
