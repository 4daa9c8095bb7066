// Stand-in of the platform's collection of linked primary keys.
package kd.bos.list;

import java.util.ArrayList;

public class LinkQueryPkIdCollection extends ArrayList<Object> {
    public void addLinkQueryPkId(Object pk) {
        add(pk);
    }
}
