// Stand-in for the host CMS's repository API: only the members the plug-ins call.
package org.hippoecm.repository.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

/**
 * The nodes of an iterator, taken at once, so the nodes may be changed or removed while iterating.
 */
public class NodeIterable implements Iterable<Node> {

    private final List<Node> nodes = new ArrayList<>();

    public NodeIterable(final NodeIterator iterator) {
        iterator.forEachRemaining(node -> nodes.add((Node) node));
    }

    @Override
    public Iterator<Node> iterator() {
        return nodes.iterator();
    }
}
