package app.galretec.dispatch

/** The install and job workers' name for [TaskDispatcher]. */
typealias InstallRunnable = TaskDispatcher
