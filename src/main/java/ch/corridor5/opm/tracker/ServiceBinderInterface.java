package ch.corridor5.opm.tracker;

/**
 * Bindings implement this interface so that the Activity calling {@link Activity#bindService(android.content.Intent, ServiceConnection, int)}
 * can be bound to the service. This enables direct method calls between the Activity and the service.
 * @param <T> type of the bound service
 */
public interface ServiceBinderInterface<T extends ServiceInterface> {
	/**
	 * Get the reference to the service associated with this binder.
	 * @return service
	 */
	T getService();
}
