package brinomex.audiocutter.ringtonecutter.billing;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and possibly a
 * message (String). You can get those by calling
 * {@link #getResponse()} and {@link #getMessage()}, respectively. You
 * can also inquire whether a result is a success or a failure by
 * calling {@link #isSuccess()} and {@link #isFailure()}.
 */
public class IabResult {
    int response;
    String message;

    public IabResult(int response, String message) {
        this.response = response;
        // A null or blank message falls back to the description of the response code alone.
        if (message == null || message.trim().length() == 0) {
            this.message = IabHelper.getResponseDesc(response);
        } else {
            // A caller message keeps the code description appended, e.g. "Bad SKU (response:
            // ...)".
            this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }

    public String getMessage() { 
    	return message; 
    }

    public int getResponse() { 
    	return response; 
    }

    public boolean isFailure() { 
    	return !isSuccess(); 
    }

    public boolean isSuccess() { 
    	// Only code 0 is success; every other code, negative ones included, is a failure.
    	return response == 0; 
    }

    @Override
    public String toString() { 
    	return "IabResult: " + getMessage(); 
    }
}
