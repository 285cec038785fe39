// Stand-in for androidx lifecycle-livedata-ktx (not served here): its distinctUntilChanged extension,
// handed on to Transformations of lifecycle-livedata.
package androidx.lifecycle

fun <X> LiveData<X>.distinctUntilChanged(): LiveData<X> = Transformations.distinctUntilChanged(this)
