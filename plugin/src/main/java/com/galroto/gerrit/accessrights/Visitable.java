/*
 * Model objects hand themselves to a Visitor, as RepoCategory does.
 */
package com.galroto.gerrit.accessrights;

public interface Visitable {

	public <R, E extends Throwable> R accept(Visitor<R, E> aVisitor)
			throws E;

}
