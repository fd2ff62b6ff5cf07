package config

/**
 * Tuning values of the location engine. Each getter answers from the settings in force, or from
 * its fixed default when none are loaded.
 */
interface ConfigProvider {

    /** Whether the engine may run. */
    fun isReady(): Boolean

    /** Delay, in milliseconds, before work starts. */
    fun getFactoryParamForPackageName(): Long

    /** Whether the stricter checks are on. */
    fun isActive(): Boolean

    /** How many times a failed step is retried. */
    fun getFactoryParamForTypesSize(): Int

    /** How many records go out in one batch. */
    fun getFactoryParamForVibrate(): Int

    /** Distance limit, in metres. */
    fun getFactoryParamForIsOpen(): Float

    /** How many records are kept at most. */
    fun getFactoryParamForItemId(): Int

    /** Whether only offline data may be used. */
    fun getFactoryParamForStatus(): Boolean

    /** Whether extra logging is on. */
    fun isVerbose(): Boolean

    /** Smallest count of records worth acting on. */
    fun getFactoryParamForMaxCount(): Int
}
