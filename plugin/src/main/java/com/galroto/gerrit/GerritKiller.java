/*
 * Logs a fatal message, with its exception when one is given, then ends the whole JVM via
 * System.exit. Every overload funnels into the three-argument form, which defaults the exit code
 * to 1.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.teamforge.ExceptionWrapper;
import com.galroto.gerrit.teamforge.Response;
import com.google.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class GerritKiller {

    private static final Logger LOG = LoggerFactory.getLogger(GerritKiller.class);

    public void execute(final String msg) {
        execute(msg, (Exception) null);
    }

    public void execute(final String msg, final int code) {
        execute(msg, (Exception) null, code);
    }

    /**
     * When the response carries an exception, the wrapped exception inside it is logged with the
     * message; otherwise only the message is logged.
     */
    public void execute(final String msg, final Response<?> resp) {
        if (resp.exception().isPresent()) {
            execute(msg, ((ExceptionWrapper) resp.exception().get()).get());
        } else {
            execute(msg);
        }
    }

    public void execute(final String msg, final Exception e) {
        execute(msg, e, 1);
    }

    public void execute(final String msg, final Exception e, final int code) {
        if (e != null) {
            LOG.error(msg, e);
        } else {
            LOG.error(msg);
        }
        // System.exit runs shutdown hooks and never returns normally.
        System.exit(code);
    }
}
