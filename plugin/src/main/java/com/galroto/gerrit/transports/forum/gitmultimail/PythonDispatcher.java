/*
 * Runs git-multimail tasks on a fixed-size pool. dispatch records the task in a concurrent pending
 * set and submits a job. The job removes the task, builds a script from its params, runs it
 * through PythonExecutor and passes the output back to the task. Duplicates are dropped only while
 * an equal task still waits in the queue.
 */
package com.galroto.gerrit.transports.forum.gitmultimail;

import com.galroto.gerrit.annotations.MaxPythonExecutors;
import com.galroto.gerrit.workers.ExecutorLifecycleListener;
import com.galroto.gerrit.workers.NamedThreadsFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs git-multimail tasks on a pool of @MaxPythonExecutors threads. A task equal to one still
 * waiting is dropped, so a push reported twice is mailed once.
 */
@Singleton
public class PythonDispatcher extends ExecutorLifecycleListener {
  private static final Logger LOG = LoggerFactory.getLogger(PythonDispatcher.class);

  /**
   * Implementations are compared by equals and hashCode in the pending set, so these decide which
   * tasks count as duplicates.
   */
  public interface PythonTask {
    MultiMailParams getParams();

    void processOutput(String output);
  }

  private final int poolSize;
  private final PythonExecutor pythonExecutor;
  private final MultiMailPythonScript.Factory scriptFactory;
  /**
   * Holds tasks that are submitted but not yet started; concurrent so dispatching threads and pool
   * threads can share it.
   */
  private final Set<PythonTask> pending = ConcurrentHashMap.newKeySet();

  @Inject
  PythonDispatcher(@MaxPythonExecutors int poolSize, PythonExecutor pythonExecutor,
      MultiMailPythonScript.Factory scriptFactory) {
    this.poolSize = poolSize;
    this.pythonExecutor = pythonExecutor;
    this.scriptFactory = scriptFactory;
  }

  public void dispatch(final PythonTask task) {
    // Returns false when an equal task is already waiting, and the new one is then dropped.
    if (!pending.add(task)) {
      LOG.debug("Task {} is already waiting", task.getParams().params());
      return;
    }
    executor.submit(() -> {
      // The task is removed before the script runs, so an equal task that arrives during the run
      // is queued again, not dropped.
      pending.remove(task);
      try {
        task.processOutput(pythonExecutor.execute(scriptFactory.create(task.getParams())));
      } catch (InterruptedException e) {
        // Restores the interrupt flag for the pool thread; processOutput is not called, so the
        // output is lost.
        Thread.currentThread().interrupt();
      } catch (Exception e) {
        // Other failures are only logged, and the task gets no output.
        LOG.error("git-multimail task {} failed", task.getParams().params(), e);
      }
    });
  }

  @Override
  protected ExecutorService createExecutor() {
    return Executors.newFixedThreadPool(poolSize,
        new NamedThreadsFactory("TeamForge-Notification git-multimail"));
  }
}
