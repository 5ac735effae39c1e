/*
 * Stand-in for the maker's REST API library (see RestClient): a file of a folder.
 */
package net.bradalin.api.rest.v2.data;

import java.io.Serializable;

public class FileInfo implements Serializable {
    public final String name;
    public final long size;
    public final long modified;

    public FileInfo(String name, long size, long modified) {
        this.name = name;
        this.size = size;
        this.modified = modified;
    }
}
