/*
 * Stand-in for the maker's REST API library (see RestClient): the signed-in user.
 */
package net.bradalin.api.rest.v2.data;

import java.io.Serializable;

public class User implements Serializable {
    public final String id;
    public final String name;
    public final String email;

    public User(String id, String name, String email) {
        this.id = id;
        this.name = name;
        this.email = email;
    }
}
