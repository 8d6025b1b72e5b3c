/*
 * Builds the test host for the plug-in. It starts an in-memory Oak repository, registers node
 * types from a CND resource and seeds the shop configuration and its preview. It then puts the
 * host's services into HippoServiceRegistry and loads the plug-in's Spring XML. The tests reach
 * the repository through the shared session, and reach the plug-in through the
 * EnterpriseChannelService taken from the registry. close undoes these steps so that the next test
 * can build a new host.
 */
package com.talvovia.cms.wpm.hst;

import com.talvovia.cms7.services.hst.EnterpriseChannelService;
import com.talvovia.cms7.services.hst.JcrWorkspaceHasher;
import com.talvovia.cms7.services.hst.WorkspaceHasher;
import com.talvovia.cms7.services.wpm.project.Project;
import com.talvovia.cms7.services.wpm.project.ProjectService;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.commons.cnd.CndImporter;
import org.apache.jackrabbit.oak.Oak;
import org.apache.jackrabbit.oak.jcr.Jcr;
import org.hippoecm.hst.configuration.hosting.Mount;
import org.hippoecm.hst.configuration.hosting.VirtualHost;
import org.hippoecm.hst.configuration.hosting.VirtualHosts;
import org.hippoecm.hst.configuration.site.HstSite;
import org.hippoecm.hst.platform.api.PlatformServices;
import org.hippoecm.hst.platform.model.HstModel;
import org.hippoecm.hst.platform.model.HstModelRegistry;
import org.hippoecm.repository.util.JcrUtils;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.talvovia.cms7.services.HippoServiceRegistry;
import org.talvovia.cms7.services.hst.Channel;

/**
 * The host's part, as in the example: an in-memory repository with channel 'shop' (pages home,
 * about, contact and a menu) and its preview, the host's services registered and the plug-in's
 * Spring XML loaded.
 */
class HstHost implements AutoCloseable {

    static final String CONFIGURATIONS = "/hst:hst/hst:configurations/";

    final Session session;
    final VirtualHosts virtualHosts;
    /**
     * The ProjectService registered below returns this map, so tests add or remove projects just
     * by editing it.
     */
    final Map<String, Project> projects = new HashMap<>();
    final ClassPathXmlApplicationContext plugin;
    final EnterpriseChannelService service;
    /**
     * Each row pairs a service instance with the registry interface it is registered under. The
     * rows are kept so that close can unregister the same instances.
     */
    private final Object[][] hostServices;

    HstHost() throws Exception {
        session = new Jcr(new Oak()).createRepository().login(new SimpleCredentials("admin", "admin".toCharArray()));
        // The node types and the hst prefix are registered before any hst: node is added, because
        // JCR rejects names whose prefix is unknown.
        CndImporter.registerNodeTypes(new InputStreamReader(getClass().getResourceAsStream(
                "/com/talvovia/cms/wpm/hst/wpm-hst.cnd"), StandardCharsets.UTF_8), session);
        final Node workspace = session.getRootNode().addNode("hst:hst").addNode("hst:configurations")
                .addNode("shop").addNode("hst:workspace");
        final Node pages = workspace.addNode("hst:pages");
        // The pages are added in the order home, about, contact, each with a title equal to its
        // name; the merge tests rely on this starting order.
        for (String page : new String[]{"home", "about", "contact"}) {
            pages.addNode(page).setProperty("title", page);
        }
        workspace.addNode("hst:sitemenus").addNode("main").setProperty("items", new String[]{"home", "about"});
        // The preview is copied only after the master content is complete, so the two start
        // identical. Both are saved so that lookups and branch-id queries see them.
        JcrUtils.copy(session, CONFIGURATIONS + "shop", CONFIGURATIONS + "shop-preview");
        session.save();

        // One virtual host in host group "production" with a single mount, "shop-mount", on the
        // shop configuration.
        virtualHosts = new VirtualHosts(session).addVirtualHost(new VirtualHost("www.example.com", "production")
                .addMount(new Mount("shop-mount", new HstSite("shop", CONFIGURATIONS + "shop"), "en")));
        final HstModelRegistry models = new HstModelRegistry(List.of(new HstModel(virtualHosts)));
        hostServices = new Object[][]{{new JcrWorkspaceHasher(), WorkspaceHasher.class}, {models, HstModelRegistry.class},
                {new PlatformServices(models), PlatformServices.class}, {(ProjectService) request -> projects, ProjectService.class}};
        for (Object[] hostService : hostServices) {
            register(hostService[0], hostService[1]);
        }
        // The plug-in context is loaded only after the host services are registered. The
        // EnterpriseChannelService is then fetched from the registry rather than from the context.
        plugin = new ClassPathXmlApplicationContext("com/talvovia/cms/wpm/hst/wpm-hst.xml");
        service = HippoServiceRegistry.getService(EnterpriseChannelService.class);
    }

    @SuppressWarnings("unchecked")
    private static <T> void register(final Object service, final Object type) {
        HippoServiceRegistry.register((T) service, (Class<T>) type);
    }

    @SuppressWarnings("unchecked")
    private static <T> void unregister(final Object service, final Object type) {
        HippoServiceRegistry.unregister((T) service, (Class<T>) type);
    }

    Channel channel(final String id) {
        // Returns null when no channel in the production group has that id.
        return service.getChannelsByHostGroup("production").get(id);
    }

    Node node(final String path) throws Exception {
        return session.getNode(CONFIGURATIONS + path);
    }

    /** Branch 'shop' as 'b1', saved. */
    Channel branch() throws Exception {
        // The BranchResult is ignored here; a refused branch shows up as a null return from the
        // lookup below.
        service.branch(channel("shop"), "b1", session);
        session.save();
        return channel("shop-b1");
    }

    @Override
    public void close() {
        // Closes the plug-in before unregistering the host services it may still use, and logs out
        // last.
        plugin.close();
        for (Object[] hostService : hostServices) {
            unregister(hostService[0], hostService[1]);
        }
        session.logout();
    }
}
