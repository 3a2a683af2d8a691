package ch.corridor5.opm.tracker;

/**
 * All services implementing this interface share a common interface to avoid concurrent use of a service.
 */
public interface ServiceInterface {
	/**
	 * Clients check this before calling into the bound service.
	 */
	boolean isActive();
}
