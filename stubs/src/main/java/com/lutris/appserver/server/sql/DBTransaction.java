// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package com.lutris.appserver.server.sql;

/**
 * A database transaction of the engine's data layer.
 */
public interface DBTransaction {
}
