/*
 * Stand-in for the maker's REST API library (see RestClient): one mount and its usage in bytes.
 */
package net.bradalin.api.rest.v2.data;

import java.io.Serializable;

public class Mount implements Serializable {
    public final String id;
    public final String name;
    public final long used;
    public final long quota;

    public Mount(String id, String name, long used, long quota) {
        this.id = id;
        this.name = name;
        this.used = used;
        this.quota = quota;
    }
}
