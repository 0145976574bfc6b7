package app.settings

/**
 * Marks a String that holds an event tracking mode, such as "full_tracking".
 */
@Retention(AnnotationRetention.SOURCE)
annotation class EventTrackingMode
