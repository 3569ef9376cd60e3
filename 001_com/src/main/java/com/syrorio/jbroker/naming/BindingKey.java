/*
 * Wraps a CosNaming name component as a hash table key whose equality compares both the id and the
 * kind strings, and serializes just those two strings.
 */
package com.syrorio.jbroker.naming;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.omg.CosNaming.NameComponent;

/*
 * Represent key in hash table of naming context
 */
public class BindingKey implements Serializable {

    public NameComponent _nc;

    public BindingKey(NameComponent nc) {
        _nc = nc;
    }

    public boolean equals(Object obj) {

        if (!(obj instanceof BindingKey)) {
            return false;
        }

        BindingKey nc = (BindingKey) obj;
        return this._nc.id.equals(nc._nc.id) && this._nc.kind.equals(nc._nc.kind);
    }

    /**
     * Hashing on the id alone stays consistent with equals, since equal keys share an id; keys
     * that differ only in kind share a bucket.
     */
    public int hashCode() {
        return this._nc.id.hashCode();
    }

    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.writeObject(_nc.id);
        stream.writeObject(_nc.kind);
    }

    /**
     * Must read the id and then the kind, the same order writeObject writes them.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        _nc = new NameComponent((String) stream.readObject(), (String) stream.readObject());
    }
}
