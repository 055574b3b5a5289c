/*
 * Carries a JAX-RS HTTP error status together with an ErrorEntity that records an error code, a
 * message and an exception ID. The constructors either wrap a prebuilt Response or build one from
 * an HTTP status. The entity's message becomes the exception message, and the SfException
 * accessors read the ID and message from the entity, returning null when there is none.
 */
package com.galroto.rest;

import com.galroto.ctf.base.ExceptionUtil;
import com.galroto.ctf.base.SfException;
import com.galroto.ctf.base.text.StringUtil;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Exception representing an error that occurs while processing a RESTful
 * request. It carries an {@link ErrorEntity} describing the error.
 */
public class RestException extends WebApplicationException implements SfException
{
    private static final long serialVersionUID = 1L;

    /**
     * Associated error entity captured when the exception was created.
     */
    private final ErrorEntity error;

    /**
     * The response comes entirely from the builder, so the HTTP status is whatever the builder
     * set; the entity is still created so toResource and getExceptionId have an ID to return.
     */
    protected RestException(Response.ResponseBuilder builder, String errorCode, String errorMessage)
    {
        super( builder.build() );
        this.error = createErrorEntity( errorCode, errorMessage, null );
    }

    public RestException(int httpStatus, ErrorEntity error)
    {
        // A null entity is accepted; the message is then null and every accessor below returns
        // null.
        super( error == null ? null : error.getMessage(), httpStatus );
        this.error = error;
    }

    public RestException(int httpStatus, String errorCode)
    {
        this( httpStatus, ErrorEntity.create( errorCode, null ) );
    }

    public RestException(int httpStatus, String errorCode, String errorMessage)
    {
        // Going through createErrorEntity guarantees the entity gets a generated exception ID.
        this( httpStatus, createErrorEntity( errorCode, errorMessage, null ) );
    }

    protected RestException(int httpStatus, ErrorEntity error, Throwable cause)
    {
        super( error == null ? null : error.getMessage(), cause, httpStatus );
        this.error = error;
    }

    public RestException(int httpStatus, String errorCode, Throwable cause)
    {
        // The cause is passed both to ErrorEntity.create and to the superclass, so fetchRootCause
        // can walk the cause chain.
        this( httpStatus, ErrorEntity.create( errorCode, cause ), cause );
    }

    /**
     * Get error entity associated with this exception
     * 
     * @return error entity associated with this exception
     */
    public ErrorEntity toResource()
    {
        return error;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // Appends the ID in brackets, for example "... [null]" when there is no entity.
        return super.toString() + " [" + getExceptionId() + ']';
    }

    @Override
    public String getExceptionId()
    {
        return error == null ? null : error.getId();
    }

    @Override
    public String getErrorMessage()
    {
        return error == null ? null : error.getMessage();
    }

    @Override
    public Throwable fetchRootCause()
    {
        return ExceptionUtil.fetchRootCause( this );
    }

    @Override
    public String fetchRootCauseMessage()
    {
        Throwable t = fetchRootCause();
        // Returns null when no root cause is found, and returns the root's own message otherwise.
        return t == null ? null : t.getMessage();
    }

    private static ErrorEntity initializeExceptionId( ErrorEntity entity )
    {
        // Generate an exception ID only if none is set yet
        if ( StringUtil.isEmpty( entity.getId() ) )
        {
            // Mutates the entity in place, so an ID that is already set is kept and never
            // overwritten.
            entity.initExceptionId( ExceptionUtil.getExceptionId( null, true ) );
        }
        return entity;
    }

    private static ErrorEntity createErrorEntity( String errorCode, String message, String exceptionId )
    {
        ErrorEntity errorEntity = new ErrorEntity( errorCode, message, exceptionId );
        return initializeExceptionId( errorEntity );
    }
}
