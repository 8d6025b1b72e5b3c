// Stand-in for the host CMS's services API: only the members the plug-ins call.
package com.talvovia.cms7.services.hst;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.nodetype.NodeType;

import org.springframework.util.DigestUtils;

/**
 * The WorkspaceHasher the host registers. A node's shallow hash covers its primary type, its
 * mixins other than dxphst:mergeable and its properties other than jcr:* and dxphst:*; its tree
 * hash covers its shallow hash and the names and tree hashes of its children, in order. Children
 * marked dxphst:deletednode are left out: a merge has taken them away already.
 */
public class JcrWorkspaceHasher implements WorkspaceHasher {

    private static final String MERGEABLE = "dxphst:mergeable";

    @Override
    public String hash(final Node node, final boolean setHashes, final boolean setUpstreamHashes) throws RepositoryException {
        final StringBuilder shallow = new StringBuilder(node.getPrimaryNodeType().getName());
        final SortedSet<String> mixins = new TreeSet<>();
        for (NodeType mixin : node.getMixinNodeTypes()) {
            if (!mixin.getName().equals(MERGEABLE)) {
                mixins.add(mixin.getName());
            }
        }
        shallow.append(mixins);
        final SortedMap<String, String> properties = new TreeMap<>();
        for (PropertyIterator it = node.getProperties(); it.hasNext(); ) {
            final Property property = it.nextProperty();
            if (!property.getName().startsWith("jcr:") && !property.getName().startsWith("dxphst:")) {
                properties.put(property.getName(), property.getType() + (property.isMultiple()
                        ? Arrays.toString(Arrays.stream(property.getValues()).map(this::string).toArray())
                        : "=" + string(property.getValue())));
            }
        }
        shallow.append(properties);
        final String shallowHash = DigestUtils.md5DigestAsHex(shallow.toString().getBytes(StandardCharsets.UTF_8));

        final StringBuilder tree = new StringBuilder(shallowHash);
        for (NodeIterator it = node.getNodes(); it.hasNext(); ) {
            final Node child = it.nextNode();
            if (!(child.hasProperty("dxphst:deletednode") && child.getProperty("dxphst:deletednode").getBoolean())) {
                tree.append('/').append(child.getName()).append('=').append(hash(child, setHashes, setUpstreamHashes));
            }
        }
        final String treeHash = DigestUtils.md5DigestAsHex(tree.toString().getBytes(StandardCharsets.UTF_8));

        if (setHashes || setUpstreamHashes) {
            if (!node.isNodeType(MERGEABLE)) {
                node.addMixin(MERGEABLE);
            }
            if (setHashes) {
                node.setProperty("dxphst:shallowhash", shallowHash);
                node.setProperty("dxphst:treehash", treeHash);
            }
            if (setUpstreamHashes) {
                node.setProperty("dxphst:upstreamshallowhash", shallowHash);
                node.setProperty("dxphst:upstreamtreehash", treeHash);
            }
        }
        return treeHash;
    }

    private String string(final Value value) {
        try {
            return value.getString();
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }
}
