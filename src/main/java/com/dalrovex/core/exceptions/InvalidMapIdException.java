/*
 * Unchecked error that keeps a rejected map ID and builds its message from that ID on demand.
 */
package com.dalrovex.core.exceptions;

public class InvalidMapIdException extends RuntimeException {
    private static final long serialVersionUID = -122531927143240079L;
    private String mapId;

    public InvalidMapIdException(String mapId) {
        this.mapId = mapId;
    }

    @Override
    public String getMessage() {
        return "Map ID " + mapId + " is invalid.";
    }
}
