// Stand-in for the container host: a node of the container tree (app or page).
package com.alibaba.ariver.kernel.api.node;

public interface Node {
}
