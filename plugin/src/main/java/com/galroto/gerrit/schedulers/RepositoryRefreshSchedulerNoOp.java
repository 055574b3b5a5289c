package com.galroto.gerrit.schedulers;

/**
 * Ignores every call, so with this binding a missing repository list is never retried.
 */
public class RepositoryRefreshSchedulerNoOp implements RepositoryRefreshScheduler {
  @Override
  public void run() {
    // this method deliberately does nothing;
  }

  @Override
  public void runInBackground() {
    // this method deliberately does nothing;
  }

  @Override
  public void rescheduleInBackground() {
    // this method deliberately does nothing;
  }
}
