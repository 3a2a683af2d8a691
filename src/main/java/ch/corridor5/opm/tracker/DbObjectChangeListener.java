package ch.corridor5.opm.tracker;

/**
 * Receives DbObject lifecycle events. Per their comments, OnCreate and OnChange fire while changes
 * exist only in memory.
 */
public interface DbObjectChangeListener {

	/**
	 * At this point the DbObject has just been created in memory. Attributes
	 * of the DbObject can already be manipulated. 
	 * 
	 * @param dbObject
	 */
	public void OnCreate(DbObject dbObject);
	
	public void OnPostCreation(DbObject dbObject);

	/**
	 * At this point the DbObject is just marked for deletion, it is taking
	 * place in the DB at a later time.
	 * @param dbObject
	 */
	public void OnDelete(DbObject dbObject);

	/**
	 * At this point the DbObject has just been modified in memory.
	 * Attributes could be manipulated.
	 * 
	 * @param dbObject
	 */
	public void OnChange(DbObject dbObject);

	public void OnPostChange(DbObject dbObject);

}
