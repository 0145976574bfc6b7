package app.sync.remote

import app.sync.remote.model.BaseResponse
import java.net.HttpURLConnection

class ResultAdapter<T : BaseResponse>(private val listener: ResultListener<T>) : RecordingApi.Callback<T> {

    override fun onResponse(code: Int, response: T?) {
        // Success needs exactly code 200 and ok true; any other code, or a null response, goes to
        // onError.
        if (code == HttpURLConnection.HTTP_OK && response?.ok == true) {
            listener.onSuccess(response)
        } else {
            listener.onError()
        }
    }

    override fun onFailure(exception: Exception) {
        listener.onError()
    }
}
