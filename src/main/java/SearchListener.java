/*
 * Callbacks through which a search or sign-on reports progress; Piranha and SignOnForm implement
 * them.
 */
import java.util.Hashtable;

public interface SearchListener {
    void onStart();
    void onResult(Hashtable item);
    void onDone();
    void onError(String err);
    void onPage(String error, int continueFrom, int pageSize, int totalResults);
}
