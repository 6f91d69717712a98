/*
 * Holds an int, an object and a label, with left and right links to other nodes.
 */
package unnamed;

class Node {
    int value;
    Object data;
    String label;
    Node left;
    Node right;
}
