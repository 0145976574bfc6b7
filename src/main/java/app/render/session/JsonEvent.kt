/*
 * Base for timestamped events that carry a value, whose helpers drop consecutive repeats from a
 * list and cut a list down to its last event.
 */
package app.render.session

abstract class JsonEvent<T> {
  abstract fun value(): T

  abstract var time: Long

  companion object Companion {
    @JvmStatic
    fun <T, H : JsonEvent<T>> addToListIfValueIsNotOnListEnd(list: ArrayList<H>, toAdd: H) {
      // Compares value() only, so an event that differs just in time is not added.
      if (list.isEmpty() || list.last().value() != toAdd.value()) {
        list.add(toAdd)
      }
    }

    @JvmStatic
    fun <T, H : JsonEvent<T>> reinitializeListWithLastValueWithTime(
      list: ArrayList<H>,
      time: Long
    ): ArrayList<H> {
      if (list.isEmpty()) return list
      val lastEvent = list.last().also {
        it.time = time
      }
      return ArrayList<H>().apply {
        add(lastEvent)
      }
    }
  }
}
