/*
 * Stand-in for the maker's REST API library (see RestClient): a user's mounts.
 */
package net.bradalin.api.rest.v2.data;

import java.io.Serializable;
import java.util.ArrayList;

public class Mounts implements Serializable {
    public ArrayList<Mount> mounts = new ArrayList<>();
}
