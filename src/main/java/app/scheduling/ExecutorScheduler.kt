package app.scheduling

import java.util.concurrent.ScheduledExecutorService

/** The executor that phone-use setup schedules its reminders and flushes on. */
class ExecutorScheduler(val executor: ScheduledExecutorService)
