/*
 * Writes every Gerrit audit event as one text line to a Logback logger chosen by the event's
 * runtime class. The logger lives in a private LoggerContext that is set up once at construction.
 * That context comes from the site's etc/audit-log.xml when the file is present and parses;
 * otherwise it is a default daily-rolling file fed through an AsyncAppender. onAuditableAction
 * builds each line from the time, user, merged parameters and result, and the logger cache creates
 * each class's logger on first use, attaching the async appender when one exists. The lifecycle
 * start and stop calls only start and stop that async appender, so with the default setup start
 * must run before events pass through to the file.
 */
package com.galroto.gerrit;

import ch.qos.logback.classic.AsyncAppender;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.gerrit.audit.AuditEvent;
import com.google.gerrit.audit.AuditListener;
import com.google.gerrit.audit.HttpAuditEvent;
import com.google.gerrit.audit.RpcAuditEvent;
import com.google.gerrit.audit.SshAuditEvent;
import com.google.gerrit.extensions.annotations.Listen;
import com.google.gerrit.extensions.events.LifecycleListener;
import com.google.gerrit.server.config.SitePaths;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Listen
@Singleton
public class AuditLog implements AuditListener, LifecycleListener {

     private static final Logger LOG = LoggerFactory
            .getLogger(AuditLog.class);

    /**
     * Builds the logger for one event class on first lookup. As an inner class it reads the outer
     * async field at load time, after construction has either set it or left it null.
     */
    private class LoggerLoader extends
            CacheLoader<Class<? extends AuditEvent>, ch.qos.logback.classic.Logger> {

        private final LoggerContext loggerContext;

        LoggerLoader(LoggerContext loggerContext) {
            this.loggerContext = loggerContext;
        }

        @Override
        public ch.qos.logback.classic.Logger load(Class<? extends AuditEvent> key)
                throws Exception {
            ch.qos.logback.classic.Logger logger = loggerContext.getLogger(key);
            // async is null when the XML file configured the context; such loggers then write only
            // through the appenders that the XML defined, inherited through the logger hierarchy.
            if (async != null) {
                logger.addAppender(async);
            }
            return logger;
        }

    }

    /**
     * Capacity of the async queue, in events. By default Logback's AsyncAppender drops INFO and
     * lower events once remaining capacity falls below a fifth of the queue, here 64 / 5 = 12
     * slots, and audit lines are logged at INFO.
     */
    private static final int ASYNC_LOGGING_QUEUE_SIZE = 64;

    private static final String LOG_NAME = "gerrit.audit.log";

    private static final String PATTERN = "%d{yyyy-MM-dd HH:mm:ss}| %-4relative %logger: %msg%n";

    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe, so every use locks on it.
     */
    final Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Holds one logger per concrete event class, each built once by LoggerLoader. No size or
     * expiry is set, so entries stay for the life of the instance and the async appender is added
     * once per logger rather than once per event.
     */
    private final LoadingCache<Class<? extends AuditEvent>,ch.qos.logback.classic.Logger> loggerCache;

    private AsyncAppender async;

    @Inject
    public AuditLog(SitePaths site) {
        LoggerContext context = getLoggerContext(site);
        loggerCache = CacheBuilder.newBuilder().build(new LoggerLoader(context));
    }

    /**
     * Example: an SSH event with what X, user admin, no params and result "OK" gives "[<time>]
     * what: X (who: admin) {method=[SSH]} result: {OK}". Empty pieces leave their slots blank, so
     * the spacing varies.
     */
    @Override
    public void onAuditableAction(AuditEvent action) {
        String params = prepareParams(action);
        String who = action.who != null
                && !Strings.isNullOrEmpty(action.who.getUserName()) ? String
                .format("(who: %s)", action.who.getUserName()) : "";
        String when;
        // action.when is read as epoch milliseconds; the lock lets concurrent audit calls share
        // the one formatter.
        synchronized (formatter) {
            when = formatter.format(new Date(action.when));
        }
        String msg = String.format("[%s] what: %s %s %s result: {%s}",
                when, action.what, who,
                params, getTextFromObj(action.result));
        // Keying on the runtime class sends RPC, HTTP and SSH events to distinct loggers;
        // getUnchecked rethrows any loader failure as an unchecked exception.
        ch.qos.logback.classic.Logger logger = loggerCache.getUnchecked(action.getClass());
        logger.info(msg);
    }

    public void start() {
        if (async != null) {
            async.start();
        }
        LOG.debug("Audit log started");
    }

    public void stop() {
        LOG.debug("Audit log stopped");
        if (async != null) {
            async.stop();
        }
    }

    private LoggerContext getLoggerContext(SitePaths site) {
        File userLogConfig = new File(site.etc_dir.toFile(), "audit-log.xml");
        if (userLogConfig.exists()) {
            return doUserConfiguration(site, userLogConfig);
        }

        return doDefaultConfiguration(site);
    }

    private LoggerContext doDefaultConfiguration(SitePaths site) {
        LoggerContext context = new LoggerContext();
        RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<>();
        appender.setContext(context);
        appender.setName(LOG_NAME);
        File file = new File(resolve(site.logs_dir.toFile()), LOG_NAME);
        appender.setFile(file.getPath());

        TimeBasedRollingPolicy<ILoggingEvent> policy = new TimeBasedRollingPolicy<>();
        policy.setContext(context);
        policy.setParent(appender);
        // %d with no pattern means yyyy-MM-dd, so the file rolls daily, and the .gz ending makes
        // Logback compress each rolled file.
        policy.setFileNamePattern(file.getPath() + ".%d.log.gz");
        policy.start();
        appender.setRollingPolicy(policy);

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setPattern(PATTERN);
        encoder.setContext(context);
        encoder.start();
        appender.setEncoder(encoder);
        appender.setAppend(true);
        appender.start();

        // Created here but not started; start() does that. Caller data is off because the pattern
        // prints no caller fields.
        async = new AsyncAppender();
        async.setContext(context);
        async.setIncludeCallerData(false);
        async.setQueueSize(ASYNC_LOGGING_QUEUE_SIZE);
        async.addAppender(appender);
        return context;
    }

    private LoggerContext doUserConfiguration(SitePaths sitePaths, File userLogConfig) {
        LoggerContext context = new LoggerContext();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        try {
            // Joran reads the XML into a fresh context. On a parse error, that partly set context
            // is dropped and the default one is returned instead, which also sets async.
            configurator.doConfigure(userLogConfig);
        } catch (JoranException e) {
            String msg = String.format("Cannot initialize audit log configuration from %s. Switching back to default configuration.", userLogConfig.getAbsolutePath());
            LOG.error(msg, e);

            return doDefaultConfiguration(sitePaths);
        }

        return context;
    }

    @SuppressWarnings("deprecation")
    private String prepareParams(AuditEvent action) {
        Multimap<String, Object> params;
        if (action.params == null) {
            params = ArrayListMultimap.create();
        } else {
            params = ArrayListMultimap.create(action.params);
        }
        addEventSpecificData(action, params);

        // An empty multimap renders as "{}"; log nothing in that case
        if ("{}".equals(params.toString())) {
            return "";
        } else {
            return params.toString();
        }
    }

    /**
     * RpcAuditEvent is tested before HttpAuditEvent because RPC events are also handled as HTTP
     * events below, so testing HTTP first would lose the method=RPC entry. Any other event type
     * adds nothing.
     */
    private void addEventSpecificData(AuditEvent action,
            Multimap<String, Object> params) {
        if (action instanceof RpcAuditEvent) {
            addEventSpecificData((RpcAuditEvent) action, params);
        } else if (action instanceof HttpAuditEvent) {
            addEventSpecificData((HttpAuditEvent) action, params);
        } else if (action instanceof SshAuditEvent) {
            addEventSpecificData((SshAuditEvent) action, params);
        }

    }

    private void addEventSpecificData(RpcAuditEvent action,
            Multimap<String, Object> params) {
        addEventSpecificData((HttpAuditEvent) action, params);
        params.put("method", "RPC");
    }

    private void addEventSpecificData(HttpAuditEvent action,
            Multimap<String, Object> params) {
        params.put("httpMethod", action.httpMethod);
        params.put("httpStatus", action.httpStatus);
        if (action.input != null) {
            params.put("input", getTextFromObj(action.input));
        }

    }

    private void addEventSpecificData(SshAuditEvent action,
            Multimap<String, Object> params) {
        params.put("method", "SSH");
    }

    /**
     * Returns null for null input or for any reflection failure. Objects whose class only inherits
     * Object.toString are dumped field by field, such as "Name@hash[a=1,b=x]"; all others use
     * their own toString.
     */
    private String getTextFromObj(Object result) {
        if (result == null) {
            return null;
        }

        try {
            Method method = result.getClass().getMethod("toString");
            if (method.getDeclaringClass().equals(Object.class)) {
                return ToStringBuilder.reflectionToString(result);
            }
        } catch (Exception e) {
            return null;
        }

        return result.toString();
    }

    /**
     * getCanonicalFile resolves ".", ".." and links and can fail with an I/O error; the absolute
     * path is the fallback.
     */
    private static File resolve(File logs_dir) {
        try {
            return logs_dir.getCanonicalFile();
        } catch (IOException e) {
            return logs_dir.getAbsoluteFile();
        }
    }

}
