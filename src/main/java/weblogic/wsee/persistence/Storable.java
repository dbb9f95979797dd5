package weblogic.wsee.persistence;

import java.io.Serializable;

/*
 * A value that a persistent map keeps in the store, under its own object id.
 */
public interface Storable extends Serializable {

    /**
     * The id under which the value is stored: its key in the map.
     */
    Serializable getObjectId();
}
