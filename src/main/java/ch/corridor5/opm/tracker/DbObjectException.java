/*
 * Wraps a failure during DbObject work and can carry the affected object; getMessage then appends
 * that object's toString, which may itself trigger lazy loading.
 */
package ch.corridor5.opm.tracker;

import ch.corridor5.opm.utilities.OutdoorAtlasException;

public class DbObjectException extends OutdoorAtlasException {
	
	private static final long serialVersionUID = -3985094840554832174L;

	private DbObject dbObject = null;

	public DbObjectException() {
		super();
	}

	public DbObjectException(Throwable t) {
		this(t, null);
	}

	public DbObjectException(Throwable t, DbObject dbObject) {
		super(t);
		this.dbObject = dbObject;
	}

	@Override
	public String getMessage() {
		String msg = super.getMessage();
		if (dbObject != null) {
			msg += " : " + dbObject.toString();
		}
		return msg;
	}

}
