/*
 * Redirects every log4j2 event into an Ant build log. log4jInit replaces the root logger's
 * appenders with one that forwards each event to Project.log for the task, and antLevel picks the
 * Ant priority. It affects the whole current logging context.
 */
package scancommon.ant;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class Log4jHelper {

    /**
     * Sends all log4j2 logging to the Ant build's log, as the task's messages. Ant's own output
     * level then decides what shows: debug logging shows with -verbose, trace with -debug.
     */
    public static void log4jInit(Project project, Task task) {
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        AbstractAppender appender = new AbstractAppender("Ant", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                project.log(task, event.getMessage().getFormattedMessage(), event.getThrown(), antLevel(event.getLevel()));
            }
        };
        // An appender that is not started receives no events, so it is started before it is
        // attached.
        appender.start();

        LoggerConfig root = context.getConfiguration().getRootLogger();
        // The old appenders are removed first, so events stop going to their previous outputs as
        // well as to Ant.
        root.getAppenders().keySet().forEach(root::removeAppender);
        root.addAppender(appender, null, null);
        root.setLevel(Level.TRACE);
        context.updateLoggers();
    }

    private static int antLevel(Level level) {
        // The checks run from most to least severe because isMoreSpecificThan means at least as
        // severe. FATAL passes the ERROR check and maps to MSG_ERR, DEBUG fails the INFO check and
        // maps to MSG_VERBOSE, and TRACE falls through to MSG_DEBUG.
        if (level.isMoreSpecificThan(Level.ERROR)) {
            return Project.MSG_ERR;
        } else if (level.isMoreSpecificThan(Level.WARN)) {
            return Project.MSG_WARN;
        } else if (level.isMoreSpecificThan(Level.INFO)) {
            return Project.MSG_INFO;
        } else if (level.isMoreSpecificThan(Level.DEBUG)) {
            return Project.MSG_VERBOSE;
        }
        return Project.MSG_DEBUG;
    }

}
