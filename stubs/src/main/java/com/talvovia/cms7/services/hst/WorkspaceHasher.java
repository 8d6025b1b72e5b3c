// Stand-in for the host CMS's services API: only the members the plug-ins call.
package com.talvovia.cms7.services.hst;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

public interface WorkspaceHasher {

    /**
     * Hashes the tree below node and returns the tree hash of node. With setHashes the hashes are
     * stored as dxphst:shallowhash and dxphst:treehash, with setUpstreamHashes as
     * dxphst:upstreamshallowhash and dxphst:upstreamtreehash, on every node hashed.
     */
    String hash(Node node, boolean setHashes, boolean setUpstreamHashes) throws RepositoryException;
}
