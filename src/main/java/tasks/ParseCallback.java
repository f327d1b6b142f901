/*
 * AsyncTask base that carries the context, and the activity when there is one, to the providers,
 * which receive the running task itself.
 */
package tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

/**
 * A tracking refresh task, handed to the providers while they fetch and parse.
 */
public abstract class ParseCallback<P, G, R> extends AsyncTask<P, G, R> {

    /**
     * The foreground activity when the refresh was started from the UI; null in the background.
     */
    public Activity activity;
    /**
     * Set in the constructor and public, so providers read it straight from the task.
     */
    public Context context;

    public ParseCallback(final Context context, final Activity activity) {
        this.context = context;
        this.activity = activity;
    }
}
