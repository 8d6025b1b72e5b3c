// Stand-in for the host CMS's repository API: only the members the plug-ins call.
package org.hippoecm.repository.util;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.nodetype.NodeType;

import org.apache.commons.lang3.StringUtils;

public final class JcrUtils {

    private JcrUtils() {
    }

    /**
     * Copies the node at srcAbsPath with its subtree to destAbsPath within the session, unsaved:
     * primary type, mixins and every property that is not protected.
     */
    public static Node copy(final Session session, final String srcAbsPath, final String destAbsPath) throws RepositoryException {
        final String parentPath = StringUtils.substringBeforeLast(destAbsPath, "/");
        return copy(session.getNode(srcAbsPath), session.getNode(parentPath.isEmpty() ? "/" : parentPath),
                StringUtils.substringAfterLast(destAbsPath, "/"));
    }

    private static Node copy(final Node source, final Node parent, final String name) throws RepositoryException {
        final Node copy = parent.addNode(name, source.getPrimaryNodeType().getName());
        for (NodeType mixin : source.getMixinNodeTypes()) {
            copy.addMixin(mixin.getName());
        }
        for (Property property : new PropertyIterable(source.getProperties())) {
            if (!property.getDefinition().isProtected()) {
                if (property.isMultiple()) {
                    copy.setProperty(property.getName(), property.getValues(), property.getType());
                } else {
                    copy.setProperty(property.getName(), property.getValue());
                }
            }
        }
        for (Node child : new NodeIterable(source.getNodes())) {
            copy(child, copy, child.getName());
        }
        return copy;
    }

    public static boolean getBooleanProperty(final Node node, final String name, final boolean defaultValue) throws RepositoryException {
        return node.hasProperty(name) ? node.getProperty(name).getBoolean() : defaultValue;
    }
}
