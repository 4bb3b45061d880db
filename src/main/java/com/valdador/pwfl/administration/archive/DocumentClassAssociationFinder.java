package com.valdador.pwfl.administration.archive;

import com.valdador.pwfl.support.BaseFinder;

/**
 * Read access to the associations of document classes.
 */
public interface DocumentClassAssociationFinder extends BaseFinder<DocumentClassAssociation, Long> {
}
