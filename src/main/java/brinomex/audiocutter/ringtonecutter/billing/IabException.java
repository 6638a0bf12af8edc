package brinomex.audiocutter.ringtonecutter.billing;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has an associated IabResult (an error).
 * To get the IAB result that caused this exception to be thrown,
 * call {@link #getResult()}.
 */
public class IabException extends Exception {
    IabResult result;

    public IabException(IabResult r) {
        // The cast selects the two-argument constructor, so the exception has no cause.
        this(r, (Exception)null);
    }

    public IabResult getResult() { 
    	return result; 
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(IabResult r, Exception cause) {
        // The message comes from the result, so a null result throws NullPointerException here.
        super(r.getMessage(), cause);
        result = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }
}
