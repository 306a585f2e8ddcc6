package smile.android.api.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A list wrapped so that it can go into an Intent or a Bundle as one Serializable value. Its
 * items must be Serializable too.
 */
public class MyParsel implements Serializable {

    private static final long serialVersionUID = 1L;

    private List list = new ArrayList();

    /**
     * The live list, not a copy: callers add to it directly.
     */
    public List getList() {
        return list;
    }

    public void setList(List list) {
        this.list = list;
    }

    public void addObject(Object object) {
        list.add(object);
    }
}
