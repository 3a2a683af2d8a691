/*
 * Subtype of DbObjectException, created empty or wrapping a cause, which callers can catch apart
 * from other DbObjectException failures.
 */
package ch.corridor5.opm.tracker;

public class DbObjectNotFoundException extends DbObjectException  {

	private static final long serialVersionUID = 1423268120748144665L;

	public DbObjectNotFoundException() {
		
	}

	public DbObjectNotFoundException(Throwable throwable) {
		super(throwable);
	}

}
