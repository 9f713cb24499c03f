package unnamed;

/**
 * What a screen hears of one ApiCall, on the main thread: the parsed answer, a network failure, a key or limit error
 * (1: invalid or used-up key, 2: clone limit reached), or any other refusal (onRefused).
 */
public abstract class ApiCallback<T> {
    public void onResponse(ApiResponse<T> response) {
    }

    public void onFailure(ApiCall<T> call, Throwable t) {
    }

    public void onError(int errorCode) {
    }

    public void onRefused() {
    }
}
