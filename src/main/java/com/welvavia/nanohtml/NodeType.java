/*
 * Kinds of node, each tied to a fixed integer code exposed by type().
 */
package com.welvavia.nanohtml;

public enum NodeType {
  element(1),
  text(3), cdata(4), eref(5), entity(6), pi(7), comment(8), document(9);

  final int type;

  NodeType(int t) {
    type = t;
  }

  int type() {
    return type;
  }

}
