/*
 * Holds the top-level folders and subscriptions of the subscription tree.
 */
package com.mv.cloudfeedlr.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Categories {

    public List<Feed> roots = new ArrayList();

    /**
     * Searches depth-first in list order, checking each root and then its descendants, and returns
     * the first match or null. A null id never matches.
     */
    public Feed findById(String id) {
        Feed result = null;

        Iterator i = roots.iterator();
        while (i.hasNext()) {
            Feed feed = (Feed) i.next();
            if (feed.id != null && feed.id.equals(id)) {
                result = feed;
            } else {
                result = feed.findById(id);
            }

            if (result != null) {
                break;
            }
        }
        return result;
    }

}
