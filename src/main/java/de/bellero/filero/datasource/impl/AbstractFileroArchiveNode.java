/*
 * Empty base for archive node implementations; it adds nothing.
 */
package de.bellero.filero.datasource.impl;

import de.bellero.filero.datasource.FileroArchiveNode;

public abstract class AbstractFileroArchiveNode implements FileroArchiveNode {
}
