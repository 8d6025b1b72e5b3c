/*
 * Runs the host side of channel branching against an in-memory Oak repository, with one session
 * shared by every step. main builds hst:configurations from the JSON input and registers a
 * workspace hasher, the model registry, platform services and a project service in
 * HippoServiceRegistry. It then loads the plug-in's Spring XML, and only after that fetches
 * EnterpriseChannelService from the registry. That service is called to list, branch, lock, merge,
 * publish and delete channels, and each result is printed. The helpers edit, merge and addNodes
 * change the repository, while print and printLocks only read it; edit and merge save the session
 * themselves.
 */
package com.talvovia.cms.examples;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvovia.cms.wpm.hst.configuration.branch.util.PathHashLoggerUtils;
import com.talvovia.cms.wpm.hst.platform.container.site.BranchSelector;
import com.talvovia.cms7.services.hst.EnterpriseChannelService;
import com.talvovia.cms7.services.hst.JcrWorkspaceHasher;
import com.talvovia.cms7.services.hst.MergeResult;
import com.talvovia.cms7.services.hst.WorkspaceHasher;
import com.talvovia.cms7.services.wpm.WpmConstants;
import com.talvovia.cms7.services.wpm.project.Project;
import com.talvovia.cms7.services.wpm.project.ProjectService;
import com.talvovia.cms7.services.wpm.project.ProjectState;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.Repository;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.commons.cnd.CndImporter;
import org.apache.jackrabbit.oak.Oak;
import org.apache.jackrabbit.oak.jcr.Jcr;
import org.hippoecm.hst.configuration.hosting.Mount;
import org.hippoecm.hst.configuration.hosting.VirtualHost;
import org.hippoecm.hst.configuration.hosting.VirtualHosts;
import org.hippoecm.hst.configuration.site.HstSite;
import org.hippoecm.hst.container.site.HstSiteProvider;
import org.hippoecm.hst.core.request.HstRequestContext;
import org.hippoecm.hst.core.request.ResolvedMount;
import org.hippoecm.hst.pagecomposer.jaxrs.api.ChannelEvent;
import org.hippoecm.hst.pagecomposer.jaxrs.api.ChannelEventListenerRegistry;
import org.hippoecm.hst.platform.api.PlatformServices;
import org.hippoecm.hst.platform.model.HstModel;
import org.hippoecm.hst.platform.model.HstModelRegistry;
import org.hippoecm.repository.util.JcrUtils;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.talvovia.cms7.services.HippoServiceRegistry;
import org.talvovia.cms7.services.cmscontext.CmsSessionContext;
import org.talvovia.cms7.services.hst.Channel;

/**
 * Does the site toolkit host's part for channel branches: an in-memory JCR repository with the
 * node types of 003_hst, the channel configurations of the input file, the host's services in the
 * registry and the plug-in's Spring XML loaded. Then it lists channels, branches one, locks it,
 * picks sites, merges edits both ways, rehashes on publication and deletes the branch.
 * <p>
 * Usage: HstExample &lt;channels.json&gt;
 */
public class HstExample {

    /**
     * Root under which every channel, its -preview copy and the branch configuration live; each
     * path below is this constant plus an id.
     */
    static final String CONFIGURATIONS = "/hst:hst/hst:configurations";

    public static void main(final String[] args) throws Exception {
        // Exactly one argument, the JSON input path, is accepted; otherwise the usage is printed
        // and the process exits with status 2.
        if (args.length != 1) {
            System.err.println("Usage: HstExample <channels.json>");
            System.exit(2);
        }
        final JsonNode input = new ObjectMapper().readTree(new File(args[0]));
        final Repository repository = new Jcr(new Oak()).createRepository();
        final Session session = repository.login(new SimpleCredentials("admin", "admin".toCharArray()));
        // The CND node types must be registered before anything below may rely on them; the nodes
        // this class creates are plain nt:unstructured.
        CndImporter.registerNodeTypes(new InputStreamReader(HstExample.class.getResourceAsStream(
                "/com/talvovia/cms/wpm/hst/wpm-hst.cnd"), StandardCharsets.UTF_8), session);

        // the channels of the input: a live configuration with its workspace and a preview copy
        final String hostGroup = input.path("hostGroup").asText();
        final VirtualHosts virtualHosts = new VirtualHosts(session);
        final List<VirtualHost> hosts = new ArrayList<>();
        // Each host name becomes a VirtualHost in the input's host group. Every mount below goes
        // onto the first one, so the input must list a host whenever it lists a channel.
        for (JsonNode hostName : input.path("hosts")) {
            hosts.add(new VirtualHost(hostName.asText(), hostGroup));
            virtualHosts.addVirtualHost(hosts.get(hosts.size() - 1));
        }
        // Creates the node that CONFIGURATIONS names, so string paths built from that constant and
        // this Node object point at the same place.
        final Node configurations = session.getRootNode().addNode("hst:hst", "nt:unstructured").addNode("hst:configurations", "nt:unstructured");
        for (JsonNode channel : input.path("channels")) {
            final String id = channel.path("id").asText();
            // The channel's workspace object becomes the hst:workspace subtree of a configuration
            // named by its id; id shop gives CONFIGURATIONS/shop/hst:workspace.
            addNodes(configurations.addNode(id, "nt:unstructured").addNode("hst:workspace", "nt:unstructured"), channel.path("workspace"));
            // Copies the whole configuration, workspace included, to a sibling with the suffix
            // -preview, such as shop-preview. That copy gets no mount here; it is printed after
            // the first reintegrate and used by the editing mount before publication.
            JcrUtils.copy(session, CONFIGURATIONS + "/" + id, CONFIGURATIONS + "/" + id + "-preview");
            // The mount id is the channel id plus -mount, which getMountByIdentifier looks up
            // further down; the locale comes from the channel's locale field.
            hosts.get(0).addMount(new Mount(id + "-mount", new HstSite(id, CONFIGURATIONS + "/" + id), channel.path("locale").asText()));
        }
        // Persists every configuration and its preview copy in one save.
        session.save();

        // the host's services, then the plug-in's beans
        final Map<String, Project> projects = new LinkedHashMap<>();
        // Projects are keyed by id in input order. A missing or null startRunningFrom or
        // stopRunningAfter becomes null through calendar, and state must be the exact name of a
        // ProjectState constant or valueOf throws.
        for (JsonNode project : input.path("projects")) {
            projects.put(project.path("id").asText(), new Project(project.path("id").asText(), ProjectState.valueOf(project.path("state").asText()),
                    calendar(project.path("startRunningFrom")), calendar(project.path("stopRunningAfter"))));
        }
        // The model registry wraps a single model over the virtual hosts filled in above; the same
        // instance is registered on its own and also passed to PlatformServices.
        final HstModelRegistry hstModelRegistry = new HstModelRegistry(List.of(new HstModel(virtualHosts)));
        HippoServiceRegistry.register(new JcrWorkspaceHasher(), WorkspaceHasher.class);
        HippoServiceRegistry.register(hstModelRegistry, HstModelRegistry.class);
        HippoServiceRegistry.register(new PlatformServices(hstModelRegistry), PlatformServices.class);
        // The ProjectService is a lambda that ignores its argument and returns the shared projects
        // map, so every request sees the same projects.
        HippoServiceRegistry.register(request -> projects, ProjectService.class);
        // Loaded after every registration above. EnterpriseChannelService is read from the
        // registry only once this context exists, and the context is closed before exit.
        final ClassPathXmlApplicationContext plugin = new ClassPathXmlApplicationContext("com/talvovia/cms/wpm/hst/wpm-hst.xml");
        final EnterpriseChannelService service = HippoServiceRegistry.getService(EnterpriseChannelService.class);

        System.out.println("== channels of host group " + hostGroup);
        service.getChannelsByHostGroup(hostGroup).values().forEach(c -> System.out.println("  " + c));
        for (JsonNode hostName : input.path("hosts")) {
            System.out.println("== channels for host " + hostName.asText() + ": " + service.getChannels(hostName.asText()).keySet());
        }
        // A host with no mounts is queried to show what getChannels returns for it.
        System.out.println("== channels for unknown host nowhere.invalid: " + service.getChannels("nowhere.invalid").keySet());

        final JsonNode branchInput = input.path("branch");
        final String masterId = branchInput.path("channel").asText();
        final String branchId = branchInput.path("id").asText();
        // The code reads the branch back under master id, dash, branch id: channel shop branched
        // as summer is expected at CONFIGURATIONS/shop-summer.
        final String branchChannelId = masterId + "-" + branchId;
        // The master Channel is taken from the host-group map by id and reused for branching,
        // locking and the final delete.
        final Channel master = service.getChannelsByHostGroup(hostGroup).get(masterId);
        System.out.println("== branch " + masterId + " as " + branchId + ": " + service.branch(master, branchId, session));
        session.save();
        // Branches the same channel with the same id again, after the first result was saved, to
        // print how the service answers a repeat.
        System.out.println("== branch " + masterId + " as " + branchId + " again: " + service.branch(master, branchId, session));
        // refresh(false) drops whatever the second call left unsaved, so the tree printed next is
        // the saved state after the first branch.
        session.refresh(false);
        print(session.getNode(CONFIGURATIONS + "/" + branchChannelId));

        // Locks by branch id first, then by a set holding only the master channel; after each call
        // printLocks shows hst:lockedby for every configuration.
        System.out.println("== lock the channels of branch " + branchId + ": " + service.lockChannels(branchId, session));
        printLocks(session);
        System.out.println("== unlock the channels of branch " + branchId + ": " + service.unlockChannels(branchId, session));
        printLocks(session);
        service.lockChannels(Set.of(master), session);
        System.out.println("== lock channel " + masterId + ":");
        printLocks(session);
        service.unlockChannels(Set.of(master), session);
        System.out.println("== unlock channel " + masterId + ":");
        printLocks(session);
        // Persists the state after the last unlock before the site lookups and merges.
        session.save();

        final HstSite masterSite = new HstSite(masterId, CONFIGURATIONS + "/" + masterId);
        // The site provider calls take the master site plus a map from branch id to the branch
        // site, both pointing at the configuration paths built above.
        final Map<String, HstSite> branchSites = Map.of(branchId, new HstSite(branchChannelId, CONFIGURATIONS + "/" + branchChannelId));
        final MockHttpServletRequest request = new MockHttpServletRequest();
        // The request context resolves the mount made for the master channel, so the site and
        // branch choices below are made for that channel.
        final HstRequestContext requestContext = new HstRequestContext(request, new ResolvedMount(virtualHosts.getMountByIdentifier(masterId + "-mount")), session);
        final HstSiteProvider channelManager = plugin.getBean("wpmChannelManagerHstSiteProvider", HstSiteProvider.class);
        // This first lookup runs with no CmsSessionContext in the HTTP session. The next steps
        // store one there with the branch id as the active project, so the two printed sites show
        // the provider's choice without and with it.
        System.out.println("== channel manager site without a CMS session context: " + channelManager.getHstSite(masterSite, branchSites, requestContext));
        final CmsSessionContext cmsSessionContext = new CmsSessionContext();
        cmsSessionContext.getContextPayload().put(WpmConstants.ATTRIBUTE_SESSION_CONTEXT_ACTIVE_PROJECT_ID, branchId);
        request.getSession().setAttribute(CmsSessionContext.SESSION_KEY, cmsSessionContext);
        System.out.println("== channel manager site with active project " + branchId + ": " + channelManager.getHstSite(masterSite, branchSites, requestContext));
        // websiteTime must be an ISO-8601 instant. It is turned into epoch milliseconds for
        // selectBranch, and an empty Optional is printed as master.
        final long at = Instant.parse(input.path("websiteTime").asText()).toEpochMilli();
        System.out.println("== website branch at " + input.path("websiteTime").asText() + ": "
                + plugin.getBean("wpmBranchSelector", BranchSelector.class).selectBranch(at, requestContext).orElse("master"));
        System.out.println("== website site now: " + plugin.getBean("wpmWebsiteHstSiteProvider", HstSiteProvider.class).getHstSite(masterSite, branchSites, requestContext));

        final String branchWorkspace = CONFIGURATIONS + "/" + branchChannelId + "/hst:workspace";
        final String masterWorkspace = CONFIGURATIONS + "/" + masterId + "/hst:workspace";
        edit(session, branchWorkspace, input.path("branchEdits"));
        // branchEdits change only the branch. merge with update false reintegrates them, after
        // which the master's live and preview workspaces are printed.
        System.out.println("== edited the branch; reintegrate: " + merge(service, hostGroup, branchChannelId, false, List.of(), session));
        print(session.getNode(masterWorkspace));
        // Swapping the /hst:workspace suffix for -preview/hst:workspace turns
        // CONFIGURATIONS/shop/hst:workspace into CONFIGURATIONS/shop-preview/hst:workspace.
        print(session.getNode(masterWorkspace.replace("/hst:workspace", "-preview/hst:workspace")));

        // Conflict case: the input's conflict.master and conflict.branch edits are applied, each
        // saved by edit, and then a reintegrate is tried with no resolution.
        edit(session, masterWorkspace, input.path("conflict").path("master"));
        edit(session, branchWorkspace, input.path("conflict").path("branch"));
        final MergeResult conflicting = merge(service, hostGroup, branchChannelId, false, List.of(), session);
        System.out.println("== edited master and branch on the same node; reintegrate: " + conflicting);
        // The conflicts of that merge are copied into a new list and each is marked to overwrite.
        // The list is then passed back as the resolution of a second reintegrate.
        final List<MergeResult.Conflict> resolution = new ArrayList<>(conflicting.getConflicts());
        resolution.forEach(conflict -> conflict.setOverwrite(true));
        System.out.println("== reintegrate again, overwriting " + resolution + ": " + merge(service, hostGroup, branchChannelId, false, resolution, session));
        print(session.getNode(masterWorkspace));

        edit(session, masterWorkspace, input.path("masterEdits"));
        // update true runs the other direction, bringing masterEdits into the branch, whose
        // workspace is printed next.
        System.out.println("== edited master; update the branch: " + merge(service, hostGroup, branchChannelId, true, List.of(), session));
        print(session.getNode(branchWorkspace));

        // An editing mount over the -preview configuration, with an empty locale. The PUBLISH
        // event goes to the listeners held by ChannelEventListenerRegistry, and the save after it
        // persists their changes.
        final Mount editingMount = new Mount(masterId + "-preview-mount", new HstSite(masterId, CONFIGURATIONS + "/" + masterId + "-preview"), "");
        ChannelEventListenerRegistry.get().post(new ChannelEvent(ChannelEvent.ChannelEventType.PUBLISH, editingMount, requestContext));
        session.save();
        // getProperty throws if no dxphst:treehash is present on the live workspace after the
        // publication.
        System.out.println("== after PUBLISH of " + masterId + ": dxphst:treehash of its live workspace is "
                + session.getNode(masterWorkspace).getProperty("dxphst:treehash").getString());
        System.out.println("== hash log of the upstream of " + branchChannelId + ":");
        // The branch's hst:upstream node must exist by now, or getNode throws.
        System.out.print(PathHashLoggerUtils.getPathHashLog(session.getNode(CONFIGURATIONS + "/" + branchChannelId + "/hst:upstream"), 2));

        // The branch Channel is fetched before either delete, so both deletes get Channel objects
        // read from the same state.
        final Channel branch = service.getChannelsByHostGroup(hostGroup).get(branchChannelId);
        System.out.println("== delete channel " + masterId + ": " + service.delete(master, session));
        System.out.println("== delete branch " + branchChannelId + ": " + service.delete(branch, session));
        session.save();
        // Shows what remains in the host group once both deletes are saved.
        System.out.println("== channels of host group " + hostGroup + ": " + service.getChannelsByHostGroup(hostGroup).keySet());
        plugin.close();
        session.logout();
        System.exit(0);
    }

    /**
     * Reintegrates or updates a branch as the channel manager does: the changes are saved when the
     * merge succeeded and dropped when it did not.
     */
    static MergeResult merge(final EnterpriseChannelService service, final String hostGroup, final String channelId, final boolean update,
                             final List<MergeResult.Conflict> resolution, final Session session) throws Exception {
        // Saves pending edits first, so the merge sees them as persisted and the refresh below
        // cannot discard them.
        session.save();
        // The branch is looked up again by id on every call rather than reusing an earlier Channel
        // object.
        final Channel branch = service.getChannelsByHostGroup(hostGroup).get(channelId);
        // update true calls update and false calls reintegrate; resolution is the conflict list to
        // apply, which is empty on a first try.
        final MergeResult result = update ? service.update(branch, resolution, session) : service.reintegrate(branch, resolution, session);
        // On success the merge's changes are saved; otherwise refresh(false) discards every
        // unsaved change it made, leaving the state of the save above.
        if (result.isSuccess()) {
            session.save();
        } else {
            session.refresh(false);
        }
        return result;
    }

    /**
     * Turns an ISO-8601 instant string into a UTC GregorianCalendar at that moment. An absent
     * field or JSON null gives null, and text that Instant.parse rejects throws.
     */
    static Calendar calendar(final JsonNode time) {
        if (time.isMissingNode() || time.isNull()) {
            return null;
        }
        final Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(Instant.parse(time.asText()).toEpochMilli());
        return calendar;
    }

    /**
     * Adds the nodes of a JSON object: an object value is a child node, any other value a property.
     */
    static void addNodes(final Node node, final JsonNode content) throws Exception {
        // Fields are taken in the JSON object's order, so child nodes and properties are created
        // in that order.
        for (Iterator<Map.Entry<String, JsonNode>> it = content.fields(); it.hasNext(); ) {
            final Map.Entry<String, JsonNode> field = it.next();
            // Only objects recurse. Arrays, numbers and booleans fall to the property branch and
            // are stored as the text asText returns, so a number 3 becomes the string property 3.
            if (field.getValue().isObject()) {
                addNodes(node.addNode(field.getKey(), "nt:unstructured"), field.getValue());
            } else {
                node.setProperty(field.getKey(), field.getValue().asText());
            }
        }
    }

    /**
     * Applies edits to a workspace: {"set": path, "property": name, "value": value},
     * {"add": path, "content": {...}}, {"remove": path} or {"move": path, "before": sibling name}.
     */
    static void edit(final Session session, final String workspace, final JsonNode edits) throws Exception {
        // Edits run in input order, and an entry with none of the four keys is skipped.
        for (JsonNode edit : edits) {
            if (edit.has("set")) {
                // set writes a single string property on a node that must already exist below the
                // workspace.
                session.getNode(workspace + "/" + edit.path("set").asText()).setProperty(edit.path("property").asText(), edit.path("value").asText());
            } else if (edit.has("add")) {
                // The path is split at its last slash: adding menu/main creates node main under
                // workspace/menu, which must already exist, and fills it from content.
                final String path = workspace + "/" + edit.path("add").asText();
                addNodes(session.getNode(path.substring(0, path.lastIndexOf('/'))).addNode(path.substring(path.lastIndexOf('/') + 1), "nt:unstructured"), edit.path("content"));
            } else if (edit.has("remove")) {
                session.getNode(workspace + "/" + edit.path("remove").asText()).remove();
            } else if (edit.has("move")) {
                final Node node = session.getNode(workspace + "/" + edit.path("move").asText());
                // When before is missing, asText(null) yields null, and JCR's orderBefore with a
                // null target moves the node to the end of its siblings.
                node.getParent().orderBefore(node.getName(), edit.path("before").asText(null));
            }
        }
        // One save covers the whole edit list, so nothing is persisted until every edit has run.
        session.save();
    }

    /**
     * Prints the node's path, then its subtree starting at a four-space indent.
     */
    static void print(final Node node) throws Exception {
        System.out.println("  tree of " + node.getPath() + ":");
        print(node, "    ");
    }

    private static void print(final Node node, final String indent) throws Exception {
        final StringBuilder properties = new StringBuilder();
        for (Iterator<?> it = node.getProperties(); it.hasNext(); ) {
            final Property property = (Property) it.next();
            // jcr: properties such as the primary type are left out, and a multi-valued property
            // shows only its value count.
            if (!property.getName().startsWith("jcr:")) {
                properties.append(' ').append(property.getName()).append('=').append(property.isMultiple()
                        ? property.getValues().length + " values" : property.getString());
            }
        }
        System.out.println(indent + node.getName() + properties);
        for (Iterator<?> it = node.getNodes(); it.hasNext(); ) {
            // Each level of children gets two more spaces of indent.
            print((Node) it.next(), indent + "  ");
        }
    }

    static void printLocks(final Session session) throws Exception {
        // Lists every configuration directly below CONFIGURATIONS, previews and branches included,
        // with its hst:lockedby value, or unlocked when the property is absent.
        for (Iterator<?> it = session.getNode(CONFIGURATIONS).getNodes(); it.hasNext(); ) {
            final Node configuration = (Node) it.next();
            System.out.println("  " + configuration.getName() + (configuration.hasProperty("hst:lockedby")
                    ? " locked by " + configuration.getProperty("hst:lockedby").getString() : " unlocked"));
        }
    }
}
