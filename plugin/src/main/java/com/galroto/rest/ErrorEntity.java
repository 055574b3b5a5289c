/*
 * REST error body holding code, message and exception id; the mappers build it through create,
 * which reads the message from the cause's root and the id from the cause itself.
 */
package com.galroto.rest;

import com.galroto.ctf.base.ExceptionUtil;
import com.galroto.ctf.base.SfException;

/**
 * Body of a REST error reply: an error code, a message and the id under which the failure was
 * logged.
 */
public class ErrorEntity
{
    private String code;
    private String message;
    private String id;

    public ErrorEntity( String code, String message )
    {
        this( code, message, null );
    }

    public ErrorEntity( String code, String message, String exceptionId )
    {
        this.code = code;
        this.message = message;
        this.id = exceptionId;
    }

    /**
     * Takes the message of the cause's root and, for a product exception, its id.
     */
    public static ErrorEntity create( String code, Throwable cause )
    {
        if ( cause == null )
        {
            // No cause gives an entity with only the code.
            return new ErrorEntity( code, null );
        }
        Throwable root = ExceptionUtil.fetchRootCause( cause );
        // The id is taken only when the top-level cause is an SfException, not from its root.
        String id = cause instanceof SfException ? ( (SfException) cause ).getExceptionId() : null;
        // If no root is found, the cause's own message is used.
        return new ErrorEntity( code, root == null ? cause.getMessage() : root.getMessage(), id );
    }

    public String getCode()
    {
        return code;
    }

    public String getMessage()
    {
        return message;
    }

    public String getId()
    {
        return id;
    }

    /**
     * Replaces any id set before.
     */
    public void initExceptionId( String exceptionId )
    {
        this.id = exceptionId;
    }
}
