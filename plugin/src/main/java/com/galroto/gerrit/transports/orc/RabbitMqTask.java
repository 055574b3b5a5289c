/*
 * Delivers one dispatched Task over a cached RabbitMQ connection: it takes the connection for the
 * config from RabbitMqConnectionCache, opens a channel, lets the Task publish on it and closes the
 * channel. Failures drop the task after logging, and publishing failures also invalidate the
 * config's entry in the repository config cache.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.StopwatchUtil;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RabbitMqTask implements Runnable {
  private static final Logger LOG = LoggerFactory.getLogger(RabbitMqTask.class);

  private final OrcRabbitMqConfig config;
  private final RabbitMqDispatcher.Task task;
  private final OrcRabbitMqRepositoryConfigCache configCache;
  private final RabbitMqConnectionCache connection;

  interface Factory {
    RabbitMqTask create(OrcRabbitMqConfig config, RabbitMqDispatcher.Task task);
  }

  @Inject
  RabbitMqTask(
      OrcRabbitMqRepositoryConfigCache configCache,
      RabbitMqConnectionCache connection,
      @Assisted OrcRabbitMqConfig config,
      @Assisted RabbitMqDispatcher.Task task) {
    this.configCache = configCache;
    this.task = task;
    this.config = config;
    this.connection = connection;
  }

  @Override
  public void run() {
    StopwatchUtil stopwatch = StopwatchUtil.start(LOG);

    Optional<Connection> connOpt = connection.get(config);
    // Without a connection the task is dropped with no retry and no timing log.
    if (!connOpt.isPresent()) {
      LOG.info("Cannot get connection to {}. Task {} will be dropped", config.server, task.name());
      return;
    }

    Channel channel = null;
    try {
      channel = connOpt.get().createChannel();
      task.execute(config.sak, channel);
    } catch (ShutdownSignalException | IOException e) {
      configCache.invalidate(config);
      LOG.error("Execution of task: {} failed on {}. Task will be dropped", task.name(), config.server, e);
    } finally {
      if (channel != null) {
        try {
          channel.close();
        } catch (IOException | TimeoutException e) {
          LOG.error("Cannot close channel to {}", config.server, e);
        }
      }
    }

    // String.format fills only the task name; the {} placeholder survives for the stopwatch to
    // fill with the elapsed time.
    stopwatch.stop(String.format("Task %s transferred in: {}", task.name()));
  }
}
