package sigma.cordova.plugin.iap;

/**
 * The outcome of a billing operation: a store response code (0 is success) or one of IabHelper's
 * own negative codes.
 */
public class IabResult {
    private final int mResponse;

    public IabResult(int response) {
        mResponse = response;
    }

    /**
     * Every non-zero code is a failure, including user cancel (1).
     */
    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
