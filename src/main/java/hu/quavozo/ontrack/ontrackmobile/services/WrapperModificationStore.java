/*
 * Keeps WrapperModification entries in insertion order in a single shared instance. It looks up
 * the most recently added entry by speditor name or by group id, optionally removing it. The list
 * is a plain ArrayList with no locking.
 */
package hu.quavozo.ontrack.ontrackmobile.services;

import hu.quavozo.ontrack.ontrackmobile.models.WrapperModification;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class WrapperModificationStore {

    private static final WrapperModificationStore instance = new WrapperModificationStore();

    private final List<WrapperModification> wrapperModificationList = new ArrayList<>();

    public static WrapperModificationStore getInstance() {
        return instance;
    }

    public void add(WrapperModification wrapperModification) {
        wrapperModificationList.add(wrapperModification);
    }

    /**
     * Walks backward from the end, so the newest match wins, and the comparison ignores case. With
     * names "A", "B", "a" in order, asking for "A" returns the third entry. Returns null when
     * nothing matches; a null argument throws, while an entry with a null name is skipped.
     */
    public WrapperModification getLastBySpeditorName(String speditorName, boolean remove) {
        ListIterator<WrapperModification> iterator = wrapperModificationList.listIterator(wrapperModificationList.size());
        WrapperModification current;
        while (iterator.hasPrevious()) {
            current = iterator.previous();
            if (speditorName.equalsIgnoreCase(current.speditorName)) {
                if (remove) {
                    // Removing through the iterator drops only the returned entry and keeps the
                    // iteration valid.
                    iterator.remove();
                }
                return current;
            }
        }
        return null;
    }

    /**
     * Same backward, case-insensitive search as above, matched on groupId instead of speditor
     * name.
     */
    public WrapperModification getLastByGroupId(String groupId, boolean remove) {
        ListIterator<WrapperModification> iterator = wrapperModificationList.listIterator(wrapperModificationList.size());
        WrapperModification current;
        while (iterator.hasPrevious()) {
            current = iterator.previous();
            if (groupId.equalsIgnoreCase(current.groupId)) {
                if (remove) {
                    iterator.remove();
                }
                return current;
            }
        }
        return null;
    }

    public void clear(){
        wrapperModificationList.clear();
    }
}
