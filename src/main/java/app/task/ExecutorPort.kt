package app.task

/** The task services' background-work side, served by [TaskExecutors.workers]. */
interface ExecutorPort
