/*
 * Describes a fetch of a container down to a given depth. getUrl joins the server URL and the
 * container id with no separator added and appends the sync query. For a malformed result it
 * prints the stack trace and returns null.
 */
package de.velledor.briefcase;

import java.net.MalformedURLException;
import java.net.URL;

public class GetContainerRequest {
    BscwId containerId;
    int depth;

    public GetContainerRequest(BscwId containerId, int depth) {
        this.containerId = containerId;
        this.depth = depth;
    }

    public URL getUrl(Briefcase briefcase) {
        URL url = null;
        try {
            url = new URL(briefcase.getServerUrl() +
                    this.containerId.toString() +
                    "?op=case.syncget&dep=" + depth + "&case=1");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }
}
