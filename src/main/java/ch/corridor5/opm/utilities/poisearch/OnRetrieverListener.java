/*
 * Callback that receives a retriever task's result as an untyped object.
 */
package ch.corridor5.opm.utilities.poisearch;

public interface OnRetrieverListener {
    public void onRetrieve(Object theObject);
}
