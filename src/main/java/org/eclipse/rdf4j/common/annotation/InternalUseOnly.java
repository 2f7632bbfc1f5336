package org.eclipse.rdf4j.common.annotation;

/** Marks a type that is public only so that other parts of the library can use it. */
public @interface InternalUseOnly {
}
