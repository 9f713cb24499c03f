// Stand-in for Play Billing's BillingResult.
package unnamed;

/**
 * Only a code, while Play Billing's result also carries a debug message.
 */
public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public String toString() {
        return "BillingResult{responseCode=" + responseCode + "}";
    }
}
