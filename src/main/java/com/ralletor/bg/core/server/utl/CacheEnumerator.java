/*
 * Copies the keys or the values of an array of CacheEntry hash buckets into a private singly
 * linked list, then hands them out one at a time through Enumeration.
 */
package com.ralletor.bg.core.server.utl;

import java.util.Enumeration;
import java.util.NoSuchElementException;

// class to be able to enumerate over the Cache

@SuppressWarnings({ "rawtypes", "unchecked" })
class CacheEnumerator implements Enumeration {
  LinkedList iVals = null;
  // Each bucket chain is walked through iCollision, and every item is pushed on the front of the
  // list, so elements come out in reverse walk order; an empty table leaves iVals null.
  CacheEnumerator(CacheEntry[] entries, boolean keys) {
    int index = 0;
    if (keys) {
      for (; index < entries.length; index++) {
        for (CacheEntry en = entries[index];
             en != null;
             en = en.iCollision) {
          iVals = new LinkedList(en.iKey, iVals);
        }
      }
    } else {
      for (; index < entries.length; index++) {
        for (CacheEntry en = entries[index];
             en != null;
             en = en.iCollision) {
          iVals = new LinkedList(en.iValue, iVals);
        }
      }
    }
  }

  @Override
  public boolean hasMoreElements() {
    return iVals != null;
  }

  @Override
  public Object nextElement() {
    if (iVals == null) { throw new NoSuchElementException(); }
    Object v = iVals.iObject;
    iVals = iVals.iList;
    return v;
  }

  class LinkedList {
    Object iObject;
    LinkedList iList;
    LinkedList(Object object, LinkedList list) {
      iObject = object;
      iList = list;
    }
  }
}
