/*
 * Stand-in for the platform's tree node: its id, parent id and text.
 */
package kd.bos.entity.tree;

public class TreeNode {

    private final String id;
    private final String parentid;
    private final String text;

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public String getParentid() {
        return parentid;
    }

    public String getText() {
        return text;
    }
}
