/*
 * A Vector that sorts its own elements in place using a pluggable Compare. Sort runs an in-place
 * quicksort on the vector below iMergeSortBoundary elements; otherwise it copies into an array,
 * merge-sorts it with quick-sorted small halves and writes the result back. A Compare must be set
 * before sorting.
 */
package com.ralletor.bg.core.server.utl;

import java.util.Vector;

public class SortVector extends Vector {
  private Compare iCompare;
  private int iMergeSortBoundary = 1000; // if number of elements is at or above this boundary, then mergesort is used

  public SortVector(final Compare comp) {
    iCompare = comp;
  }
  public SortVector(final Compare comp, final int size) {
    super(size);
    iCompare = comp;
  }
  public Compare getCompare() {
    return iCompare;
  }
  public void setCompare(final Compare comp) {
    iCompare = comp;
  }
  
  public void SetMergeSortBoundary(int mx) {
      this.iMergeSortBoundary = mx;
  }

  /**
   * An empty vector calls QuickSort(0, -1), which does nothing.
   */
  public synchronized void Sort()
  {
      int len = size();
      if (len < iMergeSortBoundary) {
          QuickSort(0, len-1);
      }
      else {
          MergeSort();
      }
  }
  /**
   * Quick sort algorithm which uses the lessThan atom.
   */
  private final void QuickSort(int left, int right)
  {
    // Uses the last element as pivot; the i scan stops at the pivot at the latest, and j > 0 keeps
    // the j scan inside the vector.
    if (right > left) {
      Object o1 = elementAt(right);
      int i = left-1;
      int j = right;
      while (true) {
          while (iCompare.lessThan(elementAt(++i), o1)) { }
        while (j>0 && !iCompare.lessThanOrEqual(elementAt(--j), o1)) { }
        if (i >= j) break;
        Swap(i, j);
      }
      // Puts the pivot at its final place i before sorting each side.
      Swap(i, right);
      QuickSort(left, i-1);
      QuickSort(i+1, right);
    }
  }

  private final void Swap(int loc1, int loc2)
  {
    Object tmp = elementAt(loc1);
    setElementAt(elementAt(loc2), loc1);
    setElementAt(tmp, loc2);
  }
  private synchronized void MergeSort()
  {
      Object []arr = new Object[size()];
      copyInto(arr);
      MergeSort(arr, 0, arr.length-1);
      for (int i=0; i < arr.length; i++)
          setElementAt(arr[i], i);
  }
  private void MergeSort(Object []arr, int lo0, int hi0)
  {
      int lo = lo0;
      int hi = hi0;
      if (lo >= hi) return;
      
	   // Use QuickSort if < BSplit elements
	   int mid = (lo + hi) / 2;
	   // Halves of at most CBSPLIT + 1 elements are quick-sorted instead of split further.
	   if (mid - lo > CBSPLIT) 
           MergeSort(arr, lo, mid);
	   else  
           QuickSort(arr, lo, mid);
	   if (hi - mid > CBSPLIT) 
           MergeSort(arr, mid+1, hi);
	   else  
           QuickSort(arr, mid+1, hi);

   	   // Merge two halves
	   int end_lo = mid;
   	  int start_hi = mid + 1;
	   // Merges in place: when the right head is not greater than the left head, it is moved left
	   // by shifting the rest of the left run one slot, so [2,5 | 3] becomes [2,3,5].
	   while ((lo <= end_lo) && (start_hi <= hi)) {
         if (iCompare.lessThan(arr[lo], arr[start_hi])) {
         	    lo++;
         }
         else {
            Object T = arr[start_hi];
         	   for (int k = start_hi-1; k >= lo; k--) arr[k+1] = arr[k];
         	   arr[lo] = T;
         	   lo++;
         	   end_lo++;
         	   start_hi++;
         }
	   }
  }

   /**
    * Quick sort of the array range lo0..hi0, used for the small parts
    * of the merge sort.
    */
   private void QuickSort(Object []arr, int lo0, int hi0)
   {
       int lo = lo0;
       int hi = hi0;

	   if (lo >= hi) return;
	   if( lo == hi - 1 ) {  // Two numbers only
         if (iCompare.lessThan(arr[hi], arr[lo])) {
            Object T = arr[lo];
            arr[lo] = arr[hi];
            arr[hi] = T;
         }
         return;
	   }
   	// Pick center element as the pivot
	   Object pivot = arr[(lo + hi) / 2];
	   arr[(lo + hi) / 2] = arr[hi];
	   arr[hi] = pivot;
	   while( lo < hi ) {
         while (iCompare.lessThanOrEqual(arr[lo], pivot) && lo < hi) { lo++; } 
         while (iCompare.lessThanOrEqual(pivot, arr[hi]) && lo < hi) { hi--; }
         if (lo < hi) {
            Object T = arr[lo];
      	   arr[lo] = arr[hi];
      	   arr[hi] = T;
         }
	   }

	   arr[hi0] = arr[hi];
	   arr[hi] = pivot;
	   QuickSort(arr, lo0, lo-1);
	   QuickSort(arr, hi+1, hi0);
   }

   /**
    * for a split below that we use QuickSort
    */
   private static final int CBSPLIT = 100;

}
