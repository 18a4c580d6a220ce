// Stand-in for Huawei's task type (hmf tasks, shipped with HMS push), which no registry serves:
// a task that is already complete, with the listener called at once.
package com.huawei.hmf.tasks

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T>(val isSuccessful: Boolean) {
    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> = also { listener.onComplete(it) }
}
