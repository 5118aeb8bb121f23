/*
 * The server's listing of a briefcase, the reply to
 * GET {serverpath}{briefcaseId}?op=case.syncget&dep=...&case=1 (text/xml, UTF-8):
 *
 *   <?xml version="1.0" encoding="UTF-8"?>
 *   <syncget token="POST-TOKEN-VALUE">
 *     <artifact id="5" name="Report.txt" vrn="Report.txt" container="false"
 *               type="text/plain" size="1234" md5="0123456789abcdef0123456789abcdef"
 *               modified="20261212T10:00:00Z" lastversion="3" versioned="true"
 *               containers="1 7" actions="get replace revise" versions="1 2 3"/>
 *     <artifact id="7" name="Docs" vrn="Docs" container="true" type="" size="0" md5=""
 *               modified="20261212T09:00:00Z" lastversion="" versioned="false"
 *               containers="1" actions="get adddocument addfolder" versions=""/>
 *   </syncget>
 *
 * - One <artifact> per object below the briefcase (all depths), never the briefcase itself.
 * - id: integer id; name: object name; vrn: virtual resource name (the name on disk);
 *   container: "true" for a folder; type: MIME type; size: bytes; md5: lowercase hex of the
 *   content; modified: UTC, yyyyMMdd'T'HH:mm:ss'Z'.
 * - containers, actions, versions: space-separated lists (may be empty). containers = ids of the
 *   folders the object lies in; actions = what the user may do (get, adddocument, addfolder,
 *   replace, revise; a read-only document has neither replace nor revise); versions = the
 *   desired versions (version strings, oldest first); lastversion = the current version string
 *   (empty when unversioned); versioned: "true" for a versioned document.
 * - token: the current POST token value, sent as bscw_v_post=<token> in every POST.
 */
package de.velledor.briefcase.xml;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetContainerResponse {
    private String authToken;
    private Artifact[] contents;

    /** Reads the listing from the document XmlUtil.parse returns. */
    public GetContainerResponse(Node node) {
        // The node must be a Document, such as the one XmlUtil.parse returns; any other node type
        // fails the cast.
        Element root = ((Document) node).getDocumentElement();
        // A missing token gives null, while an empty token attribute gives "".
        authToken = root.hasAttribute("token") ? root.getAttribute("token") : null;
        // Finds artifact elements at every depth, in document order, so nested elements are listed
        // too.
        NodeList list = root.getElementsByTagName("artifact");
        ArrayList<Artifact> artifacts = new ArrayList<Artifact>();
        for (int i = 0; i < list.getLength(); i++) {
            artifacts.add(new Artifact((Element) list.item(i)));
        }
        // Holds no elements when the listing has no artifacts; never null.
        contents = artifacts.toArray(new Artifact[artifacts.size()]);
    }

    public String getAuthToken() {
        return authToken;
    }

    /** All objects below the briefcase, folders and documents. */
    public Artifact[] getContents() {
        return contents;
    }
}
