package com.galroto.gerrit.jaxb;

/**
* Interface implemented by JAXB generated classes implementing the visitor pattern.
*/
public interface Visitable {
    
    /**
     * The visitor's result type R and exception type E pass through unchanged.
     */
    public <R, E extends Throwable> R accept(Visitor<R, E> aVisitor) throws E;

}
