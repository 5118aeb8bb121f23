package de.velledor.briefcase;

import de.velledor.briefcase.sync.BaseState;
import de.velledor.briefcase.sync.NewBaseState;
import de.velledor.briefcase.sync.ServerFileCreated;
import de.velledor.briefcase.sync.Synchronizer;
import de.velledor.briefcase.util.ArrayUtil;
import de.velledor.briefcase.util.Log;
import de.velledor.briefcase.util.StreamUtil;
import de.velledor.briefcase.util.VectorUtil;
import de.velledor.briefcase.xml.Artifact;
import de.velledor.briefcase.xml.FileOrFolder;
import de.velledor.briefcase.xml.GetContainerResponse;
import de.velledor.briefcase.xml.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Node;

/*
 * The briefcase keeps track of the local store. Within the briefcase all
 * paths on the local store are relative to the briefcase.
 */
public class Briefcase {
    public static final String OP_GET = "?op=get";
    public static final String OP_SYNCGET_DEP = "?op=case.syncget&dep=";

    public static final String OP_SYNCDOC = "?op=_case.syncdoc";
    public static final String OP_SYNCDOC_NAME = "case.syncdoc";
    public static final String OP_SYNCFOL = "?op=_case.syncfol";
    public static final String OP_SYNCFOL_NAME = "case.syncfol";

    public static final String OP_DELETE_OBJ = "?op=_deleteObj";

    public static final String OPT_CASE_1 = "&case=1";
    public static final String OPT_VERSION = "&version=";

    public static final String POST_TOKEN_KEY = "bscw_v_post"; // name of POST authentication token

    private URL serverBaseUrl;
    private Vector<Artifact> artifacts;
    private URL serverUrl;
    private BscwId idOfBriefcase;
    private Hashtable<BscwId, Artifact> artifactsTable;
    private CookieManager cookiemanager = null;
    private Hashtable<BscwId, Vector<Vector<BscwId>>> pathsTable;
    private User user;
    public static Briefcase theBriefcase = null;

    public Briefcase(URL serverUrl, URL serverBaseUrl, String idOfBriefcase, User user) {
        super();
        this.serverUrl = serverUrl;
        this.serverBaseUrl = serverBaseUrl;
        this.idOfBriefcase = new BscwId(idOfBriefcase);
        this.user = user;
        theBriefcase = this;

        // setup Cookies
        cookiemanager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        // use cookie handler
        CookieHandler.setDefault(cookiemanager);
    }

    public static Briefcase getBriefcase() {
        return theBriefcase;
    }

    /*
     * Allocates the artifacts table and fills it with entries such that the id
     * maps to the corresponding artifact.
     */
    private void fillArtifactsTable(Artifact[] artifacts) {
        // The capacity of 11 is only an initial size; the table grows as needed. A later artifact
        // with the same id replaces an earlier one, so each id maps to exactly one artifact.
        artifactsTable = new Hashtable<BscwId, Artifact>(11); // init array for artifacts with id
        for (int i = 0; i < artifacts.length; ++i) {
            Artifact artifact = artifacts[i];
            BscwId id = artifact.getId();
            getArtifactsTable().put(id, artifact);
        }
    }

    /*
     * Creates and answers a pathsTable. A pathsTable assigns to each each id
     * of an artifact a vector of paths. In turn, each path is a sequence of
     * ids of the containers of the artifact leading to the briefcase. To avoid
     * cycles one assumes that no container occurs more than once in a path.
     */
    private Hashtable<BscwId, Vector<Vector<BscwId>>> fillPathsTable() {
        // Built from the current "artifacts" vector, so that vector must be filled before this is
        // called.
        Hashtable<BscwId, Vector<Vector<BscwId>>> answer = new Hashtable<BscwId, Vector<Vector<BscwId>>>(11);
        for (int i = 0; i < artifacts.size(); ++i) {
            Artifact artifact = artifacts.elementAt(i);
            BscwId id = artifact.getId();
            de.velledor.briefcase.xml.Object[] containers = artifact.getContainers();
            Vector<BscwId> partialPath = new Vector<BscwId>(11); // init array to store nodes (container ids) that belong to one single path
            // Every path starts with the artifact's own id and ends with a container id, ideally
            // the briefcase id.
            partialPath.addElement(artifact.getId()); // first added element is the actual id of the artifact

            // Each artifact gets its own entry, even when it sits in several containers and so has
            // several paths.
            answer.put(id, computePaths(containers, partialPath));
        }
        return answer;
    }

    /*
     * Computes the paths for the given container. The partial path connects
     * the given container with one originated in the artifact.
     */
    private Vector<Vector<BscwId>> computePaths(de.velledor.briefcase.xml.Object[] containers, Vector<BscwId> partialPath) {
        Vector<Vector<BscwId>> answer = new Vector<Vector<BscwId>>(11); // vector of paths
        // An artifact with no containers keeps its partial path unchanged, so that path does not
        // end in the briefcase id.
        if (containers.length == 0) // end of path reached
        {
            answer.addElement(partialPath);
        } else {
            Vector<Vector<BscwId>> parentPaths = computeParentPaths(containers, partialPath);
            for (int i = 0; i < parentPaths.size(); ++i) {
                Vector<BscwId> parentPath = parentPaths.elementAt(i);
                // Each parent path holds at least the artifact id, so this check never skips an
                // entry in practice.
                if (parentPath.size() > 0) {
                    BscwId id = parentPath.lastElement();
                    // stop when briefcase is the origin
                    if (!id.equals(getIdOfBriefcase())) {
                        FileOrFolder parent = this.getArtifactsTable().get(id);
                        // A container that is not in the artifacts table, for example one outside
                        // the briefcase, drops that path silently. An artifact can end up with no
                        // paths this way.
                        if (parent != null) // inv: parent is a container (folder)
                        {
                            // concatenate results for each parent path
                            VectorUtil.appendAll(answer, computePaths(parent.getContainers(), parentPath));
                        }
                    } else {
                        answer.addElement(parentPath);
                    }
                }
            }
        }
        return answer;
    }

    /*
     * Computes all parent paths of the given container paths. The partialPath
     * connects the given container with one originated in the artifact.
     */
    private Vector<Vector<BscwId>> computeParentPaths(de.velledor.briefcase.xml.Object[] containers, Vector<BscwId> partialPath) {
        Vector<Vector<BscwId>> answer = new Vector<Vector<BscwId>>(11); // init array for paths (which contain nodes)
        for (int i = 0; i < containers.length; ++i) {
            // The partial path is cloned so that each branch for a container extends its own copy
            // and the branches do not share a tail.
            Vector<BscwId> path = (Vector<BscwId>) partialPath.clone();
            path.addElement(containers[i].getId());
            answer.addElement(path);
        }
        return answer;
    }

    public boolean setAuthentication(URLConnection con) {
        User user = getUser();
        // Authentication is checked in a fixed order: explicit Basic credentials, then the auth
        // cookie, then interactive login. Only the Basic case returns true.
        String auth = user.getAuthentication();
        if (auth != null) // use debug HTTP authentication
        {
            Log.log("setAuthentication (base64)");
            String enc = java.util.Base64.getEncoder().encodeToString(auth.getBytes());
            con.setRequestProperty("Authorization", "Basic " + enc);
            return true;
        } else if (user.hasCookieAuthentication()) {
            String cacheAuth = user.getCookieAuthKey(); // cacheAuth = Bscw_Auth KEY
            String cacheAuthVal = null;

            CookieStore cookiestore = cookiemanager.getCookieStore();
            List<HttpCookie> cookielist = null;

            // retrieve all cookies from the briefcase server url
            try {
                // A URISyntaxException leaves the cookie list null. The request then falls back to
                // the cookie value stored on the user.
                cookielist = cookiestore.get(serverUrl.toURI());
            } catch (URISyntaxException urise) {
                System.err.println("error reading cookies");
            }

            if (cookielist != null) {
                // find cookie with cacheAuth name = bscw_auth
                for (HttpCookie cookie : cookielist) {
                    if (cookie.getName().equals(cacheAuth)) {
                        cacheAuthVal = cookie.getValue(); // get cacheAuthVal from the cookiemanager
                        // If the server has rotated the auth cookie, the stored value is refreshed
                        // so that later requests send the current value.
                        user.setCookieAuthVal(cacheAuthVal); // update user cookieAuthVal with the new value
                        break;
                    }
                }
            }

            Log.log("setAuthentication (cookie)");
            // If neither the cookie store nor the user holds a value, the literal text "null" is
            // sent as the cookie value.
            con.setRequestProperty("Cookie", cacheAuth + "=" + user.getCookieAuthVal());
        } else {
            Log.log("setAuthentication (AllowUserInteraction)");
            con.setAllowUserInteraction(true);
        }
        return false;
    }

    /*
     * Loads the contents of the briefcase and fills the artifacts table.
     */
    public Status loadContents() throws IOException {
        Log.log("loading briefcase content (from server)...");

        // request URL for the briefcase contents
        GetContainerRequest req = new GetContainerRequest(getIdOfBriefcase(), Integer.MAX_VALUE);
        URL url = req.getUrl(this);

        URLConnection con = url.openConnection();
        // Caching is turned off so every load reflects the server's current state.
        con.setUseCaches(false);
        setAuthentication(con);
        Log.log("Connecting to: " + url.toString());

        InputStream in = con.getInputStream();
        byte[] contents = StreamUtil.streamToByteArray(in);

        URL effectiveUrl = con.getURL();
        // sameFile compares everything except the fragment, so any change of host, port or path
        // counts as a redirect.
        boolean redirected = !url.sameFile(effectiveUrl);
        Log.log("BSCW send us to " + (redirected ? "different" : "same") + " URL: " + effectiveUrl.toString());
        if (redirected) // server has redirected our request to another url
        {
            String us = serverUrl.toString();
            String them = url.toString();
            String urlstr = effectiveUrl.toString();
            // cut the request part off the effective url to get the new base url; an url without
            // the request part (a login page, say) leaves the base url as it is
            int requestStart = urlstr.indexOf(them.substring(us.length()));
            String newbaseurl = requestStart < 0 ? us : urlstr.substring(0, requestStart);
            Log.log("using new url:" + newbaseurl);

            try {
                serverUrl = new URL(newbaseurl); // set server base URL to the redirected url
            } catch (MalformedURLException exc) {
                System.err.println("Error changing server URL to: " + newbaseurl);
            }

        }

        in.close();

        Log.log("BSCW Server returns briefcase content[...]");

        // parse the briefcase contents
        Node node = XmlUtil.parse(new ByteArrayInputStream(contents));
        GetContainerResponse gcr = new GetContainerResponse(node); // using class GetContainerResponse for parsing

        // get POST authentication token from response
        String postAuthKey = POST_TOKEN_KEY;
        String postAuthVal = gcr.getAuthToken();
        // The key is a constant and is never null, so only the token from the response decides
        // whether the user's POST token is replaced.
        if (postAuthKey != null && postAuthVal != null) {
            Log.log("POST authentication: " + postAuthKey);
            getUser().setPostAuthKey(postAuthKey);
            getUser().setPostAuthVal(postAuthVal);
        }

        fillArtifactsTable(gcr.getContents()); // add contents of BSCW Server workspace to briefcase content table artifactsTable

        artifacts = new Vector<Artifact>(11);
        // Hashtable enumeration order is unspecified, so the order of "artifacts", and with it
        // which of two clashing artifacts survives, is not fixed.
        Enumeration enumeration = getArtifactsTable().keys();

        while (enumeration.hasMoreElements()) {
            Artifact art = getArtifactsTable().get(enumeration.nextElement());
            artifacts.addElement(art);
        }

        // The paths table must be built before the three filters below, which all read it. The
        // filters run in this order, and each shrinks "artifacts", "artifactsTable" and
        // "pathsTable" together.
        pathsTable = fillPathsTable(); // analysing the table artifactsTable

        // remove artifacts whose paths can be assumed invalid because of
        // illegal characters in their names
        removeArtifactsWithIllegalNames();

        // remove artifacts that have no target path
        // because of technical reasons
        removeArtifactsThatHaveNoPathsOnClient();

        // remove duplicate (ambiguous) paths
        return removeDuplicatePaths();
    }

    /**
     * Produces a warning for each artifact whose paths on the client contain
     * illegal characters and removes that artifact.
     */
    private void removeArtifactsWithIllegalNames() {
        ArrayList<Artifact> illegalArtifacts = new ArrayList<Artifact>();
        for (Artifact artifact : artifacts) {
            // for each path of the artifact...
            Vector[] paths = pathsTable.get(artifact.getId()).toArray(new Vector[] {});
            for (int i = 0; i < paths.length; i++) {
                // check the existence of illegal characters
                // create a warning in this case
                // and remember the corresponding artifact
                boolean hasIllegalChar = false;
                BscwId[] path = (BscwId[]) paths[i].toArray(new BscwId[] {});
                StringBuffer pathName = new StringBuffer();
                // getValue returns an int, so != compares values here. Any path not ending at the
                // briefcase, including the path of an artifact with no containers, aborts the
                // whole load.
                if (path.length == 0 || path[path.length - 1].getValue() != getIdOfBriefcase().getValue()) {
                    throw new BriefcaseAssertionFailure("last element of path array " + "[" + ArrayUtil.showArray(path) + "]" + " is not the briefcase id (" + getIdOfBriefcase() + ")");
                }
                // The walk runs from just below the briefcase down to the artifact itself, so the
                // path name is built from the top down.
                for (int j = path.length - 2; j >= 0; j--) {
                    BscwId element = path[j];
                    Artifact folder = artifactsTable.get(element);
                    if (pathName.length() > 0) // if not first appended folder
                    {
                        pathName.append(File.separator);
                    }
                    pathName.append(folder.getVirtualResourceName());
                    if (!ServerFileCreated.checkPathLegalAndWarn(folder.getVirtualResourceName(), null, false).succeeded()) {
                        hasIllegalChar = true;
                    }
                }

                if (hasIllegalChar) {
                    Synchronizer.getInstance().log(null, new StatusWarning(Messages.getString("warning.artifacthasillegalpath", new String[] {
                            pathName.toString(), "\\*:?/<>|\""
                    })));
                    illegalArtifacts.add(artifact);
                    // One illegal path is enough to drop the artifact; its other paths are not
                    // checked.
                    break;
                }
            }
        }

        // remove paths and artifacts from the briefcase
        Vector<Artifact> copy = new Vector<Artifact>(11);
        for (Artifact artifact : artifacts) {
            if (illegalArtifacts.contains(artifact)) {
                artifactsTable.remove(artifact.getId());
                pathsTable.remove(artifact.getId());
            } else {
                copy.add(artifact);
            }
        }
        artifacts = copy;
    }

    private void removeArtifactsThatHaveNoPathsOnClient() {
        Vector<Artifact> copy = new Vector<Artifact>(11);
        for (Artifact artifact : artifacts) {
            // The paths table is already filtered at this point, so getTargetPaths sees only
            // artifacts that passed the name check.
            String[] paths = Synchronizer.getTargetPaths(this, artifact.getId());
            if (paths.length == 0) {
                artifactsTable.remove(artifact.getId());
                pathsTable.remove(artifact.getId());
            } else {
                copy.add(artifact);
            }
        }
        artifacts = copy;
    }

    /*
     * Removes ambiguous resources from briefcase artifacts
     */
    private Status removeDuplicatePaths() {
        Status result = Status.OK();
        Hashtable<String, Artifact> artifactsByPath = new Hashtable<String, Artifact>(11);
        Vector<Artifact> copy = new Vector<Artifact>(artifacts.size());
        for (int i = 0; i < artifacts.size(); ++i) {
            Artifact artifact = artifacts.elementAt(i);
            String primaryPath = artifact.getPrimaryPath(this);
            // When two artifacts clash on a path, the later one replaces the earlier one in the
            // map, so the artifact that comes last for that path wins.
            Artifact existingArtifact = artifactsByPath.put(primaryPath, artifact);
            if (existingArtifact == null) // no clash found
            {
                copy.addElement(artifact); // not yet in vector
            } else {
                artifactsTable.remove(existingArtifact.getId()); // avoid duplicate access
                pathsTable.remove(existingArtifact.getId());
                // The earlier artifact is removed from every structure and a warning is added for
                // each clash. The result stays OK only if no clash occurred.
                copy.remove(existingArtifact);
                String msg = Messages.getString("warning.ambiguousresourcename", new String[] {
                        primaryPath
                });
                Log.log(msg);
                result = Status.merge(result, new StatusWarning(msg)); // add new warning
                copy.addElement(artifact); // add new artifact at the end
            }
        }

        // remove ambiguous paths from briefcase
        artifacts = copy; // replaces vector "artifacts"
        return result;
    }

    /* gets the path of a file on the server */
    public URL getUrlForFile(Artifact f) {
        URL answer = null;
        try {
            answer = new URL(getServerUrl() + f.getId().toString() + OP_GET + OPT_CASE_1);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // If the URL was malformed, answer is null and this log call throws a
        // NullPointerException.
        Log.log("URLforFile: artifact=" + f.toString() + "url=" + answer.toString());
        return answer;
    }

    /* gets the path of a version of a file on the server */
    public URL getUrlForFileAndVersion(Artifact f, String version) {
        URL answer = null;
        try {
            // The file URL already carries a query, so the version is appended as one more "&"
            // parameter.
            answer = new URL(getUrlForFile(f) + OPT_VERSION + version);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return answer;
    }

    public Hashtable<BscwId, Artifact> getArtifactsTable() {
        return artifactsTable;
    }

    public Hashtable<BscwId, Vector<Vector<BscwId>>> getPathsTable() {
        return pathsTable;
    }

    public User getUser() {
        return user;
    }

    public BscwId getIdOfBriefcase() {
        return idOfBriefcase;
    }

    public Artifact[] getArtifacts() {
        return artifacts.toArray(new Artifact[] {});
    }

    public URL getServerUrl() {
        return serverUrl;
    }

    public URL getServerBaseUrl() {
        return serverBaseUrl;
    }

    public BscwId getFolderId(BaseState oldBaseState, NewBaseState newBaseState, File file) throws IOException {
        // The client root directory itself always maps to the briefcase id.
        if (file.getPath().equals(getUser().getPathOnClient().getPath())) {
            return getIdOfBriefcase();
        } else {
            // The new base state is checked first, then the old one, then the primary paths of the
            // artifacts. The first non-null result is used.
            BscwId id = (newBaseState == null) ? null : newBaseState.getRegisteredFolderIdOrNull(file.getPath());
            if (id == null) {
                id = oldBaseState.getFolderIdForPath(file.getAbsolutePath());
            }
            if (id == null) {
                Artifact[] artifacts = getArtifacts();
                // The loop does not stop at the first match, so if several artifacts match, the
                // last one wins.
                for (int i = 0; i < artifacts.length; ++i) {
                    if (file.toString().equals(artifacts[i].getPrimaryPath(this))) {
                        id = artifacts[i].getId();
                    }
                }
            }
            return id;
        }
    }

    public Artifact getArtifactById(BscwId bscwId) {
        return artifactsTable.get(bscwId);
    }

    public Artifact getArtifactByPath(String artifactPath) {
        Artifact[] artifacts = getArtifacts();
        for (int i = 0; i < artifacts.length; ++i) {
            if (artifactPath.equals(artifacts[i].getPrimaryPath(this))) {
                return artifacts[i];
            }
        }
        return null;
    }

    public String getTrashPathOrCreate() {
        String trashPath = getTrashPath();
        File trash = new File(trashPath);
        if (!trash.exists()) {
            trash.mkdirs();
        }
        return trashPath;
    }

    public String getTrashPath() {
        // The trash folder is always "_Trash" directly under the client root.
        String trashPath = user.getPathOnClient().getPath();
        trashPath += File.separator + "_Trash";
        return trashPath;
    }
}
