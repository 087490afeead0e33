package com.melvarel.zygolex.billing;

/**
 * Outcome of a billing operation: the store's response code (0 is success; negative codes come
 * from IabHelper itself) and a message for the log or the player.
 */
public class IabResult {
	private final int _response;
	private final String _message;

	public IabResult(int response, String message) {
		_response = response;
		_message = message;
	}

	public int getResponse() {
		return _response;
	}

	public String getMessage() {
		return _message;
	}

	public boolean isSuccess() {
		return _response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + _message + " (" + _response + ")";
	}
}
