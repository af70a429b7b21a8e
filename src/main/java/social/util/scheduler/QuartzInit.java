/*
 * Starts a Quartz scheduler when the servlet container initializes this servlet and registers a
 * single job that updates the social database every day. It stops that scheduler when the
 * container destroys the servlet, so init must run before destroy can reach the scheduler field.
 */
package social.util.scheduler;

import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.TriggerUtils;
import org.quartz.impl.StdSchedulerFactory;

public class QuartzInit extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private Scheduler sched;

	private SchedulerFactory schedFactory;

	private Logger log;

	private JobDetail job;

	private Trigger trigger;

	@Override
	public void init() {
		log = Logger.getLogger("ApplicationLog");
		try {
			schedFactory = new StdSchedulerFactory();
			sched = schedFactory.getScheduler();
			sched.start();

			// Scheduled update of the whole socialDB every 24 Hours at 00:10 AM
			job = new JobDetail("UpdateSocialDBJob", null,
					SocialDBUpdateJob.class);
			// Hour 0 and minute 10 make the job fire once each day at 00:10.
			trigger = TriggerUtils.makeDailyTrigger("UpdateSocialDBTrigger",
					0, 10);
			sched.scheduleJob(job, trigger);
			log.info("'UpdateSocialDB' trigger initialized correctly");
		} catch (SchedulerException e) {
			log
					.error("An error arise during the initialization of the scheduler for the 'SocialDB' update");
		}

	}

	@Override
	public void destroy() {
		try {
			// Passing true makes shutdown wait for a running update to finish before returning.
			sched.shutdown(true);
			log
					.info("Scheduler for the daily 'SocialDB' update has been shutdown");
		} catch (SchedulerException e) {
			log
					.error("An error arise during the shutdown of the scheduler for the 'SocialDB' update");
		}
	}
}
