// Stand-in for Huawei's task API (not served by any registry): work done off the main thread,
// whose result or failure reaches the listeners on the main thread.
package com.huawei.hmf.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class Task<T> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<T>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private boolean done;
    private T result;
    private Exception error;

    public static <T> Task<T> callInBackground(Callable<T> work) {
        Task<T> task = new Task<>();
        new Thread(() -> {
            try {
                T value = work.call();
                task.main.post(() -> task.complete(value, null));
            } catch (Exception e) {
                task.main.post(() -> task.complete(null, e));
            }
        }).start();
        return task;
    }

    private void complete(T value, Exception e) {
        done = true;
        result = value;
        error = e;
        for (OnSuccessListener<T> listener : successListeners) {
            notify(listener, null);
        }
        for (OnFailureListener listener : failureListeners) {
            notify(null, listener);
        }
    }

    private void notify(OnSuccessListener<T> success, OnFailureListener failure) {
        if (error == null && success != null) {
            success.onSuccess(result);
        } else if (error != null && failure != null) {
            failure.onFailure(error);
        }
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        // Once the task has finished, a new listener runs at once on the thread that adds it,
        // where the library hands it to the main thread; listeners added earlier run from complete
        // on the main looper.
        if (done) {
            notify(listener, null);
        } else {
            successListeners.add(listener);
        }
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (done) {
            notify(null, listener);
        } else {
            failureListeners.add(listener);
        }
        return this;
    }
}
