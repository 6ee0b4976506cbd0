// Stand-in for the host engine's page view, which no registry serves: it only keeps what the plug-in loads into it.
package org.zywx.wbpalmstar.engine;

import java.util.ArrayList;
import java.util.List;

public class EBrowserView {

    /** Each javascript: callback that the page got, in order. */
    public final List<String> uriTasks = new ArrayList<String>();

    public void addUriTask(String uri) {
        uriTasks.add(uri);
    }
}
