/*
 * Queues RabbitMQ publishing work on a fixed thread pool. dispatch wraps a Task and its server
 * config into a RabbitMqTask through the injected factory and submits it to the executor held by
 * the ExecutorLifecycleListener base, which createExecutor builds.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.annotations.MaxOrchestrateExecutors;
import com.galroto.gerrit.workers.ExecutorLifecycleListener;
import com.galroto.gerrit.workers.NamedThreadsFactory;
import com.google.gerrit.lifecycle.LifecycleModule;
import com.google.inject.Inject;
import com.google.inject.Module;
import com.google.inject.Singleton;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.MessageProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;

@Singleton
class RabbitMqDispatcher extends ExecutorLifecycleListener {

  static final Module MODULE = new LifecycleModule() {
    @Override
    protected void configure() {
      listener().to(RabbitMqDispatcher.class);
    }
  };

  private final int poolSize;
  private final RabbitMqTask.Factory amqTaskFactory;

  /**
   * Subclasses supply the queue name and the JSON body built from the given sak; execute declares
   * the queue before publishing so the message has a queue to land in.
   */
  abstract static class Task {
    abstract String name();
    abstract String jsonPayload(String sak);
    abstract String queueName();
    abstract Logger log();
    void execute(String sak, Channel channel) throws IOException {
      // Declared durable, not exclusive and not auto-deleted; repeating the declaration with the
      // same arguments leaves an existing queue unchanged.
      channel.queueDeclare(queueName(), true, false, false, null);
      // The empty name is the AMQP default exchange, which routes by queue name, so the routing
      // key below is the queue name.
      String exchangeName = "";
      byte[] messageBodyBytes = jsonPayload(sak).getBytes(StandardCharsets.UTF_8);
      channel.basicPublish(exchangeName, queueName(), MessageProperties.PERSISTENT_TEXT_PLAIN, messageBodyBytes);
    }
  }

  @Inject
  RabbitMqDispatcher(
      RabbitMqTask.Factory amqTaskFactory,
      @MaxOrchestrateExecutors int poolSize) {
    this.amqTaskFactory = amqTaskFactory;
    this.poolSize = poolSize;
  }

  void dispatch(OrcRabbitMqConfig config, Task taks) {
    executor.submit(amqTaskFactory.create(config, taks));
  }

  @Override
  protected ExecutorService createExecutor() {
    return Executors.newFixedThreadPool(
        poolSize,
        new NamedThreadsFactory("TeamForge-Notification Orchestrate message builder"));
  }
}
