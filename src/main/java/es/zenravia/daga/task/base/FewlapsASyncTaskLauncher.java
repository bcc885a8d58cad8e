/*
 * Declares three callbacks: a synchronous step, then async success or async failure with its
 * exception.
 */
package es.zenravia.daga.task.base;

/**
 * Communication Interface with Async
 */
public interface FewlapsASyncTaskLauncher {
	
	public void executeSync();
	public void executeAsyncOk();
	public void executeAsyncError(Exception e);
}
