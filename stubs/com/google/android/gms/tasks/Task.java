// Stand-in for Play services' Task (com.google.android.gms.tasks), as FirebaseMessaging.getToken
// returns it; it is not the real library. Listeners run on the main thread once the task completes.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    public interface OnSuccessListener<T> { void onSuccess(T result); }
    public interface OnFailureListener { void onFailure(Exception e); }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean done;
    private T result;
    private Exception failure;

    /** Completes the task with a result, or with a failure when {@code failure} is not null. */
    public synchronized void complete(T result, Exception failure) {
        if (done) return;
        done = true;
        this.result = result;
        this.failure = failure;
        for (Runnable r : waiting) MAIN.post(r);
        waiting.clear();
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> l) {
        return when(() -> { if (failure == null) l.onSuccess(result); });
    }

    public Task<T> addOnFailureListener(OnFailureListener l) {
        return when(() -> { if (failure != null) l.onFailure(failure); });
    }

    private synchronized Task<T> when(Runnable r) {
        if (done) MAIN.post(r);
        else waiting.add(r);
        return this;
    }
}
