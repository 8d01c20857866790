/*
 * Models one loading attempt as exactly one of four cases: still loading, timed out, failed with
 * an exception, or loaded with a value.
 */
package syvitec.android.ui

sealed class LoadingResource<T> {
    class Loading<T>: LoadingResource<T>()
    class TimedOut<T>: LoadingResource<T>()
    class Error<T>(val exception: Exception): LoadingResource<T>()
    class Loaded<T>(val value: T): LoadingResource<T>()
}
