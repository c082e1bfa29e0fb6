package android.support.v4.media;

/** Keeps what a MediaBrowserServiceCompat sends, as the browser would receive it. */
public class ResultCatcher<T> extends MediaBrowserServiceCompat.Result<T> {

    public T sent;

    public ResultCatcher() {
        // Overrides a package-private hook, hence the support library's package.
        super("test");
    }

    @Override
    void onResultSent(T result) {
        sent = result;
    }
}
