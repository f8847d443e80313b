/*
 * Stand-in for the platform's tree part of a tree list: the node the user focused, and a refresh
 * that rebuilds the tree's filter and reloads the list.
 */
package kd.bos.list;

public interface ITreeListView {

    /** The id of the focused node, or null. */
    String getFocusNodeId();

    void refresh();
}
