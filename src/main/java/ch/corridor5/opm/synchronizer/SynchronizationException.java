/*
 * Exception for synchronization failures, carrying one of six negative error codes. getMessage
 * turns the code into localized text from Android string resources and then appends any detail
 * message, so building that text needs OutdoorAtlasApp's context.
 */
package ch.corridor5.opm.synchronizer;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.utilities.OutdoorAtlasException;

public class SynchronizationException extends OutdoorAtlasException {
	private static final long serialVersionUID = 1372961767142966230L;
	public static final int ERROR_REMOTE_IOERROR = -1;
	public static final int ERROR_LOCAL_IOERROR = -2;
	public static final int ERROR_PORTAL_NOLOGIN = -3;
	public static final int ERROR_GENERAL_ERROR = -4;
	public static final int ERROR_REMOTE_ERROR = -5;
	public static final int ERROR_DATA_ERROR = -6;

	/**
	 * Constructors that take no code (no-arg, String, Throwable) leave this at
	 * ERROR_GENERAL_ERROR.
	 */
	private int errorCode = ERROR_GENERAL_ERROR;

	/**
	 * Constructs a new SynchronizationException that includes the current stack trace.
	 */
	public SynchronizationException() {
		super();
	}
	
	public SynchronizationException(int errorCode) {
		super();
		this.errorCode = errorCode;
	}

	public SynchronizationException(String errorMsg) {
		super(errorMsg);
	}
	
	public SynchronizationException(Throwable throwable) {
		super(throwable);
	}
	
	public SynchronizationException(int errorCode, Throwable throwable) {
		this(throwable);
		this.errorCode = errorCode;
	}
	
	public SynchronizationException(int errorCode, String msg) {
		this(errorCode, msg, null);
	}
	
	public SynchronizationException(int errorCode, String msg, Throwable throwable) {
		super(msg, throwable);
		this.errorCode = errorCode;
	}

	/**
	 * Returns the error code. 
	 */
	public int getErrorCode() {
		return errorCode;
	}

	@Override
	public String getMessage() {
		StringBuilder buffer = new StringBuilder();

		// An unknown code falls back to the same general text as ERROR_GENERAL_ERROR.
		switch (errorCode) {
		case ERROR_GENERAL_ERROR:
			buffer.append(OutdoorAtlasApp.getContext().getString(R.string.generalerror_txt));
			break;

		case ERROR_PORTAL_NOLOGIN:
			buffer.append(OutdoorAtlasApp.getContext().getString(R.string.sync_err_loginfailed));
			break;

		case ERROR_REMOTE_IOERROR:
			buffer.append(OutdoorAtlasApp.getContext().getString(R.string.noconnectionerror_txt));
			break;
			
		case ERROR_LOCAL_IOERROR:
			buffer.append(OutdoorAtlasApp.getContext().getString(R.string.db_noaccess));
			break;
			
		case ERROR_REMOTE_ERROR:
			buffer.append(OutdoorAtlasApp.getContext().getString(R.string.sync_portalerror));
			break;
						
		case ERROR_DATA_ERROR:
			buffer.append(OutdoorAtlasApp.getContext().getString(R.string.swisstopo_error410));
			break;

		default:
			buffer.append(OutdoorAtlasApp.getContext().getString(R.string.generalerror_txt));
			break;
		}

		// The inherited detail is appended after one space only when it is non-empty. Example:
		// code -3 with "Wrong password" gives the login-failed text, then " Wrong password".
		if (super.getMessage() != null && super.getMessage().length() > 0) {
			buffer.append(" ");
			buffer.append(super.getMessage());
		}

		return buffer.toString();
	}
}
