/*
 * Carries a map download failure as a message plus a status code from the STATUS_* constants.
 * Constructors chain into the (message, status, cause) one; resource-id variants resolve their
 * text through a Context first. getLocalizedMessage returns the stored message, not the superclass
 * one.
 */
package ch.corridor5.opm.model;

import android.content.Context;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;

public class MapDownloadFailedException extends Exception {
	private static final long serialVersionUID = -4068975817799412489L;

	/**
	 * Callers tell failures apart by comparing getStatusCode() with these values.
	 */
	public static final int STATUS_UNDEFINED = 0x1000;
	public static final int STATUS_OUTSIDE_MAP_AREA = 0x1001;
	public static final int STATUS_NOT_AUTHORIZED = 0x1002;
	public static final int STATUS_TECHNICAL_ERROR = 0x1003;
	public static final int STATUS_INVALID_TILE = 0x1004;
	public static final int STATUS_CONNECTION_FAILED = 0x1005;

    private int statusCode = STATUS_UNDEFINED;
    /**
     * Stays null after the no-argument constructor, so getLocalizedMessage() then returns null and
     * the status stays STATUS_UNDEFINED.
     */
    private String message = null;
  
    public MapDownloadFailedException() {
        super();
    }

    public MapDownloadFailedException(final String msg, final int statusCode, final Throwable e) {
    	super(msg, e);
    	this.message = msg;
    	this.statusCode = statusCode;
    }

    /**
     * A bare text message is classed as a technical error.
     */
    public MapDownloadFailedException(final String msgText) {
    	this(msgText, STATUS_TECHNICAL_ERROR);
    }
 
    /**
     * Resolves the resource through the application context.
     */
    public MapDownloadFailedException(final int msgResId, final int statusCode) {
    	this(msgResId, statusCode, OutdoorAtlasApp.getContext());
    }
    
    /**
     * Uses the generic download-failed text; ctx must be non-null because getString is called on
     * it.
     */
    public MapDownloadFailedException(Context ctx) {
         this(R.string.dloadfailed, STATUS_TECHNICAL_ERROR, ctx, null);   
    }
    
    public MapDownloadFailedException(Context ctx, Throwable e) {
        this(R.string.dloadfailed, STATUS_TECHNICAL_ERROR, ctx, e);
    }
    
    public MapDownloadFailedException(final String msg, final int statusCode) {
    	this(msg, statusCode, null);
    }
    
    public MapDownloadFailedException(final int msgResId, final int statusCode, final Context ctx) {
    	this(ctx.getString(msgResId), statusCode);
    }
    
    public MapDownloadFailedException(final int msgResId, final int statusCode, final Context ctx, final Throwable e) {
    	this(ctx.getString(msgResId), statusCode, e);
    }
    
    @Override
    public String getLocalizedMessage() {
    	return message;
    }

    /**
     * The Context is ignored; the message was already resolved when the exception was built.
     */
    public String getLocalizedMessage(Context ctx) {
    	return getLocalizedMessage();
    }
    
    public int getStatusCode() {
    	return statusCode;
    }
}
