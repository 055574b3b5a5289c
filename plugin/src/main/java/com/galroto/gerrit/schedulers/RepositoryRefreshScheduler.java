/*
 * Runnable repository refresh scheduler that can also start or reschedule background runs.
 */
package com.galroto.gerrit.schedulers;

public interface RepositoryRefreshScheduler extends Runnable {

  public void runInBackground();

  public void rescheduleInBackground();
}
