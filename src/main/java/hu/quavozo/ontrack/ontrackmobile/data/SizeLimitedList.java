/*
 * Keeps recently added elements, newest first; when an add pushes the size past maxSize the oldest
 * is dropped. Duplicates are kept, and remove deletes only the first match.
 */
package hu.quavozo.ontrack.ontrackmobile.data;

import java.util.LinkedList;

public class SizeLimitedList<E> {

    private final LinkedList<E> list;
    private final int maxSize;

    SizeLimitedList(final int maxSize){
        this.list = new LinkedList<>();
        this.maxSize = maxSize;
    }

    public boolean contains(E o){
        return list.contains(o);
    }

    public void add(E e){
        list.addFirst(e);
        if (list.size() > maxSize){
            list.removeLast();
        }
    }

    public boolean remove(E e){
        return list.remove(e);
    }
}
