package app.account.store;

/** Receives the outcome of an ApiRequest once it is dispatched. */
public interface ResponseCallback<T> {
	void onSuccess(T result);

	void onFailure(int code, String message, T result);
}
