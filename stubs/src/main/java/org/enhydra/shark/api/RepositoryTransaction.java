// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.api;

/**
 * A transaction over the XPDL repository tables.
 */
public interface RepositoryTransaction {
}
