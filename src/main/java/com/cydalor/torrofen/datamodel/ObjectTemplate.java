/*
 * Describes an object template as a parent, a name and an array of parameters, with a second
 * constructor that turns a list into that array. Only the parameter array is checked for null.
 */
package com.cydalor.torrofen.datamodel;

import java.io.Serializable;
import java.util.List;

public final class ObjectTemplate implements Serializable {

    private ObjectParam[] params;
    private String parent, name;

    public ObjectTemplate(String parent, String name, ObjectParam[] params) {
        // parent and name may be null; a null array fails here.
        if (params == null) {
            throw new NullPointerException();
        }
        this.parent = parent;
        this.name = name;
        this.params = params;
    }

    public ObjectTemplate(String parent, String name, List<ObjectParam> params) {
        // A null list throws from toArray before the null check runs.
        this(parent, name, params.toArray(new ObjectParam[0]));
    }

    ObjectParam[] getParams() {
        return params;
    }

    public String getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }
}
