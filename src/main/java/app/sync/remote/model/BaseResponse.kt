/*
 * Lets code read the ok flag of any reply without knowing its concrete type.
 */
package app.sync.remote.model

/**
 * Every server reply carries ok; ResultAdapter counts a reply as a success only when it is true.
 */
abstract class BaseResponse {
    abstract val ok: Boolean
}
