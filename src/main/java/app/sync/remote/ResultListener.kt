package app.sync.remote

/**
 * Reduces a call to success or error; onError gets no status code or cause.
 */
interface ResultListener<T> {

    fun onSuccess(response: T)

    fun onError()
}
