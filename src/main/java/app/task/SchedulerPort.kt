package app.task

/** The task services' delayed-work side, served by [TaskExecutors.scheduler]. */
interface SchedulerPort
