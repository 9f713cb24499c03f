package unnamed;

/**
 * A successful answer of an ApiCall, parsed from its JSON.
 */
public class ApiResponse<T> {
    private final T body;

    public ApiResponse(T body) {
        this.body = body;
    }

    public T body() {
        return body;
    }
}
