import java.util.Hashtable;

public interface SearchListener {
    void onStart();
    void onResult(Hashtable item);
    void onDone();
    void onError(String err);
    /**
     * The names differ from Piranha's: Piranha treats the second argument as the page number, the
     * third as the page size, and the fourth as the total number of results.
     */
    void onPage(String error, int continueFrom, int pageSize, int totalPageCount);
}
